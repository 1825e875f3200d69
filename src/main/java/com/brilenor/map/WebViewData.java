/*
 * Links the app to a map page loaded from app assets inside a WebView. Java reaches the page by
 * loading javascript: URLs, each posted to the WebView's thread. The page calls back through this
 * object, exposed to scripts as objFromAndroid, and getMapLevel forwards what it receives to
 * HomeActivity.elseHandler. A finished page load sends ON_LOAD to HomeActivity.locationHandler,
 * and showMapLevel asks the page for its level every second until stopMapLevel cancels the timer.
 */
package com.brilenor.map;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilenor.activities.HomeActivity;
import com.brilenor.tools.MyContance;
import com.brilenor.tools.Tool;

import java.util.Timer;
import java.util.TimerTask;

public class WebViewData {

    private WebView webView;
    private Context context;
    /**
     * Null until showMapLevel first runs; holds this object's only polling timer.
     */
    private Timer mapLevelTimer;

    /**
     * Message codes: SWITCH_MAP and UPDATE_MAP_LEVEL go to elseHandler, ON_LOAD to
     * locationHandler.
     */
    public static final int SWITCH_MAP = 23;
    public static final int UPDATE_MAP_LEVEL = 13;
    public static final int ON_LOAD = 33;


    public WebViewData(WebView webView, Context context) {
        this.webView = webView;
        this.context = context;

        // 开始设置webView，以及加载网页
        iniWebView();
    }

    /*****************************************************************
     *
     *
     * 初始化W e b V i e w，设置相关属性和设置
     *
     *
     ************************************************************************/

    private void iniWebView(){

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 是否允许执行JS脚本，默认不允许

        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);

        // Scripts see only methods marked @JavascriptInterface, here getMapLevel.
        webView.addJavascriptInterface(this, "objFromAndroid");
        webView.loadUrl("file:///android_asset/index.html");

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Sent on each finished page load, so a reload sends ON_LOAD again.
                HomeActivity.locationHandler.obtainMessage(ON_LOAD).sendToTarget();
            }
        });
    }

    /*****************************************************************
     *
     * 加载地图相关的操作（l o a d  M a p，C l e a r  L o c a t i o n）
     *
     **************************************************************************/
    /**
     * 获取地图当前的图层，由页面JS调用
     */
    @JavascriptInterface

    public void getMapLevel(String mapLevel){
        // The WebView calls this on its own background thread, so the level is handed to the
        // handler as a message instead of touching views here.
        HomeActivity.elseHandler.obtainMessage(UPDATE_MAP_LEVEL,mapLevel).sendToTarget();
    }

    /**
     * 加载地图默认图层
     */
    public void loadMapLevel(final int level){

        webView.post(new Runnable() {
            @Override
            public void run() {
                // level is written inside quotes, so level 15 runs setDefaultZoom('15') and the
                // page receives a string.
                webView.loadUrl("javascript:setDefaultZoom('"+level+"')");
            }
        });
    }

    /**
     * 清除当前的位置信息
     */
    public void clearLocation(){
        // loadUrl has to run on the WebView's thread; post lets callers on any thread queue it
        // there.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:clearLocation()");
            }
        });
    }


    /*****************************************************************
     *
     * 地图相关的方法（设置D e f a u l t 图标注，相关绘制，缩放地图）
     *
     *
     **************************************************************************/

    /**
     * 每秒请求一次页面显示当前地图图层
     */
    public void showMapLevel(){

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:showMapLevel()");
                    }
                });
            }
        };

        // Runs at once, then every 1000 ms on the Timer's own thread, hence the post. Each call
        // replaces the Timer of the call before.
        stopMapLevel();
        mapLevelTimer = new Timer();
        mapLevelTimer.schedule(timerTask,0,1000);

    }

    /**
     * 停止请求地图图层，页面所在的界面销毁时调用
     */
    public void stopMapLevel(){
        if (mapLevelTimer != null) {
            // cancel leaves the field set, and calling it again on a cancelled Timer has no
            // effect, so repeated stops do nothing more.
            mapLevelTimer.cancel();
        }
    }

    /**
     * 设置当前位置信息
     */

    public void setLocation(final String jsonResult){

        webView.post(new Runnable(){
            @Override
            public void run() {
                // jsonResult goes between single quotes without escaping, so it must not contain a
                // single quote or a line break.
                webView.loadUrl("javascript:setLocation('"+jsonResult+"')");
            }
        });

    }

    /**
     * 切换地图
     */
    public void switchMap(){

        // The stored map type alone decides the toggle. With nothing stored the default comes
        // back, so the first call announces the satellite map and stores an empty string; the next
        // call finds that empty string, announces the electronic map and stores the default again.
        // switchMapType takes no argument, so the page and this setting must start in step.
        String type = Tool.getString(context, MyContance.MAP_TYPE, MyContance.DEFAULT_MAP_TYPE);

        if(MyContance.DEFAULT_MAP_TYPE.equals(type)){
            // 由当前的默认地图切换到卫星地图
            HomeActivity.elseHandler.obtainMessage(SWITCH_MAP, "显示卫星地图").sendToTarget();
            Tool.putString(context,MyContance.MAP_TYPE, "");
        }else {

            HomeActivity.elseHandler.obtainMessage(SWITCH_MAP, "显示电子地图").sendToTarget();
            Tool.putString(context,MyContance.MAP_TYPE, MyContance.DEFAULT_MAP_TYPE);
        }

        webView.post(new Runnable(){
            @Override
            public void run() {
                webView.loadUrl("javascript:switchMapType()");
            }
        });

    }

    /**
     * 地图变大
     */
    public void zoomBigMap(){
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:zoomBigMap()");
            }
        });
    }

    /**
     * 清除所有的轨迹
     */
    public void clearAllLine(){
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:clearAllLine()");
            }
        });
    }

    /**
     * 地图记录轨迹
     */
    public void recordTrack(final String jsonResult,final String drawType){

        // DRAW_TYPE_LINE draws with drawLineTwo; any other value, null included, draws with
        // drawPots.
        if(MyContance.DRAW_TYPE_LINE.equals(drawType)){
            webView.post(new Runnable(){
                @Override
                public void run() {
                    webView.loadUrl("javascript:drawLineTwo('"+jsonResult+"')");
                }
            });
        }else {
            webView.post(new Runnable(){
                @Override
                public void run() {
                    webView.loadUrl("javascript:drawPots('"+jsonResult+"')");
                }
            });
        }
    }

    /**
     * 地图变小
     */
    public void zoomSmallMap(){
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:zoomSmallMap()");
            }
        });
    }

    /**
     * 地图显示返回的结果
     */
    public void showResultData(final String showData,final String type){
        // Same split as recordTrack but with showResult and drawPotsParent; the println calls
        // write only to standard output.
        if(MyContance.DRAW_TYPE_LINE.equals(type)){
            System.out.println("这是线的方式");
            webView.post(new Runnable(){
                @Override
                public void run() {
                    webView.loadUrl("javascript:showResult('"+showData+"')");
                }
            });
        }else {
            System.out.println("这是点的方式");
            webView.post(new Runnable(){
                @Override
                public void run() {
                    webView.loadUrl("javascript:drawPotsParent('"+showData+"')");
                }
            });
        }


    }

}
