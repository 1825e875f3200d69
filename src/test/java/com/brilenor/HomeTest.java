/*
 * Drives HomeActivity and the activities and services around it under Robolectric, checking each
 * outcome through what reaches the map page, the screen, stored preferences or the database. Calls
 * into the page are seen through the URL list the WebView shadow collects, and called matches a
 * javascript: URL by its function prefix and required fragments. startLocation grants fine
 * location, enables the GPS provider, opens the home screen and starts the location service, after
 * which fix delivers a position on the main looper. Each test begins from TestSupport.freshState,
 * and several wait on background threads with TestSupport.waitFor.
 */
package com.brilenor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.location.LocationProvider;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brilenor.activities.FileManagerActivity;
import com.brilenor.activities.HomeActivity;
import com.brilenor.activities.MakeMarkerActivity;
import com.brilenor.activities.SettingGpsActivity;
import com.brilenor.activities.ShowResult;
import com.brilenor.bean.LatLng;
import com.brilenor.dao.ResultDao;
import com.brilenor.map.WebViewData;
import com.brilenor.service.MyLocationService;
import com.brilenor.service.UpDateService;
import com.brilenor.tools.MyContance;
import com.brilenor.tools.Tool;
import com.brilenor.widget.AutoListView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static com.brilenor.TestSupport.RecordingWebView.urls;

