package com.brilenor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilenor.activities.HomeActivity;
import com.brilenor.activities.StartActivity;
import com.brilenor.activities.WelcomeActivity;
import com.brilenor.tools.MyContance;
import com.brilenor.tools.Tool;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Jobs 1 (start) and 2 (welcome pages). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.FolderAssets.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshState();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the app as the launcher does and lets the splash fade in. */
    private StartActivity launch() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    private String started(android.app.Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0].getComponent() == null ? next[0].getAction() : next[0].getComponent().getClassName();
    }

    private AlertDialog dialogTitled(String title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    @Test
    public void refusedStorageShowsTheSettingsDialog() throws Exception {
        StartActivity activity = launch();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        dialogTitled("权限设置").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started(activity));
        assertTrue(activity.isFinishing());

        activity = launch();
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        dialogTitled("权限设置").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sameVersionCopiesTilesStoresContactsAndGoesHome() throws Exception {
        server = TestSupport.startServer("1.0");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Tool.putBoolean(app, MyContance.IS_FIRST, true);
        StartActivity activity = launch();
        assertEquals(HomeActivity.class.getName(), started(activity));
        assertEquals("12345", Tool.getString(app, MyContance.QQ_QUN, ""));
        assertEquals("10086", Tool.getString(app, MyContance.QQ_CALL, ""));
        File tile = new File(MyContance.ROOT_PATH + MyContance.SATELLITE_TILES_PATH + "/1/1/1.jpg");
        TestSupport.waitFor(() -> !Tool.getBoolean(app, MyContance.IMPORT_FIRST_TILES, true));
        assertTrue(tile.length() > 0);
        assertTrue(new File(MyContance.ROOT_PATH + MyContance.MAP_TILES_PATH + "/0/0/0.jpg").exists());
    }

    @Test
    public void otherVersionOffersTheDownloadWhichFailsItsSignatureCheck() throws Exception {
        server = TestSupport.startServer("2.0");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // tiles copied at an earlier start, so no copy outlives this test
        Tool.putBoolean(app, MyContance.IMPORT_FIRST_TILES, false);
        StartActivity activity = launch();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        dialogTitled("升级提示").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "下载失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "brilenor.apk").exists());
        // the first start shows the welcome pages
        assertEquals(WelcomeActivity.class.getName(), started(activity));
    }

    @Test
    public void serverDownGoesOn() throws Exception {
        MyContance.DOMAIN = "http://localhost:1";
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Tool.putBoolean(app, MyContance.IMPORT_FIRST_TILES, false);
        Tool.putBoolean(app, MyContance.IS_FIRST, true);
        assertEquals(HomeActivity.class.getName(), started(launch()));
    }

    @Test
    public void welcomePagesEndInTheStartButton() throws Exception {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.vp_welcome_display);
        LinearLayout dots = activity.findViewById(R.id.ll_welcome_container);
        View start = activity.findViewById(R.id.btn_welcome_start);
        assertEquals(3, dots.getChildCount());
        pager.setCurrentItem(1);
        assertEquals(R.drawable.pointer_select, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.pointer_normal, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, start.getVisibility());
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertEquals(HomeActivity.class.getName(), started(activity));
        assertTrue(Tool.getBoolean(app, MyContance.IS_FIRST, false));
    }
}
