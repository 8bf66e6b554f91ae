/*
 * Exercises three helpers under Robolectric: PackageUtil's list of local apps and its usage-access
 * check, Md5Util's hex digests, and what AppPrefs still returns after PrefsHelper is set up again.
 * The package test installs a user app and a system-flagged app through the shadow package
 * manager. It then adds shadow usage stats and app-op modes to see how the list and the access
 * answer change.
 */
package com.solsatia.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.solsatia.Harness;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

public class PartsTest extends Harness {

    @Test
    public void packageUtilListsUserAppsAndTellsUsageAccess() {
        install(notes.pkg, "1.2");
        PackageInfo system = new PackageInfo();
        system.packageName = "com.android.phone";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.packageName = system.packageName;
        // FLAG_SYSTEM is the only thing that sets this app apart from notes, so its absence from
        // the lists below comes from that flag.
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(system);

        // Each entry is a pair of package name and version, joined with a space here so that
        // contains can match "com.example.notes 1.2".
        List<String> all = ((List<String[]>) PackageUtil.listLocalApps(app, false)).stream()
                .map(pair -> pair[0] + " " + pair[1]).collect(Collectors.toList());
        assertTrue(all.contains("com.example.notes 1.2"));
        // Searching the whole list's text shows the system package appears in no entry at all, not
        // merely that no entry equals it.
        assertFalse(all.toString().contains(system.packageName));

        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // Both apps get 5000 ms of foreground time in the last minute, so the system app at 48 is
        // dropped for its flag and not for lack of use.
        for (String pkg : new String[] {notes.pkg, system.packageName}) {
            shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_YEARLY, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                    .setFirstTimeStamp(now - 60000).setLastTimeStamp(now).setTotalTimeInForeground(5000).build());
        }
        List<String[]> used = PackageUtil.listLocalApps(app, true);
        assertEquals(1, used.size());
        assertEquals(Arrays.asList(notes.pkg, "1.2"), Arrays.asList(used.get(0)));

        // The shadow's default mode for this app already counts as having usage access.
        assertTrue(PackageUtil.hasUsageAccess(app));
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Setting OPSTR_GET_USAGE_STATS to MODE_IGNORED for this app's uid and package turns the
        // answer false.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        assertFalse(PackageUtil.hasUsageAccess(app));
    }

    @Test
    public void md5OfTextAndBytes() {
        // Standard MD5 test vectors, written as 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5Text("abc"));
        // The same call again must give the same digest, so no digest state may carry over between
        // calls.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5Text("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Util.md5Bytes(new byte[0]));
    }

    @Test
    public void appPrefsKeepIdentityAndTaskInfoAcrossRuns() throws Exception {
        // The second entry is not JSON, and getTaskInfo gives null for it at 77 instead of
        // throwing.
        AppPrefs.setTaskInfo(5, "{\"ad_id\":5}");
        AppPrefs.setTaskInfo(6, "not json");
        AppPrefs.markReportedApps(Arrays.asList(new String[][] {{"com.example.a", "1.0"}}));
        // Clearing the static appContext by reflection lets PrefsHelper.init run as on a fresh
        // start, so every read below follows a new init.
        staticField("com.solsatia.offerwall.PrefsHelper", "appContext").set(null, null);
        PrefsHelper.init(app);

        assertEquals("key", AppPrefs.getAppKey());
        assertEquals("user", AppPrefs.getUserId());
        assertEquals(5, AppPrefs.getTaskInfo(5).getInt("ad_id"));
        assertNull(AppPrefs.getTaskInfo(6));
        assertTrue(AppPrefs.isAppReported("com.example.a"));
        assertFalse(AppPrefs.isAppReported("com.example.b"));
        // After removeTaskInfo, ad 5 reads back as null.
        AppPrefs.removeTaskInfo(5);
        assertNull(AppPrefs.getTaskInfo(5));
    }
}
