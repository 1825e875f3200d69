/*
 * Each test runs against a local HTTP server from TestSupport, answering with version "1.0", and
 * stops it afterwards. Activities are built by Robolectric, their fields filled, and their button
 * methods called with a null view. Results are checked through the latest toast and the stored
 * preferences. Outcomes that depend on a network reply are awaited with TestSupport.waitFor rather
 * than asserted at once. Network failures come from stopping the server, pointing DOMAIN at a path
 * it does not serve, or pointing it at a socket that never replies.
 */
package com.brilenor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.brilenor.activities.HomeActivity;
import com.brilenor.activities.LoginActivity;
import com.brilenor.activities.RegisterActivity;
import com.brilenor.service.UpDateService;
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
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** Jobs 11 (log in), 12 (register) and 17 (update check), against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The same application whose preferences the activities write, so Tool reads their stored
     * values here.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // "1.0" is the version that the update test expects in the broadcast JSON.
        server = TestSupport.startServer("1.0");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Waits instead of asserting at once, because the toast appears only after the server replies.
     */
    private void toastSays(String text) throws Exception {
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Waits for the screen to finish, then checks that the next activity it started is
     * HomeActivity.
     */
    private void opensHome(Activity activity) throws Exception {
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds a fresh activity for each call and presses register as the button would.
     */
    private RegisterActivity register(String name, String password, String again) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.et_register_user_number, name);
        type(activity, R.id.et_register_user_password, password);
        type(activity, R.id.et_register_user_repassword, again);
        activity.register(null);
        return activity;
    }

    private LoginActivity login(String name, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.et_login_user_number, name);
        type(activity, R.id.et_login_user_password, password);
        activity.login(null);
        return activity;
    }

    @Test
    public void registerChecksInputThenRegistersOnce() throws Exception {
        // Input checks toast before any request is sent, so these cases can assert at once. They
        // cover an empty name, a 3-character name, passwords that differ, and a 5-character
        // password.
        register("", "secret1", "secret1");
        assertEquals("用户名或者密码为空", ShadowToast.getTextOfLatestToast());
        register("abc", "secret1", "secret1");
        assertEquals("用户名要求4-15位", ShadowToast.getTextOfLatestToast());
        register("alice", "secret1", "secret2");
        assertEquals("两次密码不相同", ShadowToast.getTextOfLatestToast());
        register("alice", "12345", "12345");
        assertEquals("密码要求6-15位", ShadowToast.getTextOfLatestToast());

        // A valid registration logs the user in and stores the name.
        RegisterActivity activity = register("alice", "secret1", "secret1");
        toastSays("注册成功");
        opensHome(activity);
        assertTrue(Tool.getBoolean(app, MyContance.IS_LOGIN, false));
        assertEquals("alice", Tool.getString(app, MyContance.USER_NAME, ""));

        // The same name a second time is refused by the server.
        register("alice", "secret1", "secret1");
        toastSays("该用户已经注册");

        // a server that takes the request and never answers
        try (ServerSocket silent = new ServerSocket(0)) {
            MyContance.DOMAIN = "http://localhost:" + silent.getLocalPort();
            register("carol", "secret1", "secret1");
            toastSays("网络出错");
        }
    }

    @Test
    public void loginWithRightAndWrongPassword() throws Exception {
        register("bobby", "secret1", "secret1");
        toastSays("注册成功");
        // Logs out after registering, so that a later successful login is observable.
        Tool.putBoolean(app, MyContance.IS_LOGIN, false);

        login("bobby", "wrong12");
        toastSays("用户名或密码错误");
        assertFalse(Tool.getBoolean(app, MyContance.IS_LOGIN, false));
        String domain = MyContance.DOMAIN;
        // Appending /gone makes the same login fail as a network error while the screen stays
        // open; DOMAIN is restored before the next login.
        MyContance.DOMAIN = domain + "/gone";
        LoginActivity notFound = login("bobby", "secret1");
        toastSays("网络出错");
        assertFalse(notFound.isFinishing());
        MyContance.DOMAIN = domain;

        LoginActivity activity = login("bobby", "secret1");
        toastSays("登陆成功");
        opensHome(activity);
        // Login stores the MD5 of the password, not the password itself.
        assertEquals(Tool.md5("secret1"), Tool.getString(app, MyContance.PASSWORD, ""));
        assertEquals("bobby", Tool.getString(app, MyContance.USER_NAME, ""));

        // With the server stopped, a correct login also reports a network error.
        server.stop(0);
        login("bobby", "secret1");
        toastSays("网络出错");
    }

    private String updateBroadcast() throws Exception {
        // Cleared first, so get(0) below is the broadcast from this run.
        shadowOf(app).clearBroadcastIntents();
        // create and startCommand drive the service as a start request would.
        Robolectric.buildService(UpDateService.class).create().startCommand(0, 1);
        Intent[] sent = new Intent[1];
        // The one-element array lets the lambda hand out the broadcast it found.
        TestSupport.waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty()
                && (sent[0] = shadowOf(app).getBroadcastIntents().get(0)) != null);
        assertEquals(MyContance.UPDATE_ACTION, sent[0].getAction());
        return sent[0].getStringExtra(MyContance.UPDATE);
    }

    @Test
    public void updateServiceBroadcastsTheServersValuesOrWrong() throws Exception {
        String update = updateBroadcast();
        // contains checks avoid depending on the order or presence of the other JSON fields.
        assertTrue(update.contains("\"version\":\"1.0\"") && update.contains("\"qq_qun\":\"12345\"") && update.contains("\"qq_call\":\"10086\""));
        // With no server, the service broadcasts "wrong", which HomeActivity's receiver ignores.
        server.stop(0);
        assertEquals("wrong", updateBroadcast());
    }
}
