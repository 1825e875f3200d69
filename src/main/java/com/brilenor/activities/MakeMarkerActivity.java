/*
 * Builds a form for adding a map marker: it shows the marker type and the latitude and longitude
 * kept by Tool, lets the user pick type 1 or 2 in a dialog, and hands the entered name and info,
 * with those stored values, to ResultDao.addMarker. onCreate must bind the views before filling
 * them and attaching listeners. MARKER_TYPE is shared state: the picker methods write it,
 * showDefaultMarkerType reads it back for the button label, and makeMarkerCommit reads it again
 * when saving.
 */
package com.brilenor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brilenor.R;
import com.brilenor.dao.ResultDao;
import com.brilenor.tools.MyContance;
import com.brilenor.tools.Tool;

public class MakeMarkerActivity extends AppCompatActivity{
    private Button btn_make_marker_type;
    private EditText et_make_marker_name;
    private EditText et_make_marker_show_lat;
    private EditText et_make_marker_show_lng;
    private EditText et_make_marker_marker_info;
    /**
     * Kept so markerType1 and markerType2 can dismiss the picker they were tapped in; it is set
     * only when the type button is clicked.
     */
    private AlertDialog marker_type_dialog;
    private ResultDao resultDao;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iniView();
        iniData();
        iniEvent();
    }
    private void iniEvent() {
        btn_make_marker_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MakeMarkerActivity.this);
                // A new view and dialog are built on every click, and the new dialog replaces the
                // previous reference in marker_type_dialog.
                View marker_type_ll = View.inflate(MakeMarkerActivity.this, R.layout.home_top_tool_marker_type,null);
                builder.setView(marker_type_ll);
                marker_type_dialog = builder.create();
                marker_type_dialog.show();
            }
        });
    }
    private void iniData() {
        showDefaultMarkerType();
        showDefaultLatLng();
    }
    private void showDefaultLatLng() {
        et_make_marker_show_lat.setText(Tool.getString(getApplicationContext(), MyContance.MARKER_LAT,"0"));
        et_make_marker_show_lng.setText(Tool.getString(getApplicationContext(),MyContance.MARKER_LNG,"0"));
    }
    private void showDefaultMarkerType() {
        // Falls back to "1" when nothing is stored; any other unknown value also gets the type 1
        // label through the default branch.
        String marker = Tool.getString(getApplicationContext(), MyContance.MARKER_TYPE, "1");
        switch (marker){
            case "1":
                btn_make_marker_type.setText("标注1");
                break;
            case "2":
                btn_make_marker_type.setText("标注2");
                break;
            default:
                btn_make_marker_type.setText("标注1");
        }
    }
    private void iniView() {
        setContentView(R.layout.activity_make_marker);
        btn_make_marker_type = (Button) findViewById(R.id.btn_make_marker_marker_type);
        et_make_marker_name = (EditText) findViewById(R.id.et_make_marker_marker_name);
        et_make_marker_marker_info = (EditText) findViewById(R.id.et_make_marker_marker_info);
        et_make_marker_show_lat = (EditText) findViewById(R.id.et_make_marker_show_lat);
        et_make_marker_show_lng = (EditText) findViewById(R.id.et_make_marker_show_lng);
        resultDao = ResultDao.getInstance(this);
    }
    public void makeMarkerCommit(View view){
        String marker_name = et_make_marker_name.getText().toString().trim();
        // Latitude and longitude come from the stored values, the same ones showDefaultLatLng put
        // into the two fields.
        String lat = Tool.getString(getApplicationContext(), MyContance.MARKER_LAT, "0");
        String lng = Tool.getString(getApplicationContext(), MyContance.MARKER_LNG, "0");
        String marker_info = et_make_marker_marker_info.getText().toString().trim();
        String type = Tool.getString(getApplicationContext(), MyContance.MARKER_TYPE, "1");
        // The current time in milliseconds is passed as a decimal string between the coordinates
        // and the type.
        resultDao.addMarker(marker_name,lat,lng,String.valueOf(System.currentTimeMillis()),type,marker_info);
    }
    public void makeMarkerCancel(View view){
        Intent intent = new Intent();
        intent.setClass(this,HomeActivity.class);
        startActivity(intent);
        finish();
    }
    /**
     * Public with a View parameter so a layout's onClick attribute can name it; it stores the
     * type, refreshes the button label, then closes the picker.
     */
    public void markerType1(View view){
        Tool.putString(getApplicationContext(),MyContance.MARKER_TYPE,"1");
        showDefaultMarkerType();
        closeMarkerTypeDialog();
    }
    public void markerType2(View view){
        Tool.putString(getApplicationContext(),MyContance.MARKER_TYPE,"2");
        showDefaultMarkerType();
        closeMarkerTypeDialog();
    }
    private void closeMarkerTypeDialog(){
        if (marker_type_dialog.isShowing()) {
            marker_type_dialog.dismiss();
        }
    }
}
