/*
 * Base for the Robolectric tests. Before each test it resets the SDK's static state as a fresh
 * process would, and starts an OfferServer on a free port with one offer, Notes (adId 1). It
 * points the SDK there and runs YoManage.init for app "key", user "user", in that order, and keeps
 * whatever points reach the listener. The helpers open the wall, reach its bridge, pump the main
 * looper until a condition holds, filter the server's request log, read posted notifications and
 * register fake installed apps.
 */
package com.solsatia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.solsatia.download.DownloadTask;
import com.solsatia.offerwall.JavascriptBridge;
import com.solsatia.stub.OfferServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in and the SDK as a host app does, user "user" of app "key". */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected OfferServer server;
    protected OfferServer.Offer notes;
    protected Application app;
    /**
     * The last points and total given to the listener, as {points, total}; null until a callback
     * arrives.
     */
    protected int[] points;

    @Before
    public void startSdk() throws Exception {
        // the SDK's statics outlive a test: start each as a fresh process would
        staticField("com.solsatia.download.DownloadDbHelper", "instance").set(null, null);
        // Reset before the YoManage.init below, so init sets these up again for this test's
        // Application.
        staticField("com.solsatia.offerwall.PrefsHelper", "appContext").set(null, null);
        ((Map<?, ?>) staticField("com.solsatia.download.DownloadManager", "runningTasks").get(null)).clear();
        ((Map<?, ?>) staticField("com.solsatia.download.DownloadManager", "suppressedKeys").get(null)).clear();
        ((Map<?, ?>) staticField("com.solsatia.offerwall.TaskManager", "runningTasks").get(null)).clear();
        // Port 0 lets the OS pick a free port; server.base() then gives the real address.
        server = OfferServer.start(0);
        notes = new OfferServer.Offer(1, "Notes", "com.example.notes", "1.2", 30, 1);
        server.add(notes);
        app = RuntimeEnvironment.getApplication();
        // Set before init, as setServerUrl's own comment asks.
        YoManage.setServerUrl(server.base());
        YoManage.init(app, "key", "user");
        // PointListener has a single method, so a lambda serves; it overwrites points on each
        // call.
        YoManage.setPointListener((p, total) -> points = new int[] {p, total});
    }

    @After
    public void stopServer() {
        // Stops the server so its port and threads don't outlive the test.
        server.stop();
    }

    protected static Field staticField(String className, String name) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        // setAccessible lets the reflection read and write the field whatever its declared access.
        field.setAccessible(true);
        return field;
    }

    protected YoA openWall() {
        YoManage.showOfferWall(app);
        // Replays the intent that showOfferWall recorded, so the wall is built exactly as the SDK
        // asked for it.
        return Robolectric.buildActivity(YoA.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    protected static WebView webView(YoA wall) {
        return (WebView) shadowOf(wall).getContentView();
    }

    protected static JavascriptBridge bridge(YoA wall) {
        // The name must match the one YoA passes to addJavascriptInterface, or this gives null.
        return (JavascriptBridge) shadowOf(webView(wall)).getJavascriptInterface("offerwall");
    }

    protected String payload(OfferServer.Offer offer) throws Exception {
        // "key/user" pairs the app key and user id set in startSdk with the offer, giving the
        // payload that the wall page passes to startTask.
        return server.payload("key/user", offer);
    }

    /** Runs the main looper until the condition holds, failing after 20 s. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 50 ms, about 20 s. Each round idles the main looper, so handler
        // messages and toasts posted from background threads run.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle and check, so a condition that turned true on the final round passes and a
        // false one fails the test.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** Requests that the stand-in took whose line starts so. */
    protected List<String> requests(String start) {
        // Holds the log's monitor while filtering, so appends that lock on the same list can't
        // interleave with the stream.
        synchronized (server.log) {
            return server.log.stream().filter(line -> line.startsWith(start)).collect(Collectors.toList());
        }
    }

    protected static File apkFile(OfferServer.Offer offer) {
        // Plain concatenation, so the download directory string has to end with a separator.
        return new File(DownloadTask.getDownloadDir() + offer.pkg + ".apk");
    }

    protected List<String> notificationTexts() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // String.valueOf turns a notification without EXTRA_TEXT into "null" rather than throwing.
        return shadowOf(nm).getAllNotifications().stream()
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))).collect(Collectors.toList());
    }

    /** Installs a user app that has a launcher activity. */
    protected void install(String pkg, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Giving the package an ApplicationInfo makes getPackageInfo succeed, so
        // isPackageInstalled and the version lookups see it.
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        // Registers a launcher activity so getLaunchIntentForPackage in DeviceUtil.launchApp
        // returns an intent for the package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
    }
}
