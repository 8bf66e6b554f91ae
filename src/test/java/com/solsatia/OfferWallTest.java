package com.solsatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solsatia.offerwall.AppPrefs;
import com.solsatia.offerwall.JavascriptBridge;

import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

public class OfferWallTest extends Harness {

    @Test
    public void startKeepsIdentityAndWallShowsServerPageWithBridge() throws Exception {
        assertEquals("key", AppPrefs.getAppKey());
        assertEquals("user", AppPrefs.getUserId());
        YoA wall = openWall();
        String page = shadowOf(webView(wall)).getLastLoadedUrl();
        assertEquals(server.base() + "/wall?appKey=key&userId=user", page);
        // the page calls the bridge under the name that the wall registered it
        String html = new Scanner(new URL(page).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html.contains("offerwall.startTask('" + payload(notes) + "')"));
        JavascriptBridge bridge = bridge(wall);

        assertEquals(0, bridge.isExistApp(notes.pkg));
        install(notes.pkg, "1.2");
        assertEquals(1, bridge.isExistApp(notes.pkg));

        wall.handler.sendEmptyMessage(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView(wall)).getReloadInvocations());
        assertFalse(wall.isFinishing());
        bridge.goBack();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wall.isFinishing());
    }
}
