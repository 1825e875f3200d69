/*
 * Registers a new account: register validates the form on the main thread, doRegister posts the
 * username and password to the server's register.php on a background thread, and showLoading
 * covers the screen with a non-cancelable spinner dialog. The worker never touches views; it
 * reports one of four outcome codes through handler, whose handleMessage runs on the main thread,
 * closes the dialog and shows a toast. On success loadHome records the user as logged in and opens
 * HomeActivity. userName and passWord are fields so the worker thread and loadHome read the values
 * validated at the click.
 */
package com.brilenor.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilenor.R;
import com.brilenor.tools.MyContance;
import com.brilenor.tools.Tool;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    private EditText et_user_name;
    private EditText ed_user_password;
    private EditText ed_user_repassword;
    private Toolbar myToolbar;
    private static Toast myToast;
    private String userName;
    private String passWord;
    private String repassWord;
    /**
     * Message codes sent from doRegister to handler; SUCCESS and ALREADY_DONE carry the server's
     * msg text as the message object, the others carry none.
     */
    private static final int SUCCESS = 1;
    private static final int ERROR = 2;
    private static final int NETWORK_ERROR = 3;
    private static final int ALREADY_DONE= 4;
    private AlertDialog loadingDialog;
    private AnimationSet animationSet;
    private RotateAnimation rotateAnimation;
    private View loadingView;
    private ImageView img_loading;
    private TextView tv_loading_txt;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iniView();
        iniActionbar();
    }

    private void iniView() {
        setContentView(R.layout.activity_register);
        et_user_name = (EditText) findViewById(R.id.et_register_user_number);
        ed_user_password = (EditText) findViewById(R.id.et_register_user_password);
        ed_user_repassword = (EditText) findViewById(R.id.et_register_user_repassword);
        myToolbar = (Toolbar) findViewById(R.id.tb_register);
    }

    private void iniActionbar() {
        setTitle("注册用户");
        myToolbar.setTitleTextColor(Color.WHITE);
        myToolbar.setBackgroundColor(RegisterActivity.this.getResources().getColor(R.color.colorPrimary));
        myToolbar.setNavigationIcon(R.drawable.back);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(),LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Created while the activity is built on the main thread, so it is tied to the main looper and
     * its callback may touch views and dialogs.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // loadingDialog is set by now: register starts the thread before showLoading, but this
            // callback cannot run until the click handler has returned and the dialog exists.
            loadingDialog.dismiss();
            // Null for ERROR and NETWORK_ERROR, which use fixed text instead.
            String info =  (String)msg.obj;
            switch (msg.what) {
                case SUCCESS:
                    Toast.makeText(getApplicationContext(),info,Toast.LENGTH_SHORT).show();
                    loadHome();
                    break;
                case ERROR:
                    Toast.makeText(getApplicationContext(),"注册失败",Toast.LENGTH_SHORT).show();
                    break;
                case NETWORK_ERROR:
                    Toast.makeText(getApplicationContext(),"网络出错",Toast.LENGTH_SHORT).show();
                    break;
                case ALREADY_DONE:
                    Toast.makeText(getApplicationContext(),info,Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(getApplicationContext(),"未知错误",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void loadHome() {
        // Registering counts as logging in. SettingCenter reads IS_LOGIN and USER_NAME to show the
        // login state; ShowResult also needs the password's MD5, stored as LoginActivity does.
        Tool.putString(getApplicationContext(),MyContance.PASSWORD,Tool.md5(passWord));
        Tool.putBoolean(getApplicationContext(),MyContance.IS_LOGIN, true);
        Tool.putString(getApplicationContext(),MyContance.USER_NAME,userName);
        Intent intent = new Intent();
        intent.setClass(this,HomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Checks run in order and the first failure wins: empty fields, then username length 4 to 15
     * after trimming, then password match, then password length 6 to 15. For example the name
     * "abc" fails on length even if the passwords differ, and passwords "12345" and "1234" report
     * the mismatch before the length. Passwords are not trimmed, so spaces count toward their
     * length.
     */
    public void register(final View view){
        userName = et_user_name.getText().toString().trim();
        passWord = ed_user_password.getText().toString();
        repassWord = ed_user_repassword.getText().toString();
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(passWord)) {
            if (userName.length() < 4 || userName.length() > 15) {
                makeToast("用户名要求4-15位");
            } else if (!passWord.equals(repassWord)) {
                makeToast("两次密码不相同");
            } else if (passWord.length() < 6 || passWord.length() > 15) {
                makeToast("密码要求6-15位");
            } else {
                doRegister();
                showLoading();
            }
        } else {
            makeToast("用户名或者密码为空");
        }
    }
    private void showLoading(){
        loadingView = View.inflate(this,R.layout.loading,null);
        img_loading = (ImageView) loadingView.findViewById(R.id.img_loading);
        tv_loading_txt = (TextView) loadingView.findViewById(R.id.tv_loading_show_status);
        tv_loading_txt.setText("加载中....");
        animationSet = new AnimationSet(true);
        // Rotates a full turn around the image centre in 2000 ms; with 5 repeats it runs six
        // times, about 12 seconds, and fillAfter holds the last frame.
        rotateAnimation = new RotateAnimation(0,359,RotateAnimation.RELATIVE_TO_SELF,0.5f,RotateAnimation.RELATIVE_TO_SELF,0.5f);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setRepeatCount(5);
        rotateAnimation.setFillAfter(true);
        animationSet.addAnimation(rotateAnimation);
        img_loading.setAnimation(animationSet);
        // Not cancelable, so the user cannot dismiss it; only handleMessage closes it.
        loadingDialog = new AlertDialog.Builder(this).setView(loadingView).setCancelable(false).create();
        loadingDialog.show();
    }
    private void doRegister() {
        new Thread(){
            @Override
            public void run() {
                try{
                    URL url = new URL(MyContance.DOMAIN+ "/register.php");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    // A connect attempt or a wait for the answer longer than 4000 ms throws, and
                    // the catch reports NETWORK_ERROR.
                    connection.setConnectTimeout(4000);
                    connection.setReadTimeout(4000);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Both values are URL-encoded as UTF-8 so characters such as & or = inside
                    // them cannot split the form body.
                    String data = "username="+ URLEncoder.encode(userName,"utf-8")+"&password="+URLEncoder.encode(passWord,"utf-8");
                    connection.setRequestProperty("Content-Length",""+data.length());
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(data.getBytes());
                    // Only a 200 reply is parsed; a body that is not JSON or lacks status or msg
                    // throws and ends up as NETWORK_ERROR in the catch.
                    if (connection.getResponseCode() == 200) {
                        InputStream in = connection.getInputStream();
                        String result = Tool.decodeStream(in);
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        // Status "1" means registered, "0" is passed on with the server's msg as
                        // ALREADY_DONE, and any other status becomes a generic ERROR.
                        if ("1".equals(status)) {
                            handler.obtainMessage(SUCCESS,msg).sendToTarget();
                        } else if ("0".equals(status)){
                            handler.obtainMessage(ALREADY_DONE,msg).sendToTarget();
                        } else {
                            handler.obtainMessage(ERROR).sendToTarget();
                        }

                    } else {
                        // Any other response must still close the loading dialog
                        handler.obtainMessage(ERROR).sendToTarget();
                    }
                } catch (Exception e) {
                    // Every exception here, including encoding, I/O and JSON errors, is reported
                    // as NETWORK_ERROR so the loading dialog still closes.
                    e.printStackTrace();
                    handler.obtainMessage(NETWORK_ERROR).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * The Toast is static and reused, so a new message replaces the text of the one already
     * showing instead of queuing another behind it.
     */
    private void makeToast(String tag){
        if (myToast == null){
            myToast = Toast.makeText(getApplicationContext(),tag,Toast.LENGTH_SHORT);
        } else{
            myToast.setText(tag);
        }
        myToast.show();
    }
}
