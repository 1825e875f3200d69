/*
 * Checks that each control on the settings screen writes its preference at once, that the contact
 * entries open the dialer and a join link built from the stored values, and that logging out needs
 * confirmation; a second test checks that the help screen's toolbar arrow closes it.
 */
package com.brilenor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilenor.activities.HelpActivity;
import com.brilenor.activities.LoginActivity;
import com.brilenor.activities.SettingCenter;
import com.brilenor.tools.MyContance;
import com.brilenor.tools.Tool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 13 (settings) and 16 (help). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Login state and both contact values are stored before the screen opens, so it starts logged
     * in as alice with the links built from 10086 and 12345.
     */
    @Test
    public void settingCenterStoresEachControl() {
        Tool.putBoolean(app, MyContance.IS_LOGIN, true);
        Tool.putString(app, MyContance.USER_NAME, "alice");
        Tool.putString(app, MyContance.QQ_CALL, "10086");
        Tool.putString(app, MyContance.QQ_QUN, "12345");
        SettingCenter activity = Robolectric.buildActivity(SettingCenter.class).setup().get();
        TextView level = activity.findViewById(R.id.tv_setting_center_show_level);
        TextView status = activity.findViewById(R.id.tv_setting_center_login_status);
        // No level is stored, so 4 is shown; the logged-in name replaces the login label.
        assertEquals("4", level.getText().toString());
        assertEquals("alice", status.getText().toString());

        ((RadioButton) activity.findViewById(R.id.rb_setting_center_dot_type)).setChecked(true);
        assertEquals(MyContance.DRAW_TYPE_DOTS, Tool.getString(app, MyContance.DRAW_TYPE, ""));
        activity.findViewById(R.id.rl_setting_center_check_update).performClick();
        assertFalse(((CheckBox) activity.findViewById(R.id.cb_setting_center_check_update)).isChecked());
        assertFalse(Tool.getBoolean(app, MyContance.CHECK_UPDATE, true));
        ((SeekBar) activity.findViewById(R.id.sb_default_level)).setProgress(12);
        // Progress 12 is stored and shown as 12 with no offset.
        assertEquals("12", Tool.getString(app, MyContance.DEFAULT_LEVEL, ""));
        assertEquals("12", level.getText().toString());
        SeekBar quality = activity.findViewById(R.id.sb_tiles_level);
        quality.setProgress(5);
        // Setting 5 leaves both the bar and the stored quality at 20.
        assertEquals(20, quality.getProgress());
        assertEquals("20", Tool.getString(app, MyContance.MAP_TILES_LEVEL, ""));

        activity.joinQQGroup(null);
        // %26k%3D12345 is the URL-encoded &k=12345, so the stored group number travels as the k
        // parameter inside an encoded link.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("%26k%3D12345"));
        activity.callPhone(null);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // ACTION_DIAL opens the dialer with the stored number filled in rather than calling it.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        activity.findViewById(R.id.rl_setting_center_help).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // 退出登陆要确认
        status.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle lets the logout's posted work run; the label then returns to the login text and a
        // second click opens LoginActivity.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Tool.getBoolean(app, MyContance.IS_LOGIN, true));
        assertEquals("登陆 / 注册", status.getText().toString());
        status.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpArrowCloses() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        TestSupport.clickArrow(activity.findViewById(R.id.tb_help));
        assertTrue(activity.isFinishing());
    }
}