/** Jobs 3, 4, 5, 6, 14, 17, the drawing half of 7 and 8 and the opening of 15, through HomeActivity as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.RecordingWebView.class, TestSupport.GpsLocationManager.class})
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshState();
    }

    // Kept so a test can rotate the screen or take it through pause, stop and destroy after
    // startHome.
    private ActivityController<HomeActivity> controller;

    // Builds HomeActivity through setup, which runs create, start and resume, and stores it in
    // both controller and home for the test's later steps.
    private HomeActivity startHome() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        return home;
    }

    /** Runs MyLocationService as the system would for HomeActivity's startService. */
    private void startLocation() {
        // Permission and an enabled GPS provider are set before the service starts;
        // withoutPermissionAsksAndStartsAgain covers the case where the permission is missing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startHome();
        Robolectric.buildService(MyLocationService.class).create().startCommand(0, 1);
    }

    // Delivers one GPS position with current timestamps through the LocationManager shadow, then
    // idles the main looper so the listeners and the page calls they trigger have run before the
    // caller asserts.
    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // past the minimum time of the GPS settings
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        // This idle runs the callbacks the simulated location posted to the main thread.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    // True when some recorded URL starts with javascript: followed by prefix and also contains
    // each part as a plain substring, in any order; with no parts the prefix alone decides. For
    // example, called("setLocation('", "\"lat\":\"30.5\"") matches a URL starting
    // javascript:setLocation(' that contains "lat":"30.5" anywhere.
    private boolean called(String prefix, String... parts) {
        for (String url : urls) {
            boolean all = url.startsWith("javascript:" + prefix);
            for (String part : parts) {
                // A missing part makes all false for this URL, and the loop moves on to the next
                // one.
                all &= url.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    // Returns threads alive now that were not in the snapshot and whose names start with Timer-,
    // the prefix java.util.Timer gives its thread by default, so it counts timers started since
    // before was taken.
    private static List<Thread> timersSince(Set<Thread> before) {
        List<Thread> timers = new ArrayList<>(Thread.getAllStackTraces().keySet());
        timers.removeIf(thread -> before.contains(thread) || !thread.getName().startsWith("Timer-"));
        return timers;
    }

    @Test
    public void pageLoadSetsLevelAndControlsReachThePage() throws Exception {
        // The stored default level 7 must reach the page as setDefaultZoom('7') once loading ends.
        Tool.putString(app, MyContance.DEFAULT_LEVEL, "7");
        startHome();
        WebView webView = home.findViewById(R.id.wv_home_map);
        assertEquals("file:///android_asset/index.html", urls.get(0));
        // Snapshot taken before the load, so timersSince counts just the timers the page load
        // starts.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Robolectric does not run the page, so the end of loading is signalled by calling the
        // WebView client directly.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, urls.get(0));
        TestSupport.waitFor(() -> called("setDefaultZoom('7')") && called("showMapLevel()"));
        List<Thread> first = timersSince(before);
        // One page load runs exactly one timer thread.
        assertEquals(1, first.size());
        ((WebViewData) shadowOf(webView).getJavascriptInterface("objFromAndroid")).getMapLevel("7");
        // The level from the page is handed over through the objFromAndroid interface; idling lets
        // the label update run before the label is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(((TextView) home.findViewById(R.id.tv_home_map_level)).getText().toString().contains("7"));

        // The click handlers receive null for the clicked View.
        home.zoomBigMap(null);
        home.zoomSmallMap(null);
        home.clearAllLine(null);
        home.switchMap(null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(called("zoomBigMap()") && called("zoomSmallMap()") && called("clearAllLine()") && called("switchMapType()"));
        // The map switch shows this toast and stores an empty string as the map type.
        assertEquals("显示卫星地图", ShadowToast.getTextOfLatestToast());
        assertEquals("", Tool.getString(app, MyContance.MAP_TYPE, null));

        // the page loaded again asks for the level on one timer; the screen's end stops it
        shadowOf(webView).getWebViewClient().onPageFinished(webView, urls.get(0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The second load ends the first timer, and one timer still counts since the snapshot.
        TestSupport.waitFor(() -> !first.get(0).isAlive());
        List<Thread> second = timersSince(before);
        assertEquals(1, second.size());
        // Taking the screen to destroy must end the remaining timer thread; the test waits until
        // it is dead.
        controller.pause().stop().destroy();
        TestSupport.waitFor(() -> !second.get(0).isAlive());
    }

    // No permission is granted, so starting the service makes the home screen request fine
    // location; a result of 0, PackageManager.PERMISSION_GRANTED, must start MyLocationService
    // again.
    @Test
    public void withoutPermissionAsksAndStartsAgain() {
        startHome();
        Robolectric.buildService(MyLocationService.class).create().startCommand(0, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(home).getLastRequestedPermission().requestedPermissions);
        // Cleared so the service found next can only come from the permission result.
        shadowOf(app).clearStartedServices();
        home.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertEquals(MyLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    // The settings screen shows defaults of 2 and 20; picking list item 3 for time and item 2 for
    // distance must show 5 and 10, and the GPS request built afterwards must use 5000 ms and 10
    // metres.
    @Test
    public void gpsSettingsApplyToTheRequests() {
        SettingGpsActivity settings = Robolectric.buildActivity(SettingGpsActivity.class).setup().get();
        TextView minTime = settings.findViewById(R.id.tv_setting_center_show_min_time);
        TextView minDistance = settings.findViewById(R.id.tv_setting_center_show_min_distance);
        assertEquals("2", minTime.getText().toString());
        assertEquals("20", minDistance.getText().toString());
        settings.changeMinTime(null);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The time list opens with position 2 checked for the stored value.
        assertEquals(2, items.getCheckedItemPosition());
        shadowOf(items).performItemClick(3);
        settings.changeMinDistance(null);
        AlertDialog distance = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("设置最小间隔距离", ((TextView) distance.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        shadowOf(distance.getListView()).performItemClick(2);
        assertEquals("5", minTime.getText().toString());
        assertEquals("10", minDistance.getText().toString());

        // Location starts after the new settings are stored, so the first GPS request is built
        // from them.
        startLocation();
        LocationRequest request = shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        // A minimum time of 5 becomes an interval of 5 × 1000 = 5000 ms.
        assertEquals(5000, request.getIntervalMillis());
        assertEquals(10f, request.getMinUpdateDistanceMeters(), 0f);
    }

    // A GPS position must reach the page as setLocation, a satellite status must set the satellite
    // label, and an out-of-service report must toast and clear the location from the page.
    @Test
    public void fixAndSatellitesReachTheScreenAndSignalLossClearsIt() {
        startLocation();
        fix(30.5, 114.25);
        assertTrue(called("setLocation('", "\"lat\":\"30.5\"", "\"lng\":\"114.25\""));
        GnssStatus.Builder satellites = new GnssStatus.Builder();
        for (int i = 1; i <= 3; i++) {
            // Three GPS satellites with ids 1 to 3, so the label below must read 3.
            satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30f, 45f, 90f, false, true, true, false, 0f, false, 0f);
        }
        TestSupport.GpsLocationManager.gnssStatus = satellites.build();
        List<GpsStatus.Listener> gpsListeners = TestSupport.GpsLocationManager.gpsListeners;
        // The most recently registered status listener is the one notified.
        gpsListeners.get(gpsListeners.size() - 1).onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("卫星: 3", ((TextView) home.findViewById(R.id.tv_home_sate_num)).getText().toString());
        // gpsListener is static on HomeActivity, so the test calls it directly with an
        // out-of-service status.
        HomeActivity.gpsListener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("没有GPS信号", ShadowToast.getTextOfLatestToast());
        assertTrue(called("clearLocation()"));
    }

    // Recording starts before the first position and stops before the third, with a rotation
    // between the first two; one track must hold the two positions taken while recording, and the
    // page must draw a line through them.
    @Test
    public void recordingStoresOneTrackAcrossARotationAndDrawsIt() {
        startLocation();
        home.record(null);
        fix(30.0, 114.0);
        RuntimeEnvironment.setQualifiers("+land");
        // After rotating to landscape, the recreated screen must still show the stop label, so the
        // recording state survives the configuration change.
        controller.configurationChange();
        assertEquals("停止记录", ((Button) controller.get().findViewById(R.id.btn_home_record)).getText().toString());
        fix(30.1, 114.1);
        home.record(null);
        fix(30.2, 114.2);
        List<String[]> tracks = ResultDao.getInstance(app).getTen("0", "10");
        // One row shows the rotation did not split the recording into two tracks.
        assertEquals(1, tracks.size());
        // The track id parses as epoch milliseconds within a minute of now.
        assertTrue(Math.abs(Long.parseLong(tracks.get(0)[0]) - System.currentTimeMillis()) < 60000);
        List<LatLng> points = ResultDao.getInstance(app).select(tracks.get(0)[0]);
        // The position at 30.2 came after recording stopped, leaving two points with 30.1 second.
        assertEquals(2, points.size());
        assertEquals("30.1", points.get(1).getLat());
        assertTrue(called("drawLineTwo('", "\"lat\":\"30.0\"", "\"lat\":\"30.1\""));
    }

    // An .mbtiles file with one tile stored twice, once as bytes that are no image and once as an
    // 8×8 JPEG, must import as a single file and report one tile.
    @Test
    public void importsTilesWithTheRowFlipped() throws Exception {
        File mbtiles = new File(MyContance.ROOT_PATH + MyContance.IMPORT_PATH, "area.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mbtiles, null);
        db.execSQL("create table tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        ContentValues tile = new ContentValues();
        tile.put("zoom_level", 2);
        tile.put("tile_column", 1);
        tile.put("tile_row", 0);
        tile.put("tile_data", "not a picture".getBytes());
        db.insert("tiles", null, tile);
        tile.put("tile_data", jpg.toByteArray());
        db.insert("tiles", null, tile);
        db.close();
        // as Android, a blob that is no picture decodes to null; it is skipped
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        startHome();
        // The first entry of the dialog's list is picked, and the positive button starts the
        // import.
        shadowOf(home).clickMenuItem(R.id.menu_home_import_tiles);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row is flipped: at zoom 2 there are 2² = 4 rows, so row 0 becomes 4 − 1 − 0 = 3 and
        // the tile lands in 2/1/3.jpg.
        File written = new File(MyContance.ROOT_PATH + MyContance.MAP_TILES_PATH + "/2/1/3.jpg");
        // the import thread clears the flag after the toast's message, as its last step
        TestSupport.waitFor(() -> "导入完成，共导入1张瓦片".equals(ShadowToast.getTextOfLatestToast()) && !HomeActivity.is_import_maptile);
        assertTrue(written.length() > 0);
        assertFalse(HomeActivity.is_import_maptile);
    }

    // A picked KML file must be drawn with showResult, and with the dots style a stored track from
    // the results list must be drawn with drawPotsParent.
    @Test
    public void pickedKmlAndStoredTrackAreDrawn() throws Exception {
        File kml = new File(MyContance.ROOT_PATH + MyContance.IMPORT_PATH, "walk.kml");
        // Coordinates are longitude,latitude with an optional altitude, so 114.5,30.25,12 must
        // reach the page as lat 30.25 and lng 114.5 without the altitude.
        java.nio.file.Files.write(kml.toPath(), "<kml><coordinates>\n 114.5,30.25,12 114.75,30.5\n</coordinates></kml>".getBytes());
        startHome();
        FileManagerActivity files = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
        // Clicking the one entry, walk.kml, must close the browser and draw the track on the home
        // screen started above.
        shadowOf((ListView) files.findViewById(R.id.lv_file_manager_show_file)).performItemClick(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(files.isFinishing());
        assertTrue(called("showResult('", "{\"lat\":\"30.25\",\"lng\":\"114.5\"}", "{\"lat\":\"30.5\",\"lng\":\"114.75\"}"));

        Tool.putString(app, MyContance.DRAW_TYPE, MyContance.DRAW_TYPE_DOTS);
        ResultDao.getInstance(app).addOne("1700000000000", "31.0", "121.0", "1", "1");
        ShowResult results = Robolectric.buildActivity(ShowResult.class).setup().get();
        AutoListView list = results.findViewById(R.id.lv_show_result_display);
        // One stored point gives a list of 3: header, the row and footer.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
        // Position 1 is the row after the header; the first action in its menu draws it.
        shadowOf(list).performItemClick(1);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(called("drawPotsParent('", "\"lat\":\"31.0\""));
    }

    // A local server from TestSupport.startServer runs for the test and is stopped in finally;
    // after the update service starts, the contact values must appear in preferences.
    @Test
    public void updateBroadcastStoresTheContactValues() throws Exception {
        HttpServer server = TestSupport.startServer("9.9");
        try {
            startHome();
            Robolectric.buildService(UpDateService.class).create().startCommand(0, 1);
            // The values arrive in the background, so the test waits for the first and then checks
            // the second.
            TestSupport.waitFor(() -> "10086".equals(Tool.getString(app, MyContance.QQ_CALL, "")));
            assertEquals("12345", Tool.getString(app, MyContance.QQ_QUN, ""));
        } finally {
            server.stop(0);
        }
    }

    // The make-marker menu item must open MakeMarkerActivity and store the last position's
    // coordinates as strings in preferences.
    @Test
    public void makeMarkerCarriesTheFix() {
        startLocation();
        fix(31.5, 120.25);
        shadowOf(home).clickMenuItem(R.id.menu_home_make_marker);
        assertEquals(MakeMarkerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("31.5", Tool.getString(app, MyContance.MARKER_LAT, ""));
        assertEquals("120.25", Tool.getString(app, MyContance.MARKER_LNG, ""));
    }
}
