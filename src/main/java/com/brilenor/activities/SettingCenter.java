/*
 * Settings screen that shows and edits values kept through Tool: drawing mode, update checking,
 * default map level, tile quality and login state, plus links to help, a QQ group and the phone
 * dialer. onCreate binds views, then iniData shows the stored values, then iniEvent attaches
 * listeners; because the listeners come last, setting the initial checks and progress writes
 * nothing back. After that each listener stores its new value at once, so there is no separate
 * save step. is_login caches IS_LOGIN for goLogin and is cleared on logout.
 */
package com.brilenor.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brilenor.R;
import com.brilenor.tools.MyContance;
import com.brilenor.tools.Tool;

public class SettingCenter extends AppCompatActivity{
    /**
     * Read once in iniData and cleared on logout; goLogin uses it to choose between the logout
     * dialog and the login screen.
     */
    private boolean is_login;
    private RadioButton rb_draw_dot;
    private RadioButton rb_draw_line;
    private CheckBox cb_setting_center_update;
    private TextView tv_setting_center_show_login_status;
    private SeekBar sb_default_level;
    private TextView tv_default_level;
    private TextView tv_show_tile_quality;
    private SeekBar sb_quality;
    private RelativeLayout rl_setting_center_update;
    private RelativeLayout rl_setting_center_help;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iniView();
        iniData();
        iniEvent();
    }
    private void iniEvent(){
        rb_draw_dot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a check writes; an uncheck event writes nothing, so DRAW_TYPE holds the
                // mode of the button checked last.
                if (isChecked) {
                    Tool.putString(getApplicationContext(), MyContance.DRAW_TYPE, MyContance.DRAW_TYPE_DOTS);
                }
            }
        });
        cb_setting_center_update.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the box state as is, so the flag follows every toggle, including those
                // made through the row click below.
                if (isChecked) {
                    Tool.putBoolean(getApplicationContext(), MyContance.CHECK_UPDATE, true);
                } else {
                    Tool.putBoolean(getApplicationContext(),MyContance.CHECK_UPDATE, false);
                }
            }
        });
        rb_draw_line.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Tool.putString(getApplicationContext(),MyContance.DRAW_TYPE,MyContance.DRAW_TYPE_LINE);
                }
            }
        });
        rl_setting_center_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the box fires its own listener, which stores CHECK_UPDATE; the row
                // needs no storage of its own.
                cb_setting_center_update.setChecked(!cb_setting_center_update.isChecked());
            }
        });
        sb_default_level.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so any progress change, by drag or by code, is stored as a
                // decimal string and shown in the label.
                Tool.putString(getApplication(),MyContance.DEFAULT_LEVEL,String.valueOf(progress));
                tv_default_level.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sb_quality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Tile quality never goes below 20
                if (progress < 20) {
                    // Snapping back re-enters this listener with 20, which takes the else branch,
                    // so dragging to 5 ends with "20" stored and shown; a value below 20 is never
                    // written.
                    sb_quality.setProgress(20);
                } else {
                    Tool.putString(getApplicationContext(),MyContance.MAP_TILES_LEVEL,progress+"");
                    tv_show_tile_quality.setText(String.valueOf(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        rl_setting_center_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingCenter.this,HelpActivity.class);
                startActivity(intent);
                // The settings screen is finished when help opens.
                finish();
            }
        });
    }
    private void iniData(){
        showDefaultDrawType();
        showDefaultCheckUpdate();
        showLoginStatus();
        // Defaults are "4" for the level and "100" for tile quality when nothing is stored.
        String level = Tool.getString(getApplicationContext(), MyContance.DEFAULT_LEVEL, "4");
        tv_default_level.setText(level);
        String tiles_level = Tool.getString(getApplicationContext(), MyContance.MAP_TILES_LEVEL,"100");
        tv_show_tile_quality.setText(tiles_level);
        // Integer.decode parses the stored strings; the listeners only write String.valueOf of a
        // progress value, plain decimal, while a non-numeric string would throw
        // NumberFormatException here.
        sb_quality.setProgress(Integer.decode(tiles_level));
        sb_default_level.setProgress(Integer.decode(level));
        is_login = Tool.getBoolean(getApplicationContext(),MyContance.IS_LOGIN,false);
    }
    private void showLoginStatus() {
        // Reads IS_LOGIN afresh rather than the is_login field, so it reflects a logout written
        // just before the call.
        if(Tool.getBoolean(getApplicationContext(),MyContance.IS_LOGIN,false)){
            String userName = Tool.getString(getApplicationContext(), MyContance.USER_NAME, "");
            tv_setting_center_show_login_status.setText(userName);
        } else {
            tv_setting_center_show_login_status.setText("登陆 / 注册");
        }
    }
    private void showDefaultCheckUpdate() {
        // Update checking defaults to on when no value is stored.
        boolean check_update = Tool.getBoolean(getApplicationContext(),MyContance.CHECK_UPDATE,true);
        if (check_update) {
            cb_setting_center_update.setChecked(true);
        } else {
            cb_setting_center_update.setChecked(false);
        }
    }
    private void showDefaultDrawType() {
        String draw_type = Tool.getString(getApplicationContext(), MyContance.DRAW_TYPE,"");
        // A missing value comes back as "", which like the line value selects line mode; any other
        // value selects dots.
        if("".equals(draw_type) || MyContance.DRAW_TYPE_LINE.equals(draw_type)){
            rb_draw_line.setChecked(true);
        } else {
            rb_draw_dot.setChecked(true);
        }
    }
    public void joinQQGroup(View view){
        String qq_qun = Tool.getString(getApplicationContext(), MyContance.QQ_QUN, MyContance.QQ_QUN_DEFAULT);
        Intent intent = new Intent();
        // The group key from QQ_QUN, or QQ_QUN_DEFAULT when none is stored, is appended to the end
        // of the fixed URI.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"+qq_qun));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // startActivity throws when no installed app handles this URI; the catch turns that into a
        // toast instead of a crash.
        try{
            startActivity(intent);
        }catch (Exception e){
            Toast.makeText(getApplicationContext(),"没有安装QQ或者不支持",Toast.LENGTH_SHORT).show();
        }
    }
    public void callPhone(View v){
        String call_num = Tool.getString(getApplicationContext(), MyContance.QQ_CALL, MyContance.QQ_CALL_DEFAULT);
        Uri uri = Uri.parse("tel:"+call_num);
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        Intent intent = new Intent(Intent.ACTION_DIAL,uri);
        startActivity(intent);
    }
    private void iniView(){
        setContentView(R.layout.activity_settting_center);
        tv_setting_center_show_login_status = (TextView) findViewById(R.id.tv_setting_center_login_status);
        rb_draw_dot = (RadioButton) findViewById(R.id.rb_setting_center_dot_type);
        rb_draw_line = (RadioButton) findViewById(R.id.rb_setting_center_line_type);
        rl_setting_center_update = (RelativeLayout) findViewById(R.id.rl_setting_center_check_update);
        cb_setting_center_update = (CheckBox) findViewById(R.id.cb_setting_center_check_update);
        sb_default_level = (SeekBar) findViewById(R.id.sb_default_level);
        tv_default_level = (TextView) findViewById(R.id.tv_setting_center_show_level);
        tv_show_tile_quality = (TextView) findViewById(R.id.tv_setting_center_show_tiles);
        sb_quality = (SeekBar) findViewById(R.id.sb_tiles_level);
        rl_setting_center_help = (RelativeLayout) findViewById(R.id.rl_setting_center_help);
    }
    public void backToHome(View view){
        Intent intent = new Intent();
        intent.setClass(this,HomeActivity.class);
        startActivity(intent);
        finish();
    }
    public void goLogin(View view){
        if (is_login) {
            // The negative button has no listener and just closes the dialog; only the positive
            // one logs out.
            new AlertDialog.Builder(this).setIcon(R.drawable.ask).setTitle("你要退出么?").setMessage("退出后将不可以上传路径").setNegativeButton("取消",null).setPositiveButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    is_login = false;
                    // Clears both stored keys and the cached flag, then refreshes the label, which
                    // now shows the login prompt.
                    Tool.putBoolean(getApplicationContext(),MyContance.IS_LOGIN,false);
                    Tool.putString(getApplicationContext(),MyContance.USER_NAME,"");
                    showLoginStatus();
                }
            }).create().show();
        } else {
            // Not logged in: open the login screen and close this one.
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
