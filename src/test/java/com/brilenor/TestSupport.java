package com.brilenor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.brilenor.dao.ResultDao;
import com.brilenor.tools.MyContance;
import com.brilenor.tools.Tool;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import mapserver.MapServer;

/** What the tests share: waiting on the app's threads, a fresh state, the server replacement. */
public class TestSupport {

    /**
     * Runs the main looper until the condition holds, while the app's threads work. The budget is
     * one that a busy machine meets; it costs time only when a test fails.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("condition not reached");
    }

    /** Clicks a toolbar's navigation arrow. */
    public static void clickArrow(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    /** Empties the app's folders and forgets the database of an earlier test. */
    public static void freshState() throws Exception {
        deleteAll(new File(MyContance.ROOT_PATH));
        Tool.iniPath();
        Field dao = ResultDao.class.getDeclaredField("instance");
        dao.setAccessible(true);
        dao.set(null, null);
        RecordingWebView.urls.clear();
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    /** Starts the server replacement on a free port, with its version, and points DOMAIN at it. */
    public static HttpServer startServer(String version) throws Exception {
        File data = Files.createTempDirectory("server").toFile();
        File apk = new File(data, "app.apk");
        Files.write(apk.toPath(), "not an apk".getBytes());
        HttpServer server = new MapServer(data.toPath(), version, apk, "12345", "10086").start(0);
        MyContance.DOMAIN = "http://localhost:" + server.getAddress().getPort();
        return server;
    }

    /** Keeps every URL the WebView is given, so the javascript: calls can be checked. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public static final List<String> urls = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    /**
     * Android allows the GpsStatus calls for apps that target API 30 or lower, as this one does;
     * Robolectric at sdk 35 throws for every app. This keeps the platform's behaviour, with the
     * satellites a test gives.
     */
    @Implements(LocationManager.class)
    public static class GpsLocationManager extends ShadowLocationManager {
        public static final List<GpsStatus.Listener> gpsListeners = new CopyOnWriteArrayList<>();
        public static GnssStatus gnssStatus;

        @Implementation
        protected GpsStatus getGpsStatus(GpsStatus status) {
            return GpsStatus.create(gnssStatus, 0);
        }

        @Implementation
        @Override
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            gpsListeners.add(listener);
            return true;
        }
    }

    /**
     * Android's AssetManager.list names the entries of the folder itself; Robolectric's names
     * every file below it by its path. This keeps the platform's behaviour.
     */
    @Implements(value = AssetManager.class, minSdk = 34)
    public static class FolderAssets extends ShadowArscAssetManager14 {
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            Set<String> names = new LinkedHashSet<>();
            for (String entry : ShadowArscAssetManager14.nativeList(ptr, path)) {
                names.add(entry.split("/")[0]);
            }
            return names.toArray(new String[0]);
        }
    }
}
