/*
 * Exercises the results list, uploads and downloads against a local server, and marker saving,
 * each from the state TestSupport.freshState leaves. Tracks are put straight into ResultDao, the
 * list is opened, and the helpers wait until the adapter holds the expected rows plus its header
 * and footer. drag feeds raw touch events so the list's own scroll handling loads more or
 * refreshes; row and checked read rows by index without the header, and confirm presses the
 * positive button of the latest dialog.
 */
package com.brilenor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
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
import com.brilenor.activities.RegisterActivity;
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
import java.nio.file.Files;
import java.time.Duration;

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

    /**
     * Adds count tracks; track i gets id 1700000000000 + i and position 31.i, 121.i as strings, so
     * track 1 is 1700000000001 at 31.1, 121.1, the name the download check expects.
     */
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

    /** Drags a finger over the whole list, up (-1) or down (1), and holds before lifting it. */
    private void drag(int direction) {
        // x is the middle of the list; an upward drag starts at the bottom edge and a downward one
        // at the top, and height stays one pixel inside the list.
        float x = list.getWidth() / 2f, height = list.getHeight() - 1, from = direction < 0 ? height : 0;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        // Ten moves 50 ms apart, each a tenth of the way; downward over a list 101 pixels high,
        // they reach 10, 20 and so on up to 100.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, from + direction * height * i / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, from + direction * height, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, from + direction * height, 0));
        // Runs whatever the gesture posted to the main thread before the caller checks the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * index + 1 skips the header; getView with no view to reuse builds a row from the adapter's
     * current data rather than reading the one on screen.
     */
    private View row(int index) {
        return list.getAdapter().getView(index + 1, null, list);
    }

    private boolean checked(int index) {
        return ((CheckBox) row(index).findViewById(R.id.cb_show_result_tag_select)).isChecked();
    }

    /**
     * Idling after the click lets the work its handler posted run before the caller checks.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void localResultsPageSelectDeleteRenameAndClear() throws Exception {
        // Twelve tracks: the first page shows ten and scrolling to the end loads the other two.
        addTracks(12);
        openResults(10);
        // scrolling to the end loads the next page
        for (int i = 0; i < 10 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            drag(-1);
        }
        waitForRows(12);
        // The first call selects every loaded row and the second clears them; rows 0 and 11 are
        // the ends of the two pages.
        results.selectedAllNone(null);
        assertTrue(checked(0) && checked(11));
        results.selectedAllNone(null);
        assertFalse(checked(0) || checked(11));

        // back at the top, pulling down refreshes to the first page
        for (int i = 0; i < 10 && list.getFirstVisiblePosition() > 0; i++) {
            drag(1);
        }
        // One more pull once at the top triggers the refresh.
        drag(1);
        waitForRows(10);

        // All ten shown rows are selected and deleted, leaving 2 of the 12.
        results.selectedAllNone(null);
        results.deleteSelecedOne(null);
        confirm();
        waitForRows(2);
        assertEquals(2, ResultDao.getInstance(app).getTen("0", "10").size());

        // Position 1 is the first row; item 1 of its menu opens the rename dialog.
        shadowOf(list).performItemClick(1);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_show_result_re_name)).setText("西湖");
        confirm();
        // The rename is saved in the background, so the test waits until a rebuilt row shows the
        // new name.
        TestSupport.waitFor(() -> "西湖".equals(((TextView) row(0).findViewById(R.id.tv_show_result_tag)).getText().toString()));

        // Delete-all asks for confirmation and then empties both the list and the database.
        shadowOf(results).clickMenuItem(R.id.menu_show_result_del_all);
        confirm();
        waitForRows(0);
        assertTrue(ResultDao.getInstance(app).getTen("0", "10").isEmpty());
    }

    /**
     * Registers alice on the local server, uploads track 1, switches to remote results, downloads
     * that track as a KML file in the import folder and deletes it on the server.
     */
    @Test
    public void registeredUserUploadsThenListsDownloadsAndDeletesRemotely() throws Exception {
        HttpServer server = TestSupport.startServer("1.0");
        try {
            // an earlier user logged out
            Tool.putString(app, MyContance.PASSWORD, Tool.md5("older1"));
            RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
            ((EditText) register.findViewById(R.id.et_register_user_number)).setText("alice");
            ((EditText) register.findViewById(R.id.et_register_user_password)).setText("secret1");
            ((EditText) register.findViewById(R.id.et_register_user_repassword)).setText("secret1");
            register.register(null);
            // Registration finishes the screen once it succeeds, which the test waits for.
            TestSupport.waitFor(register::isFinishing);
            addTracks(1);
            openResults(1);
            row(0).findViewById(R.id.cb_show_result_tag_select).performClick();
            // With a local row selected, this button uploads after the confirmation.
            results.findViewById(R.id.iv_show_result_down_up).performClick();
            confirm();
            TestSupport.waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));

            results.switchRemoteLocal(null);
            // Loading the remote list shows a dialog; it is done when the dialog is gone and one
            // row plus header and footer are listed.
            TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && list.getAdapter().getCount() == 3);
            row(0).findViewById(R.id.cb_show_result_tag_select).performClick();
            // In remote mode the same button downloads the selected row.
            results.findViewById(R.id.iv_show_result_down_up).performClick();
            confirm();
            File kml = new File(MyContance.ROOT_PATH + MyContance.IMPORT_PATH, "1700000000001.kml");
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("已保存到:"));
            // The point 31.1, 121.1 is written back as longitude,latitude inside the coordinates
            // element.
            assertTrue(new String(Files.readAllBytes(kml.toPath()), "utf-8").contains("<coordinates>\n\t121.1,31.1 \n\t</coordinates>"));

            // In remote mode deletion removes the track on the server, and the list ends empty.
            results.deleteSelecedOne(null);
            confirm();
            waitForRows(0);
        } finally {
            server.stop(0);
        }
    }

    /**
     * With DOMAIN pointing at port 1 on localhost the request fails, so switching to remote
     * results must toast a timeout once and then wait for the user.
     */
    @Test
    public void failedRemoteListAsksOnceUntilTheUserActs() throws Exception {
        MyContance.DOMAIN = "http://localhost:1";
        // Login state is written straight into preferences, skipping the register screen.
        Tool.putBoolean(app, MyContance.IS_LOGIN, true);
        Tool.putString(app, MyContance.USER_NAME, "alice");
        Tool.putString(app, MyContance.PASSWORD, Tool.md5("secret1"));
        addTracks(1);
        openResults(1);
        results.switchRemoteLocal(null);
        TestSupport.waitFor(() -> "网络超时!,请重试!".equals(ShadowToast.getTextOfLatestToast()));
        // laid out again, the list sends nothing more until the user scrolls
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The last adapter item is the footer; it must show its idle label instead of loading
        // again.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("加载更多", ((TextView) footer).getText().toString());
        // A single toast shows the later layout did not send a second request.
        assertEquals(1, ShadowToast.shownToastCount());

        // a server that answers 404 fails the same way
        HttpServer server = TestSupport.startServer("1.0");
        try {
            MyContance.DOMAIN += "/gone";
            results.switchRemoteLocal(null);
            TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            // The test waits for the toast count to reach two with no dialog showing.
            results.switchRemoteLocal(null);
            TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2 && !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Preferences hold type 2 and a position; the screen must show them, accept type 1 from the
     * dialog and save name, position and type 1 to the marker table of latlng.db without adding a
     * track.
     */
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
        // The dialog's custom view wraps a group of choices whose first child selects type 1 and
        // closes the dialog.
        ViewGroup choices = (ViewGroup) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        choices.getChildAt(0).performClick();
        assertEquals("标注1", type.getText().toString());
        assertFalse(dialog.isShowing());

        ((EditText) activity.findViewById(R.id.et_make_marker_marker_name)).setText("山顶");
        activity.makeMarkerCommit(null);
        // The database is opened directly so the saved row is read as stored.
        try (Cursor cursor = SQLiteDatabase.openDatabase(app.getDatabasePath("latlng.db").getPath(), null, 0)
                .rawQuery("select name, lat, lng, type from marker", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("山顶|31.5|120.25|1", cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(3));
        }
        assertTrue(ResultDao.getInstance(app).getTen("0", "10").isEmpty());

        // Cancelling must start HomeActivity.
        activity.makeMarkerCancel(null);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
