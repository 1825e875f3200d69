/*
 * Lets the user pick two stored GPS settings, a minimum time and a minimum distance between
 * points. Each is kept as a string through Tool.getString and Tool.putString under the
 * MyContance.MIN_TIME and MyContance.MIN_DISTANCE keys. onCreate loads the layout, styles the
 * toolbar, then reads both stored values into fields and shows them in two TextViews.
 * changeMinTime and changeMinDistance open a single-choice dialog preselected from the field. A
 * pick writes the new string, rereads it from storage into the field, refreshes the label and
 * dismisses the dialog.
 */
package com.brilenor.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.brilenor.R;
import com.brilenor.tools.MyContance;
import com.brilenor.tools.Tool;

public class SettingGpsActivity extends AppCompatActivity {
    private Toolbar myToolbar;
    private TextView minTime;
    private TextView minDistance;
    /**
     * Cached copies of the stored strings. Besides filling the labels, they decide which dialog
     * item starts checked, so they are refreshed after every write.
     */
    private String show_min_time;
    private String show_min_distance;
    /**
     * Kept as fields because the item listeners dismiss them through closeMinTimeDialog and
     * closeMinDistanceDialog once a choice is saved.
     */
    private AlertDialog minTimeDialog;
    private AlertDialog minDistanceDialog;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // iniView must run first: it sets the content view and looks up myToolbar and both
        // TextViews, which iniActionbar and iniData then use.
        iniView();
        iniActionbar();
        iniData();
    }

    //初始化标题栏
    private void iniActionbar() {
        this.setTitle("GPS设置");
        myToolbar.setTitleTextColor(Color.WHITE);
        myToolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        myToolbar.setNavigationIcon(R.drawable.back);
        setSupportActionBar(myToolbar);
        // The back arrow starts HomeActivity explicitly and finishes this screen.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(getApplicationContext(),HomeActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void iniData() {
        // Each read falls back to the MyContance default when nothing has been saved yet, so the
        // labels show that default until the first pick.
        show_min_time=Tool.getString(getApplicationContext(),MyContance.MIN_TIME,MyContance.MIN_TIME_DEFAULT);
        show_min_distance=Tool.getString(getApplicationContext(),MyContance.MIN_DISTANCE,MyContance.MIN_DISTANCE_DEFAULT);
        showDefaultMinTime();
        showDefaultMinDistance();
    }

    private void iniView() {
        setContentView(R.layout.activity_settinggps);
        minDistance=(TextView)findViewById(R.id.tv_setting_center_show_min_distance);
        minTime=(TextView)findViewById(R.id.tv_setting_center_show_min_time);
        myToolbar=(Toolbar)findViewById(R.id.tb_setting_gps);

    }

    //显示上次的设置
    private void showDefaultMinDistance() {
        minDistance.setText(show_min_distance);
    }

    //更改点的最小间隔时间
    public void changeMinTime(View view) {
        // Takes a View so it can serve as a click handler. Maps the stored seconds string to its
        // index in the item list below, for example "5" selects index 3, the fourth item. Any
        // string outside the six offered values preselects index 2.
        int selectId=0;
        switch (show_min_time){
            case "0":
                selectId=0;
                break;
            case "1":
                selectId=1;
                break;
            case "2":
                selectId=2;
                break;
            case "5":
                selectId=3;
                break;
            case "30":
                selectId=4;
                break;
            case "60":
                selectId=5;
                break;
            default:
                selectId=2;
                break;

        }
        // Builds a fresh dialog on every call. The item array, this preselection switch and the
        // save switch below must keep the same order. The cancel button has no listener, so it
        // only dismisses without saving.
        minTimeDialog=new AlertDialog.Builder(this)
                .setTitle("设置最小间隔时间")
                .setSingleChoiceItems(new String[]{"0秒", "1秒", "2秒", "5秒", "30秒","60秒"}, selectId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        // Translates the checked index back to the seconds string, e.g. position 4
                        // stores "30". Positions outside 0..5 store nothing.
                        switch (position){
                            case 0:
                                Tool.putString(getApplicationContext(),MyContance.MIN_TIME,"0");
                                break;
                            case 1:
                                Tool.putString(getApplicationContext(),MyContance.MIN_TIME,"1");
                                break;
                            case 2:
                                Tool.putString(getApplicationContext(),MyContance.MIN_TIME,"2");
                                break;
                            case 3:
                                Tool.putString(getApplicationContext(),MyContance.MIN_TIME,"5");
                                break;
                            case 4:
                                Tool.putString(getApplicationContext(),MyContance.MIN_TIME,"30");
                                break;
                            case 5:
                                Tool.putString(getApplicationContext(),MyContance.MIN_TIME,"60");
                                break;
                            default:
                                break;
                        }
                        // Rereads from storage instead of using the chosen string directly, so the
                        // field and label reflect what is stored under the key.
                        show_min_time=Tool.getString(getApplicationContext(),MyContance.MIN_TIME,MyContance.MIN_TIME_DEFAULT);
                        showDefaultMinTime();
                        closeMinTimeDialog();
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        minTimeDialog.show();

    }

    private void closeMinTimeDialog() {
        minTimeDialog.dismiss();
    }

    /**
     * Shows the raw stored string without a unit, e.g. "30" for the 30-second item.
     */
    private void showDefaultMinTime() {
        minTime.setText(show_min_time);
    }

    //更改点的最小距离
    public void changeMinDistance(View view) {
        int selectId=0;
        // Same scheme for metres: "0", "5", "10", "20", "40" and "100" go to indices 0 through 5,
        // e.g. "40" to 4. Any other string preselects index 3, the 20-metre item.
        switch (show_min_distance){
            case "0":
                selectId=0;
                break;
            case "5":
                selectId=1;
                break;
            case "10":
                selectId=2;
                break;
            case "20":
                selectId=3;
                break;
            case "40":
                selectId=4;
                break;
            case "100":
                selectId=5;
                break;
            default:
                selectId=3;
                break;

        }
        minDistanceDialog=new AlertDialog.Builder(this)
                .setTitle("设置最小间隔距离")
                .setSingleChoiceItems(new String[]{"0米", "5米", "10米", "20米", "40米","100米"}, selectId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        // Position 5 stores "100" and position 1 stores "5". The order must match
                        // the items array and the preselection switch.
                        switch (position){
                            case 0:
                                Tool.putString(getApplicationContext(),MyContance.MIN_DISTANCE,"0");
                                break;
                            case 1:
                                Tool.putString(getApplicationContext(),MyContance.MIN_DISTANCE,"5");
                                break;
                            case 2:
                                Tool.putString(getApplicationContext(),MyContance.MIN_DISTANCE,"10");
                                break;
                            case 3:
                                Tool.putString(getApplicationContext(),MyContance.MIN_DISTANCE,"20");
                                break;
                            case 4:
                                Tool.putString(getApplicationContext(),MyContance.MIN_DISTANCE,"40");
                                break;
                            case 5:
                                Tool.putString(getApplicationContext(),MyContance.MIN_DISTANCE,"100");
                                break;
                            default:
                                break;
                        }
                        // As in the time dialog, the value is reloaded from storage before the
                        // label is updated and the dialog closed.
                        show_min_distance=Tool.getString(getApplicationContext(),MyContance.MIN_DISTANCE,MyContance.MIN_DISTANCE_DEFAULT);
                        showDefaultMinDistance();
                        closeMinDistanceDialog();
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        minDistanceDialog.show();

    }

    private void closeMinDistanceDialog() {
        minDistanceDialog.dismiss();
    }
}
