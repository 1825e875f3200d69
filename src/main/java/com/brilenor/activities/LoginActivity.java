/*
 * Signs the user in against a login.php endpoint under MyContance.DOMAIN. login and register take
 * a View, the form used by click handlers; login reads the two fields, and checkLogin, when both
 * are non-empty, shows a modal loading dialog and posts the form on a worker thread. That thread
 * reports to handler with SUCCESS, ERROR or NETWORK_ERROR; handleMessage dismisses the dialog,
 * shows a toast and, on success, makeCookies stores the user name, an MD5 of the password and a
 * logged-in flag through Tool before opening HomeActivity.
 */
package com.brilenor.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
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

public class LoginActivity extends AppCompatActivity {

    private ImageView img_loading;
    private AnimationSet animationSet;
    private AlertDialog loadingDialog;
    private RotateAnimation rotateAnimation;
    private TextView tv_loading_txt;
    private EditText et_user_name, et_user_pass;
    private TextView tv_login_register;
    private View loadingView;
    private Toolbar myToolbar;
    private String userName;
    private String passWord;
    private static final int SUCCESS = 1;
    private static final int ERROR = 2;
    private static final int NETWORK_ERROR = 3;
    /**
     * Static so one Toast is reused across calls and instances; makeToast swaps its text instead
     * of stacking toasts, and it holds the application context rather than the activity.
     */
    private static Toast myToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iniView();
        iniActionbar();
    }

    private void makeToast(String tag) {
        if (myToast == null) {
            myToast = Toast.makeText(getApplicationContext(),
                    tag, Toast.LENGTH_SHORT);
        } else {
            myToast.setText(tag);
        }
        myToast.show();
    }

    private void iniActionbar() {
        setTitle("登陆中心");
        myToolbar.setTitleTextColor(Color.WHITE);
        myToolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        myToolbar.setNavigationIcon(R.drawable.back);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow opens SettingCenter and finishes, so this screen leaves the back
                // stack.
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), SettingCenter.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void iniView() {
        setContentView(R.layout.activity_login);
        et_user_name = (EditText) findViewById(R.id.et_login_user_number);
        et_user_pass = (EditText) findViewById(R.id.et_login_user_password);
        tv_login_register = (TextView) findViewById(R.id.tv_login_register);
        assert tv_login_register != null;
        tv_login_register.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_login_register.getPaint().setAntiAlias(true);
        myToolbar = (Toolbar) findViewById(R.id.tb_login_center);
    }

    private void makeCookies() {
        // What gets saved is the Tool.md5 result of the password, not the typed text.
        String md5 = Tool.md5(passWord);
        Tool.putString(getApplicationContext(), MyContance.PASSWORD, md5);
        Tool.putBoolean(getApplicationContext(), MyContance.IS_LOGIN, true);
        Tool.putString(getApplicationContext(), MyContance.USER_NAME, userName);
        Intent intent = new Intent();
        intent.setClass(this, HomeActivity.class);
        startActivity(intent);
        // Finishing keeps the login screen out of the back stack after success.
        finish();
    }

    public void login(View view) {
        // The name is trimmed but the password is not, so spaces in a password count.
        userName = et_user_name.getText().toString().trim();
        passWord = et_user_pass.getText().toString();
        checkLogin();
    }

    //loading
    private void showLoading() {
        // Each call inflates a new view and dialog, replacing the fields from any earlier attempt.
        loadingView = View.inflate(this, R.layout.loading, null);
        img_loading = (ImageView) loadingView.findViewById(R.id.img_loading);
        tv_loading_txt = (TextView) loadingView.findViewById(R.id.tv_loading_show_status);
        tv_loading_txt.setText("登陆中....");
        animationSet = new AnimationSet(true);
        // Rotation is about the icon's centre: 2000 ms per turn and a repeat count of 5 give six
        // turns, 12 s in total, after which fillAfter holds the last frame.
        rotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setRepeatCount(5);
        rotateAnimation.setFillAfter(true);
        animationSet.addAnimation(rotateAnimation);
        img_loading.setAnimation(animationSet);
        loadingDialog = new AlertDialog.Builder(LoginActivity.this).setView(loadingView)
                .setCancelable(false).create();
        loadingDialog.show();
    }


    //耗时线程

    private void checkLogin() {
        // If either field is empty nothing happens: no dialog, no request and no toast.
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(passWord)) {
            showLoading();

            new Thread() {
                public void run() {
                    try {
                        URL url = new URL(MyContance.DOMAIN + "/login.php");
                        HttpURLConnection connection =
                                (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("POST");
                        // 4 s to connect and 4 s to wait for the answer.
                        connection.setConnectTimeout(4000);
                        connection.setReadTimeout(4000);
                        connection.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded");
                        String data = "username=" +
                                URLEncoder.encode(userName, "utf-8") +
                                "&password=" + URLEncoder.encode
                                (passWord, "utf-8");
                        // URLEncoder output is ASCII, so the character count equals the number of
                        // bytes sent.
                        connection.setRequestProperty("Content-Length",
                                "" + data.length());
                        // setDoOutput must be set before getOutputStream so the request can carry
                        // a body.
                        connection.setDoOutput(true);
                        connection.getOutputStream()
                                .write(data.getBytes());
                        // Only a 200 response is parsed. The JSON must have "status" and "msg";
                        // "1" means success, and msg is shown either way. Any other status is
                        // shown as a network error.
                        if (connection.getResponseCode() == 200) {
                            InputStream in = connection.getInputStream();
                            String result =
                                    Tool.decodeStream(in);
                            JSONObject jsonObject = new JSONObject(result);
                            String status = jsonObject.getString("status");
                            String msg = jsonObject.getString("msg");
                            // getString turns a numeric status into text as well, so a JSON number
                            // 1 also counts as success.
                            if ("1".equals(status)) {
                                handler.obtainMessage(SUCCESS, msg).sendToTarget();
                            } else {
                                handler.obtainMessage(ERROR, msg).sendToTarget();
                            }
                        } else {
                            handler.obtainMessage(NETWORK_ERROR).sendToTarget();
                        }
                    } catch (Exception e) {
                        // Timeouts, I/O failures and JSON lacking status or msg all end here, so
                        // the dialog is still dismissed.
                        e.printStackTrace();
                        handler.obtainMessage(NETWORK_ERROR).sendToTarget();
                    }
                }
            }.start();
        }
    }

    /**
     * This screen stays open underneath, so back from RegisterActivity returns here.
     */
    public void register(View view) {
        Intent intent = new Intent();
        intent.setClass(this, RegisterActivity.class);
        startActivity(intent);
    }

    /**
     * Created as an instance field while the activity is built on the main thread, so
     * handleMessage runs there and may touch the dialog and toasts.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loadingDialog.dismiss();
            // NETWORK_ERROR carries no object, so info is null in that case and goes unused.
            String info = (String) msg.obj;
            switch (msg.what) {
                case SUCCESS:
                    makeToast(info);
                    // The server's msg is shown first, then makeCookies saves the login and leaves
                    // for HomeActivity.
                    makeCookies();
                    break;
                case ERROR:
                    makeToast(info);
                    break;
                case NETWORK_ERROR:
                    makeToast("网络出错");
                    break;
                default:
                    makeToast("未知错误");
                    break;
            }
        }
    };

}
