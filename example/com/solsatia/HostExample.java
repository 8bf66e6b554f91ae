/*
 * Runs the SDK as a host app would, under Robolectric. It starts an OfferServer on 8808, which is
 * RequestHelper's default serverUrl, so no setServerUrl call is needed. It adds one offer and
 * calls openOffers. It then builds the wall from the intent that call started, and prints the page
 * it loaded and the bridge it registered.
 */
package com.solsatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.webkit.WebView;

import com.solsatia.stub.OfferServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, run under Robolectric as its host: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** The host app's part. */
    static void openOffers(Context context) {
        // Must come first, because it stores the key and user id that RequestHelper.url appends to
        // the wall URL.
        YoManage.init(context, "demo-key", "user-1");
        YoManage.setPointListener(new PointListener() {
            @Override
            public void givePointResult(int points, int total) {
                System.out.println("got " + points + " points, " + total + " in all");
            }
        });
        // Adds FLAG_ACTIVITY_NEW_TASK, because the context here is the Application, not an
        // Activity.
        YoManage.showOfferWall(context);
    }

    @Test
    public void run() throws Exception {
        OfferServer server = OfferServer.start(8808); // the stand-in from stubs/, at the SDK's default address
        server.add(new OfferServer.Offer(1, "Notes", "com.example.notes", "1.2", 30, 60));
        Application host = RuntimeEnvironment.getApplication();

        openOffers(host);

        // Robolectric only records the started intent; replaying it through
        // buildActivity(...).setup() is what runs YoA.onCreate and loads the page.
        YoA wall = Robolectric.buildActivity(YoA.class, shadowOf(host).getNextStartedActivity()).setup().get();
        WebView page = (WebView) shadowOf(wall).getContentView();
        System.out.println("wall page loaded: " + shadowOf(page).getLastLoadedUrl());
        System.out.println("bridge registered as \"offerwall\": " + shadowOf(page).getJavascriptInterface("offerwall"));
        // Frees port 8808 for the next run.
        server.stop();
    }
}
