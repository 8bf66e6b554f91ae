/*
 * Stateless helpers over Android system services that the SDK calls for network state, installed
 * and archived packages, launching or installing apps, foreground time and dp conversion. Each
 * method takes a Context and queries PackageManager, ConnectivityManager, UsageStatsManager or
 * ActivityManager afresh on every call.
 */
package com.solsatia.offerwall;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.util.List;

public class DeviceUtil {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, and a network that isn't connected counts as offline too.
        return info != null && info.isConnected();
    }

    /**
     * The versionName of the APK file at the path, or null when it can't be read.
     */
    public static String getArchiveVersion(Context context, String path) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        // getPackageArchiveInfo gives null for a file it can't parse as an APK, such as the
        // plain-text bytes one download test serves.
        return info == null ? null : info.versionName;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Only whether the lookup succeeds matters; flags 0 asks for no extra data, and
            // NameNotFoundException marks an absent package.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // getLaunchIntentForPackage gives null for a package with no launcher activity, and then
        // nothing is started.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static String getVersionNameOrDefault(Context context, String packageName) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            // Returns "" both for a null versionName and for a missing package, so callers never
            // get null.
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The package's time in the foreground over the last day, in ms, from the usage stats.
     */
    @SuppressLint("NewApi")
    public static long getAppUseTime(Context context, String packageName) {
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // The window is the last 86,400,000 ms; the trailing 1000L makes the last multiplication
        // long.
        List<UsageStats> usageStats = manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 24 * 3600 * 1000L, now);
        long time = 0;
        if (usageStats != null) {
            // Several daily buckets can fall in the window for one package, so their times are
            // summed, e.g. 40 min plus 20 min gives 3,600,000 ms.
            for (UsageStats stats : usageStats) {
                if (stats.getPackageName().equals(packageName)) {
                    time += stats.getTotalTimeInForeground();
                }
            }
        }
        return time;
    }

    /**
     * Before Lollipop: whether the package's task is the top one.
     */
    public static boolean isAppForeground(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        // A null or empty task list counts as not in the foreground.
        return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity.getPackageName().equals(packageName);
    }

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5f before the int cast rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 =
        // 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // Callers get null for a package that isn't installed.
            return null;
        }
    }

    public static String getAppName(Context context) {
        // Reads the label of the app this code runs in.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
