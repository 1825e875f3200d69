/*
 * Checks a version file on the server when started and reports the outcome by broadcast. If the
 * CHECK_UPDATE setting allows it, a worker thread fetches DOMAIN plus /version.json, reads five
 * fields into a CheckBean, and broadcasts UPDATE_ACTION carrying either the bean's text or
 * "wrong". The service stops itself after either broadcast.
 */
package com.brilenor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.brilenor.bean.CheckBean;
import com.brilenor.tools.MyContance;
import com.brilenor.tools.Tool;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 更新版本检测
 */

public class UpDateService extends Service {

    private CheckBean checkBean;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        checkVersion();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 检测更新，是否检测由用户设定
     */
    private void checkVersion() {

        // An unset preference counts as true; when false no thread starts, nothing is broadcast
        // and stopSelf is not called.
        boolean checkUpdate = Tool.getBoolean(getApplicationContext(), MyContance.CHECK_UPDATE, true);

        if (checkUpdate) {
            // 开启一个线程
            new Thread() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(MyContance.DOMAIN + "/version.json");
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setConnectTimeout(5000);
                        urlConnection.setReadTimeout(5000);
                        int responseCode = urlConnection.getResponseCode();

                        // Any final response code other than 200 is reported as "wrong".
                        if (responseCode == 200) {
                            InputStream stream = urlConnection.getInputStream();
                            // 进行转化
                            String data = Tool.decodeStream(stream);
                            JSONObject jsonObject = new JSONObject(data);
                            // getString throws JSONException when a key is missing, which the
                            // catch below turns into "wrong".
                            String version = jsonObject.getString("version");
                            String updateurl = jsonObject.getString("url");
                            String desc = jsonObject.getString("desc");
                            String qq_qun = jsonObject.getString("qq_qun");
                            String qq_call = jsonObject.getString("qq_num");
                            checkBean = new CheckBean(version, updateurl,desc,qq_qun,qq_call);

                            // 返回给主页面ok的通知
                            updateOk(checkBean);
                        } else {
                            updateWrong();
                        }
                    } catch (Exception e) {
                        // Timeouts, bad URLs, parse errors and missing keys all land here and end
                        // as "wrong".
                        e.printStackTrace();
                        // 通知主页面检测失败
                        updateWrong();
                    }
                }
            }.start();
        }

    }

    private void updateOk(CheckBean checkBean) {
        Intent intent = new Intent();
        intent.setAction(MyContance.UPDATE_ACTION);
        // Receivers get the bean as toString text, not the object.
        intent.putExtra(MyContance.UPDATE, checkBean.toString());
        sendBroadcast(intent);
        // stopSelf is called from the worker thread once the broadcast has been sent.
        stopSelf();
    }

    private void updateWrong() {
        Intent intent = new Intent();
        intent.setAction(MyContance.UPDATE_ACTION);
        intent.putExtra(MyContance.UPDATE, "wrong");
        sendBroadcast(intent);
        stopSelf();
    }
}
