/*
 * Ties the WebView map to the messages other code posts. onCreate creates the two static handlers,
 * the location listeners and the database helper, then starts MyLocationService and UpDateService.
 * LocationHandler turns page-load, position, satellite and permission messages into map or toast
 * updates. ElseHandler shows zoom level and import progress, and draws stored or KML tracks
 * through DrawLine. Recording is a toggle kept in parent_id: while it is set, showLocation stores
 * each position and draws the newest segment. Menu items open other screens or start a tile import
 * chosen in a multi-choice dialog.
 */
package com.brilenor.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brilenor.R;
import com.brilenor.bean.CheckBean;
import com.brilenor.bean.LatLng;
import com.brilenor.dao.ResultDao;
import com.brilenor.map.WebViewData;
import com.brilenor.service.MyLocationService;
import com.brilenor.service.UpDateService;
import com.brilenor.tools.MyContance;
import com.brilenor.tools.Tool;
import com.google.gson.Gson;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The home screen: the offline map in a WebView, the live position, track recording, and the
 * way to every other screen. Other parts report to it through its static handlers.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Static so services and other screens can post here without a reference to this activity.
     * onCreate replaces it, so messages go to the newest instance.
     */
    public static Handler elseHandler;
    /**
     * A LOCATION message carries no point of its own; the handler reads the position from
     * locationData.
     */
    public static Handler locationHandler;
    public static NotificationManager nm;
    public static LocationManager locationManager;
    /**
     * Latest position, written outside this class. It is null until one arrives, which is why the
     * marker menu item checks it.
     */
    public static Location locationData;
    public static LocationListener gpsListener;
    public static LocationListener networkListener;
    /**
     * Set true here when an import starts. While it is true, importTiles only shows a toast, so a
     * second import cannot start beside the first.
     */
    public static boolean is_import_maptile = false;

    /**
     * Request code that onRequestPermissionsResult matches before it restarts the location
     * service.
     */
    private static final int ASK_LOCATION = 1;
    private WebViewData webViewData;
    private DrawLine drawLine;
    private ResultDao resultDao;
    private TextView tv_map_level;
    private TextView tv_sate_num;
    private Button btn_record;
    // 正在记录的轨迹，不记录时为null
    private String parent_id;
    /**
     * Previous stored point of the current recording, so each new position is drawn as a two-point
     * segment joined to it. record() clears it so a new track does not join the last one.
     */
    private LatLng lastPoint;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: it calls setContentView, and without that findViewById for the WebView
        // below returns null.
        iniView();
        // 先有handler和监听，页面和服务才能回报
        elseHandler = new ElseHandler();
        locationHandler = new LocationHandler();
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        gpsListener = new MyLocationService();
        networkListener = new MyLocationService();
        resultDao = ResultDao.getInstance(getApplicationContext());
        WebView webView = (WebView) findViewById(R.id.wv_home_map);
        // WebViewData and DrawLine drive the same WebView. The first handles the map, the live
        // marker and the recorded track; the second draws stored or KML tracks.
        webViewData = new WebViewData(webView, this);
        drawLine = new DrawLine(this, webView);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(updateReceiver, new IntentFilter(MyContance.UPDATE_ACTION));
        startService(new Intent(this, MyLocationService.class));
        startService(new Intent(this, UpDateService.class));
    }

    private void iniView() {
        setContentView(R.layout.activity_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tb_home);
        setTitle("离线地图");
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        tv_map_level = (TextView) findViewById(R.id.tv_home_map_level);
        tv_sate_num = (TextView) findViewById(R.id.tv_home_sate_num);
        btn_record = (Button) findViewById(R.id.btn_home_record);
    }

    @Override
    protected void onDestroy() {
        webViewData.stopMapLevel();
        unregisterReceiver(updateReceiver);
        stopService(new Intent(this, MyLocationService.class));
        super.onDestroy();
    }

    private void makeToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    private String drawType() {
        // Saved drawing style, line when none is saved. The same value goes to every drawing call,
        // so live recording, stored tracks and KML files share one style.
        return Tool.getString(getApplicationContext(), MyContance.DRAW_TYPE, MyContance.DRAW_TYPE_LINE);
    }

    private class LocationHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WebViewData.ON_LOAD:
                    // 页面打开的是电子地图
                    Tool.putString(getApplicationContext(), MyContance.MAP_TYPE, MyContance.DEFAULT_MAP_TYPE);
                    // Integer.decode reads the saved level. The default "4" gives 4, but "010"
                    // would give 8 and "0x10" 16, and text that is not a number throws
                    // NumberFormatException.
                    webViewData.loadMapLevel(Integer.decode(Tool.getString(getApplicationContext(), MyContance.DEFAULT_LEVEL, "4")));
                    webViewData.showMapLevel();
                    break;
                case MyLocationService.LOCATION:
                    // The message only signals; locationData must already hold the position.
                    showLocation(locationData);
                    break;
                case MyLocationService.NUM_SATE:
                    tv_sate_num.setText("卫星: " + msg.obj);
                    break;
                case MyLocationService.NO_PERMISSION:
                    // The answer comes back through onRequestPermissionsResult, which starts the
                    // service again if the permission was granted.
                    ActivityCompat.requestPermissions(HomeActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ASK_LOCATION);
                    break;
                case MyLocationService.NO_PROVIDER:
                    makeToast("没有可用的定位方式，请打开GPS");
                    // Both failures remove the position marker, so the map shows no position.
                    webViewData.clearLocation();
                    break;
                case MyLocationService.NO_SINGLE:
                    makeToast("没有GPS信号");
                    webViewData.clearLocation();
                    break;
            }
        }
    }

    private class ElseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WebViewData.UPDATE_MAP_LEVEL:
                    tv_map_level.setText("级别: " + msg.obj);
                    break;
                case WebViewData.SWITCH_MAP:
                    // msg.obj must be a String here, or the cast throws ClassCastException.
                    makeToast((String) msg.obj);
                    break;
                case ImportTiles.IMPORT_HOW:
                    makeToast("已导入" + msg.obj + "张瓦片...");
                    break;
                case ImportTiles.IMPORT_OVER:
                    makeToast("导入完成，共导入" + msg.obj + "张瓦片");
                    break;
                case ShowResult.SHOW_DATA:
                    // msg.obj is the key handed to resultDao.select; the points it returns go to
                    // the page as a JSON array.
                    drawLine.showResultData(gson.toJson(resultDao.select((String) msg.obj)), drawType());
                    break;
                case FileManagerActivity.KML_DATA:
                    // msg.obj is a file path. A KML file that fails to read gives an empty list,
                    // so "[]" is drawn.
                    drawLine.showResultData(gson.toJson(readKml((String) msg.obj)), drawType());
                    break;
            }
        }
    }

    /**
     * Every position moves the marker; only while recording is it also stored and drawn. Example:
     * after record() starts, the first position sends [p1], the next [p1,p2], the next [p2,p3], so
     * the page gets only the newest segment.
     */
    private void showLocation(Location location) {
        LatLng point = new LatLng();
        point.setLat(String.valueOf(location.getLatitude()));
        point.setLng(String.valueOf(location.getLongitude()));
        point.setTime(String.valueOf(location.getTime()));
        point.setType("1");
        // The marker JSON is built before parent_id is set, so it never carries the track id.
        webViewData.setLocation(gson.toJson(point));
        if (parent_id != null) {
            // Groups every point of one recording under the id that record() made, before the row
            // is stored.
            point.setParent_id(parent_id);
            resultDao.add(point);
            List<LatLng> newest = new ArrayList<>();
            if (lastPoint != null) {
                newest.add(lastPoint);
            }
            newest.add(point);
            // Updated after the list is built, so the list holds the old point and then the new
            // one.
            lastPoint = point;
            webViewData.recordTrack(gson.toJson(newest), drawType());
        }
    }

    // 读出KML文件coordinates中的"经度,纬度[,高度]"
    private List<LatLng> readKml(String path) {
        List<LatLng> points = new ArrayList<>();
        try {
            String kml = Tool.decodeStream(new FileInputStream(path));
            // Captures the text of each coordinates element. All elements in the file add to one
            // list, so several placemarks become a single track.
            Matcher coordinates = Pattern.compile("<coordinates>([^<]*)</coordinates>").matcher(kml);
            while (coordinates.find()) {
                // Tuples are split on whitespace; trim keeps a leading newline from giving an
                // empty first item. Example: "116.3,39.9,0 116.4,40.0" gives two points, the first
                // with lng 116.3 and lat 39.9, and the height is dropped.
                for (String item : coordinates.group(1).trim().split("\\s+")) {
                    String[] lngLat = item.split(",");
                    // A tuple with fewer than two parts is skipped. The parts are kept as text and
                    // not checked as numbers.
                    if (lngLat.length >= 2) {
                        LatLng point = new LatLng();
                        point.setLng(lngLat[0]);
                        point.setLat(lngLat[1]);
                        points.add(point);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            makeToast("KML文件读取失败");
        }
        return points;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant for this request code restarts the service; anything else goes to super.
        if (requestCode == ASK_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, MyLocationService.class));
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra(MyContance.UPDATE);
            // "wrong" marks a failed check. Only a real answer is parsed, and of it only the two
            // contact values are kept in preferences.
            if (!"wrong".equals(result)) {
                CheckBean checkBean = gson.fromJson(result, CheckBean.class);
                Tool.putString(getApplicationContext(), MyContance.QQ_QUN, checkBean.getQq_qun());
                Tool.putString(getApplicationContext(), MyContance.QQ_CALL, checkBean.getQq_call());
            }
        }
    };

    public void zoomBigMap(View view) {
        webViewData.zoomBigMap();
    }

    public void zoomSmallMap(View view) {
        webViewData.zoomSmallMap();
    }

    public void switchMap(View view) {
        webViewData.switchMap();
    }

    public void clearAllLine(View view) {
        webViewData.clearAllLine();
    }

    /**
     * Toggles recording. The start time in milliseconds becomes the track id. Stopping only drops
     * the id, since each point was already saved as it came.
     */
    public void record(View view) {
        if (parent_id == null) {
            parent_id = String.valueOf(System.currentTimeMillis());
            lastPoint = null;
            btn_record.setText("停止记录");
            makeToast("开始记录");
        } else {
            parent_id = null;
            btn_record.setText("开始记录");
            makeToast("记录已保存");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent();
        switch (item.getItemId()) {
            case R.id.menu_home_import_tiles:
                // Returns here because import opens a dialog rather than another screen.
                importTiles();
                return true;
            case R.id.menu_home_open_kml:
                intent.setClass(this, FileManagerActivity.class);
                break;
            case R.id.menu_home_show_result:
                intent.setClass(this, ShowResult.class);
                break;
            case R.id.menu_home_make_marker:
                // Stores the current position for the marker screen. With no position yet, the
                // last saved marker position stays.
                if (locationData != null) {
                    Tool.putString(getApplicationContext(), MyContance.MARKER_LAT, String.valueOf(locationData.getLatitude()));
                    Tool.putString(getApplicationContext(), MyContance.MARKER_LNG, String.valueOf(locationData.getLongitude()));
                }
                intent.setClass(this, MakeMarkerActivity.class);
                break;
            case R.id.menu_home_setting_gps:
                intent.setClass(this, SettingGpsActivity.class);
                break;
            case R.id.menu_home_setting_center:
                intent.setClass(this, SettingCenter.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    // 选择要导入的文件和地图类型
    private void importTiles() {
        if (is_import_maptile) {
            makeToast("正在导入中，请稍候");
            return;
        }
        final ImportTiles importTiles = new ImportTiles(this);
        // Copied into a final list so the dialog listeners can read it. Its order matches
        // checked[].
        final ArrayList<String> names = new ArrayList<>(importTiles.getUseData());
        if (names.isEmpty()) {
            makeToast("导入文件夹中没有.mbtiles文件");
            return;
        }
        // checked[i] follows names.get(i): the multi-choice listener writes it and the start
        // listener reads it.
        final boolean[] checked = new boolean[names.size()];
        DialogInterface.OnClickListener start = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<String> selected = new ArrayList<>();
                for (int i = 0; i < names.size(); i++) {
                    if (checked[i]) {
                        selected.add(names.get(i));
                    }
                }
                if (selected.isEmpty()) {
                    makeToast("没有选中要导入的文件");
                    return;
                }
                // Set only once a non-empty selection is made, so choosing nothing leaves imports
                // open.
                is_import_maptile = true;
                // One listener serves both buttons. The positive button imports as MAP_TILES and
                // the negative one as "satellite".
                String type = which == DialogInterface.BUTTON_POSITIVE ? MyContance.MAP_TILES : "satellite";
                // The tile level setting falls back to "100" when none was saved.
                importTiles.iniTime(selected, type, Tool.getString(getApplicationContext(), MyContance.MAP_TILES_LEVEL, "100"));
            }
        };
        new AlertDialog.Builder(this)
                .setTitle("选择要导入的文件")
                .setMultiChoiceItems(names.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton("电子地图", start)
                .setNegativeButton("卫星地图", start)
                .setNeutralButton("取消", null)
                .create().show();
    }
}
