/*
 * Runs the launch screen. The logo fades in, and when the fade ends the code makes sure storage
 * write permission is held, copies bundled tile assets once, and fetches version.json from
 * MyContance.DOMAIN on a worker thread. handler receives the result on the main thread, saves the
 * qq_qun and qq_call values, and either moves on or offers an update. Each path ends in loadHome,
 * which picks HomeActivity or WelcomeActivity by the IS_FIRST flag and finishes, except a refused
 * permission, which ends in a dialog.
 */
package com.brilenor.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brilenor.R;
import com.brilenor.bean.CheckBean;
import com.brilenor.tools.MyContance;
import com.brilenor.tools.Tool;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {
    private RelativeLayout rv_start_log;
    private AnimationSet animationSet;
    private String versionName;
    private int versionCode;
    /**
     * Fetched with a plain GET in checkVersion. The response must be a JSON object with string
     * fields version, url, content, qq_qun and qq_call.
     */
    private String checkUrl=MyContance.DOMAIN+"/version.json";
    /**
     * Written by the worker thread in checkVersion and read later by downLoadNewApk for the
     * download URL, which is only reached through the update dialog after that write.
     */
    private CheckBean checkBean;
    /**
     * Message codes for handler, plus the request code matched in onRequestPermissionsResult.
     */
    private final static int UPDATECHECK=0;
    private final static int UPDATEERROR=1;
    private final static int ASK_PERMISSON=2;
    /**
     * Created on the main thread with no Looper argument, so handleMessage runs on the main thread
     * and its dialog and activity calls are made from there.
     */
    Handler handler=new Handler(){
        public void handleMessage(Message msg){
            switch (msg.what){
                case UPDATECHECK:
                    // Reads the bean from msg.obj, not from the field. The check is plain string
                    // equality against this build's versionName. So any difference leads to the
                    // update prompt, e.g. local "1.2" against remote "1.10", or a remote version
                    // older than the local one.
                    CheckBean checkBean=(CheckBean)msg.obj;
                    String thisVersion=checkBean.getVersion();
                    String qq_qun=checkBean.getQq_qun();
                    String qq_call=checkBean.getQq_call();
                    // Both values are saved before the comparison, so they are stored whether or
                    // not an update is offered.
                    Tool.putString(getApplicationContext(),MyContance.QQ_QUN,qq_qun);
                    Tool.putString(getApplicationContext(),MyContance.QQ_CALL,qq_call);
                    if(versionName.equals(thisVersion)){
                        loadHome();
                    }else {
                        updateVersion();
                    }
                    break;
                // A failed or unreadable check simply continues to the next screen.
                case UPDATEERROR:
                    loadHome();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: iniView finds rv_start_log for iniAnimation, and iniEvent attaches its
        // listener to the animationSet that iniAnimation creates.
        iniView();
        iniAnimation();
        iniData();
        iniEvent();
    }

    /**
     * On Android 6.0 and later this requests the permission when it is missing, and otherwise
     * calls Tool.iniPath. The grant result arrives in onRequestPermissionsResult under the same
     * ASK_PERMISSON code.
     */
    private void iniPath() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},ASK_PERMISSON);
            }else{
                Tool.iniPath();
            }
        }else{
            Tool.iniPath();
        }
    }
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
        switch (requestCode) {
            case ASK_PERMISSON:
                // An empty grantResults counts as a refusal. A grant continues exactly as the
                // animation listener does when the permission is already held.
                if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    importFirst();
                    checkVersion();
                }else {
                    // On refusal neither checkVersion nor loadHome runs. Both buttons finish this
                    // activity; the positive one first opens the system app-details page for the
                    // package name written below.
                    new AlertDialog.Builder(this)
                            .setIcon(R.drawable.ask)
                            .setTitle("权限设置")
                            .setMessage("没有访问硬盘的权限，要去设置吗？")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", "com.brilenor", null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                    finish();
                                }
                            })
                            .create()
                            .show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void iniData() {
        PackageManager packageManager=this.getPackageManager();
        try {
            // versionName is the value handler later compares with the remote version string.
            PackageInfo packageInfo=packageManager.getPackageInfo(getPackageName(),0);
            versionCode=packageInfo.versionCode;
            versionName=packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    //更新版本
    private void updateVersion() {
        // Every way out of the dialog calls loadHome: download, cancel, or dismissing it with
        // back. The download choice starts the transfer and moves on at once without waiting for
        // it.
        AlertDialog dialog=new AlertDialog.Builder(this)
                .setTitle("升级提示")
                .setMessage("有新版本了了，你要下载吗？")
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downLoadNewApk();

                        loadHome();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadHome();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        loadHome();
                    }
                })
                .create();
        dialog.show();
    }

    // 下载新版本
    private void downLoadNewApk() {
        HttpUtils utils=new HttpUtils();
        // Saved at the root of external storage. instalApk rebuilds the same path, so the two must
        // change together.
        final String target=Environment.getExternalStorageDirectory().getPath()+"/brilenor.apk";
        utils.download(checkBean.getUrl(), target, new RequestCallBack<File>() {
            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                // The file goes to the installer only when isSignedLikeThisApp accepts it.
                // Otherwise it is deleted and the same toast as for a network failure is shown.
                if (isSignedLikeThisApp(target)) {
                    instalApk();
                } else {
                    new File(target).delete();
                    Toast.makeText(getApplicationContext(),"下载失败，请重试！",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(getApplicationContext(),"下载失败，请重试！",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true only when four things hold: the archive parses, it declares this app's package
     * name, it carries at least one signature, and its signature array equals the installed one
     * element by element in the same order. A NameNotFoundException also yields false.
     */
    private boolean isSignedLikeThisApp(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the system installer on the downloaded file through an ACTION_VIEW intent with the
     * package-archive MIME type and a file-scheme Uri.
     */
    private void instalApk() {
        Intent intent=new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Uri data = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/brilenor.apk"));
        String type = "application/vnd.android.package-archive";
        intent.setDataAndType(data, type);
        startActivity(intent);
    }

    private void loadHome() {
        // IS_FIRST defaults to false and is set true by WelcomeActivity's start button. So the
        // first launch goes to WelcomeActivity and later launches go straight to HomeActivity.
        if(Tool.getBoolean(getApplicationContext(),MyContance.IS_FIRST,false)){
            Intent intent=new Intent();
            intent.setClass(this,HomeActivity.class);
            startActivity(intent);
        }else {
            Intent intent=new Intent();
            intent.setClass(this,WelcomeActivity.class);
            startActivity(intent);
        }
        // Finishing removes the launch screen from the back stack, so back from the next screen
        // does not return here.
        finish();
    }

    private void iniEvent() {
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The permission is checked only after the fade ends. Below Android 6.0 there is
                // no runtime request, so the code goes straight on.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},ASK_PERMISSON);
                    }else{
                        importFirst();
                        checkVersion();
                    }
                }else{
                    importFirst();
                    checkVersion();
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    //第一次导入离线地图
    private void importFirst() {
        Tool.iniPath();
        // IMPORT_FIRST_TILES defaults to true, so the copy runs on first launch and is skipped
        // once the worker thread has cleared the flag.
        if(Tool.getBoolean(getApplicationContext(),MyContance.IMPORT_FIRST_TILES,true)){
            // The copy runs off the main thread and is not awaited, so checkVersion and loadHome
            // can proceed while tiles are still being written. The flag is cleared after both
            // trees are attempted; copyFilesFassets catches its own errors, so it is cleared even
            // if some files failed.
            new Thread(){
                public void run(){
                    copyFilesFassets("maptiles", MyContance.ROOT_PATH+MyContance.MAP_TILES_PATH);
                    copyFilesFassets("satellitetiles",MyContance.ROOT_PATH+MyContance.SATELLITE_TILES_PATH);
                    Tool.putBoolean(getApplicationContext(),MyContance.IMPORT_FIRST_TILES,false);
                }
            }.start();
        }
    }

    /**
     * Recurses over an asset tree. A non-empty list() result means a directory: it creates the
     * target directory and recurses per child, e.g. "maptiles/3" to newPath + "/3". An empty
     * result is treated as a single file and copied in 1024-byte chunks. Each call has its own
     * try, so a failing file is logged and its siblings are still copied.
     */
    public void copyFilesFassets(String oldPath, String newPath) {
        try {
            String fileNames[] = this.getAssets().list(oldPath);
            if (fileNames.length > 0) {
                File file = new File(newPath);
                file.mkdirs();
                for (String fileName : fileNames) {
                    copyFilesFassets(oldPath + "/" + fileName, newPath + "/" + fileName);
                }
            } else {
                InputStream is = this.getAssets().open(oldPath);
                FileOutputStream fos = new FileOutputStream(new File(newPath));
                int byteCount = 0;
                byte[] buffer = new byte[1024];
                while ((byteCount = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                fos.flush();
                is.close();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void iniAnimation() {
        // Fades from 30% to full opacity over 2000 ms and keeps the final state. setAnimation
        // attaches it so it starts when the view is drawn, and its end triggers the startup work
        // in iniEvent.
        animationSet=new AnimationSet(true);
        AlphaAnimation alphaAnimation1=new AlphaAnimation(0.3f,1.0f);
        alphaAnimation1.setDuration(2000l);
        alphaAnimation1.setFillAfter(true);
        animationSet.addAnimation(alphaAnimation1);
        System.out.println(rv_start_log);
        rv_start_log.setAnimation(animationSet);
    }

    private void iniView() {
        setContentView(R.layout.activity_start);
        rv_start_log=(RelativeLayout) findViewById(R.id.rv_start_logos);

    }

    //检查更新
    private void checkVersion() {
        // CHECK_UPDATE defaults to true. When it is false no request is made and the app moves on
        // at once.
        if(!Tool.getBoolean(getApplicationContext(),MyContance.CHECK_UPDATE,true)) {
            loadHome();
        }else {
            new Thread() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(checkUrl);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("GET");
                        // 1.5 s to connect and 1.5 s per read bound how long the launch screen
                        // waits. A timeout throws into the catch block, which sends UPDATEERROR.
                        urlConnection.setConnectTimeout(1500);
                        urlConnection.setReadTimeout(1500);
                        if (urlConnection.getResponseCode() == 200) {
                            InputStream stream = urlConnection.getInputStream();
                            String jsonString = Tool.decodeStream(stream);
                            JSONObject jsonObject = new JSONObject(jsonString);
                            // getString throws if its key is missing, so a response lacking any of
                            // the five fields ends in the catch block and counts as an error.
                            String version = jsonObject.getString("version");
                            String updateurl = jsonObject.getString("url");
                            String content = jsonObject.getString("content");
                            String qq_qun = jsonObject.getString("qq_qun");
                            String qq_call = jsonObject.getString("qq_call");
                            // The bean is stored in the field as well as sent in the message,
                            // because downLoadNewApk reads the URL from the field later.
                            checkBean = new CheckBean(version, updateurl, content, qq_qun,qq_call);
                            Message message=Message.obtain();
                            message.what=UPDATECHECK;
                            message.obj=checkBean;
                            handler.sendMessage(message);
                        } else {
                            // 服务器返回异常时也进入首页
                            Message message=Message.obtain();
                            message.what=UPDATEERROR;
                            handler.sendMessage(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message message=Message.obtain();
                        message.what=UPDATEERROR;
                        handler.sendMessage(message);
                    }
                }
            }.start();
        }

    }
}
