package com.brilenor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brilenor.activities.HomeActivity;
import com.brilenor.activities.MakeMarkerActivity;
import com.brilenor.activities.ShowResult;
import com.brilenor.dao.ResultDao;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/** Jobs 8 (my results, local), 9 (upload), 10 (remote results) and 15 (make a marker). */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShowResult results;
    private AutoListView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshState();
    }

    private void addTracks(int count) {
        for (long i = 1; i <= count; i++) {
            ResultDao.getInstance(app).addOne(String.valueOf(1700000000000L + i), "31." + i, "121." + i, String.valueOf(i), "1");
        }
    }

    private void openResults(int rows) throws Exception {
        results = Robolectric.buildActivity(ShowResult.class).setup().get();
        list = results.findViewById(R.id.lv_show_result_display);
        waitForRows(rows);
    }

    private void waitForRows(int rows) throws Exception {
        // the list holds a header and a footer besides the rows
        TestSupport.waitFor(() -> list.getAdapter().getCount() == rows + 2);
    }

    private View row(int index) {
        return list.getAdapter().getView(index + 1, null, list);
    }

    private boolean checked(int index) {
        return ((CheckBox) row(index).findViewById(R.id.cb_show_result_tag_select)).isChecked();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void localResultsPageSelectDeleteRenameAndClear() throws Exception {
        addTracks(12);
        openResults(10);
        list.onScroll(list, 2, 10, 12);
        waitForRows(12);
        // pulling down at the top refreshes to the first page
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 0, 300, 0));
        waitForRows(10);
        list.onScroll(list, 2, 10, 12);
        waitForRows(12);

        results.selectedAllNone(null);
        assertTrue(checked(0) && checked(11));
        results.selectedAllNone(null);
        assertFalse(checked(0) || checked(11));

        String first = ResultDao.getInstance(app).getTen("0", "1").get(0)[0];
        row(0).findViewById(R.id.cb_show_result_tag_select).performClick();
        results.deleteSelecedOne(null);
        confirm();
        waitForRows(10);
        assertTrue(ResultDao.getInstance(app).select(first).isEmpty());

        shadowOf(list).performItemClick(1);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_show_result_re_name)).setText("西湖");
        confirm();
        TestSupport.waitFor(() -> "西湖".equals(((TextView) row(0).findViewById(R.id.tv_show_result_tag)).getText().toString()));

        shadowOf(results).clickMenuItem(R.id.menu_show_result_del_all);
        confirm();
        waitForRows(0);
        assertTrue(ResultDao.getInstance(app).getTen("0", "10").isEmpty());
    }

    private static void post(String url, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes("utf-8"));
        }
        assertEquals(200, conn.getResponseCode());
    }

    @Test
    public void uploadThenListDownloadAndDeleteRemotely() throws Exception {
        HttpServer server = TestSupport.startServer("1.0");
        try {
            post(MyContance.DOMAIN + "/register.php", "username=alice&password=secret1");
            Tool.putBoolean(app, MyContance.IS_LOGIN, true);
            Tool.putString(app, MyContance.USER_NAME, "alice");
            Tool.putString(app, MyContance.PASSWORD, Tool.md5("secret1"));
            addTracks(1);
            openResults(1);
            row(0).findViewById(R.id.cb_show_result_tag_select).performClick();
            results.findViewById(R.id.iv_show_result_down_up).performClick();
            confirm();
            TestSupport.waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));

            results.switchRemoteLocal(null);
            waitForRows(1);
            row(0).findViewById(R.id.cb_show_result_tag_select).performClick();
            results.findViewById(R.id.iv_show_result_down_up).performClick();
            confirm();
            File kml = new File(MyContance.ROOT_PATH + MyContance.IMPORT_PATH, "1700000000001.kml");
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("已保存到:"));
            assertTrue(new String(Files.readAllBytes(kml.toPath()), "utf-8").contains("<coordinates>\n\t121.1,31.1 \n\t</coordinates>"));

            results.deleteSelecedOne(null);
            confirm();
            waitForRows(0);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void markerIsSavedWithTheStoredTypeAndPosition() {
        Tool.putString(app, MyContance.MARKER_TYPE, "2");
        Tool.putString(app, MyContance.MARKER_LAT, "31.5");
        Tool.putString(app, MyContance.MARKER_LNG, "120.25");
        MakeMarkerActivity activity = Robolectric.buildActivity(MakeMarkerActivity.class).setup().get();
        Button type = activity.findViewById(R.id.btn_make_marker_marker_type);
        assertEquals("标注2", type.getText().toString());
        assertEquals("31.5", ((TextView) activity.findViewById(R.id.et_make_marker_show_lat)).getText().toString());
        assertEquals("120.25", ((TextView) activity.findViewById(R.id.et_make_marker_show_lng)).getText().toString());

        type.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup choices = (ViewGroup) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        choices.getChildAt(0).performClick();
        assertEquals("标注1", type.getText().toString());
        assertFalse(dialog.isShowing());

        ((EditText) activity.findViewById(R.id.et_make_marker_marker_name)).setText("山顶");
        activity.makeMarkerCommit(null);
        try (Cursor cursor = SQLiteDatabase.openDatabase(app.getDatabasePath("latlng.db").getPath(), null, 0)
                .rawQuery("select name, lat, lng, type from marker", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("山顶|31.5|120.25|1", cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(3));
        }
        assertTrue(ResultDao.getInstance(app).getTen("0", "10").isEmpty());

        activity.makeMarkerCancel(null);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
