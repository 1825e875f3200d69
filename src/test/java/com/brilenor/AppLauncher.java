/*
 * Each screen is built from the intent that the previous one started, shown, given three seconds
 * of main-looper time, and then asked for its next intent. The loop ends at HomeActivity, whose
 * next intent is not looked for. Any services started along the way are printed afterwards.
 */
package com.brilenor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brilenor.activities.StartActivity;
import com.brilenor.activities.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Starts the app in its host, as the launcher does: Robolectric opens StartActivity with the
 * permissions granted and the server replacement running, follows each screen the app opens until
 * HomeActivity, and prints them. Run by the README's command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.FolderAssets.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server reports the app's own installed versionName as its version.
        TestSupport.startServer(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        // Granted up front, so the screens that check these permissions see them as granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartActivity.class);
        while (intent != null) {
            // setup runs the activity through create, start and resume, with the intent that
            // started it.
            Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
            // Runs main-looper tasks posted up to three seconds ahead, such as a timed move to the
            // next screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            if (screen instanceof WelcomeActivity) {
                // WelcomeActivity moves on only when its start button is clicked.
                screen.findViewById(R.id.btn_welcome_start).performClick();
            }
            Intent[] next = new Intent[1];
            // HomeActivity is the last screen: next[0] stays null and the loop ends.
            if (!screen.getClass().getSimpleName().equals("HomeActivity")) {
                TestSupport.waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
            }
            intent = next[0];
        }
        // Takes each started service from the shadow's queue until it is empty.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("service started: " + service.getComponent().getShortClassName());
        }
    }
}
