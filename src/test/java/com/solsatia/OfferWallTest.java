/*
 * Tests the wall and its bridge. One test checks that init stored the identity, that the wall
 * loaded the server's page for that user, and that the page calls offerwall.startTask with the
 * offer payload. It then drives isExistApp, a reload through message 3 and goBack through to
 * finish. The other denies usage access and expects the tip dialog, not a server request, on
 * startTask; its button must open the usage-access settings and dismiss the dialog.
 */
package com.solsatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.solsatia.offerwall.AppPrefs;
import com.solsatia.offerwall.JavascriptBridge;
import com.solsatia.ui.UsageTipDialog;

import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class OfferWallTest extends Harness {

    @Test
    public void startKeepsIdentityAndWallShowsServerPageWithBridge() throws Exception {
        assertEquals("key", AppPrefs.getAppKey());
        assertEquals("user", AppPrefs.getUserId());
        YoA wall = openWall();
        String page = shadowOf(webView(wall)).getLastLoadedUrl();
        // RequestHelper.url appends URL-encoded appKey and userId; "key" and "user" come out
        // unchanged.
        assertEquals(server.base() + "/wall?appKey=key&userId=user", page);
        // the page calls the bridge under the name that the wall registered it
        String html = new Scanner(new URL(page).openStream(), "UTF-8").useDelimiter("\\A").next();
        // The server's HTML embeds each offer's payload in a call on the registered name, so the
        // page and YoA must agree on "offerwall".
        assertTrue(html.contains("offerwall.startTask('" + payload(notes) + "')"));
        JavascriptBridge bridge = bridge(wall);

        // isExistApp answers with an int, 0 before the fake install and 1 after.
        assertEquals(0, bridge.isExistApp(notes.pkg));
        install(notes.pkg, "1.2");
        assertEquals(1, bridge.isExistApp(notes.pkg));

        // Message 3 is the one TaskReceivedThread sends; the idle runs it, because the Handler
        // dispatches on the main looper.
        wall.handler.sendEmptyMessage(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView(wall)).getReloadInvocations());
        assertFalse(wall.isFinishing());
        // goBack has to go through the handler, so the wall is only finishing after the looper is
        // idled.
        bridge.goBack();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wall.isFinishing());
    }

    @Test
    public void usageAccessNotGrantedShowsTipWhoseButtonOpensSettings() throws Exception {
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "UsageAccessSettings";
        // Gives the usage-access settings intent an activity to resolve to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), settings);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_IGNORED for GET_USAGE_STATS makes this app's own uid and package look as if usage
        // access was never granted.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(),
                AppOpsManager.MODE_IGNORED);

        bridge(openWall()).startTask(payload(notes));
        shadowOf(Looper.getMainLooper()).idle();
        UsageTipDialog tip = (UsageTipDialog) ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        // No /ad/ request at all: the task must not start until access is granted.
        assertTrue(requests("/ad/").isEmpty());
        Button confirm = button(tip.getWindow().getDecorView());
        assertEquals("现在去设置", confirm.getText().toString());
        confirm.performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(tip.isShowing());
    }

    private static Button button(View view) {
        // Depth-first, children before the view itself; the first Button found is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        // A leaf that isn't a Button yields null, so the search moves on to its siblings.
        return view instanceof Button ? (Button) view : null;
    }
}
