/*
 * Lists installed non-system apps as {packageName, version} String[] pairs, and checks
 * usage-access permission. The pairs feed AppPrefs.markReportedApps. With onlyForeground set, the
 * list comes from usage statistics, so it covers only apps with recorded usage. Otherwise it
 * covers every installed package that lacks the system flag. hasUsageAccess is also consulted by
 * JavascriptBridge before a task starts.
 */
package com.solsatia.offerwall;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackageUtil {
    @SuppressLint("NewApi")
    public static List listLocalApps(Context context, boolean onlyForeground) {
        List result = new ArrayList();
        if (onlyForeground) {
            UsageStatsManager usageStatsManager = getUsageStatsManager(context);
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -3);
            long fromTime = calendar.getTimeInMillis();
            Map systemApps = getSystemApps(context);
            Map<String, Integer> localExistApps = new HashMap<String, Integer>();
            List<UsageStats> usageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY, fromTime, System.currentTimeMillis());
            for (UsageStats stats : usageStats) {
                String pkgName = stats.getPackageName();
                if (systemApps.containsKey(pkgName)) continue;
                if (!localExistApps.containsKey(pkgName)) {
                    localExistApps.put(pkgName, 0);
                    LogUtil.info("LocalAppInfo", "getLocalExistApp " + stats.getPackageName() + "#useTime=" + stats.getTotalTimeInForeground() / 1000
                            + "#FirstTimeStamp=" + new Date(stats.getFirstTimeStamp()).toLocaleString() + "#LastTimeStamp=" + new Date(stats.getLastTimeStamp()).toLocaleString()
                            + "#getLastTimeUsed=" + new Date(stats.getLastTimeUsed()).toLocaleString());
                    result.add(new String[] { pkgName, DeviceUtil.getVersionNameOrDefault(context, pkgName) });
                }
            }
        } else {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packs = pm.getInstalledPackages(0);
            for (int i = 0; i < packs.size(); i++) {
                PackageInfo packageInfo = packs.get(i);
                // A package counts as non-system when its FLAG_SYSTEM bit is clear. getSystemApps
                // applies the opposite test, so the two lists never share a package.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                    result.add(new String[] { packageInfo.packageName, packageInfo.versionName });
                }
            }
        }
        return result;
    }

    /**
     * Maps each system package name to its versionName. listLocalApps only calls containsKey on
     * the result.
     */
    public static Map getSystemApps(Context context) {
        Map systemApps = new HashMap();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo packageInfo = packs.get(i);
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                systemApps.put(packageInfo.packageName, packageInfo.versionName);
            }
        }
        return systemApps;
    }

    @SuppressLint("NewApi")
    public static boolean hasUsageAccess(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            return (mode == AppOpsManager.MODE_ALLOWED);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static UsageStatsManager getUsageStatsManager(Context context) {
        return (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    }
}
