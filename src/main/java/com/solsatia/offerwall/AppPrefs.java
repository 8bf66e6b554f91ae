/*
 * Stores the SDK's persistent state in four SharedPreferences tables through the PrefsHelper
 * statics: device and user identity in one, per-ad task JSON keyed by the ad id, a pending report
 * step, and flags for package names already reported. JavascriptBridge.startTask writes task JSON
 * here before acting on an ad. PackageUtil.listLocalApps produces the list shape that
 * markReportedApps reads. PrefsHelper.init must run before any accessor, because every read and
 * write goes through its context.
 */
package com.solsatia.offerwall;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPrefs extends PrefsHelper {
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private static String baseInfoTable = "w_base_info";
    private static String reportInfoTable = "w_report_info";
    private static String taskInfoTable = "w_task_info";
    private static String reportAppsTable = "w_report_apps";

    /**
     * Returns 0 when no uid has been stored yet.
     */
    public static int getUid() {
        return getIntPref("uid", baseInfoTable, 0);
    }

    public static void setUid(int uid) {
        putIntPref("uid", baseInfoTable, uid);
    }

    public static String getUserId() {
        return getStringPref("userId", baseInfoTable, "");
    }

    public static void setUserId(String userId) {
        putStringPref("userId", baseInfoTable, userId);
    }

    public static String getAppKey() {
        return getStringPref("appKey", baseInfoTable, "");
    }

    public static void setAppKey(String appKey) {
        putStringPref("appKey", baseInfoTable, appKey);
    }

    public static String getUuid() {
        return getStringPref("uuid", baseInfoTable, "");
    }

    public static void setUuid(String uuid) {
        putStringPref("uuid", baseInfoTable, uuid);
    }

    public static String getChannel() {
        return getStringPref("channel", baseInfoTable, "");
    }

    public static void setChannel(String channel) {
        putStringPref("channel", baseInfoTable, channel);
    }

    public static String getImsi() {
        return getStringPref("imsi", baseInfoTable, "");
    }

    public static void setImsi(String imsi) {
        putStringPref("imsi", baseInfoTable, imsi);
    }

    public static String getImei() {
        return getStringPref("imei", baseInfoTable, "");
    }

    public static void setImei(String imei) {
        putStringPref("imei", baseInfoTable, imei);
    }

    /**
     * The key is the ad id as a decimal string, so ad 42 is stored under "42". A missing or empty
     * entry returns null, and so does text that is not valid JSON once its stack trace is printed.
     * Callers therefore get null for both "no task" and "corrupt task".
     */
    public static JSONObject getTaskInfo(int adId) {
        String jsonStr = getStringPref(adId + "", taskInfoTable, "");
        if (jsonStr.equals("")) {
            return null;
        } else {
            try {
                return new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static void markReportedApp(String packageName) {
        putStringPref(packageName, reportAppsTable, "1");
    }

    /**
     * Each element must be a String[] whose index 0 is the package name, which is the {package,
     * version} pair that PackageUtil.listLocalApps builds. Any other element type throws
     * ClassCastException partway through, and the entries already written stay marked.
     */
    public static void markReportedApps(List apps) {
        for (int i = 0; i < apps.size(); i++) {
            putStringPref(((String[]) apps.get(i))[0], reportAppsTable, "1");
        }
    }

    /**
     * An absent key falls back to "0" and reads as not reported. Any stored value other than "0"
     * counts as reported, not only the "1" written by the mark methods.
     */
    public static boolean isAppReported(String packageName) {
        String value = getStringPref(packageName, reportAppsTable, "0");
        return !value.equals("0");
    }

    /**
     * Overwrites any JSON already stored for this ad. It uses the same decimal-string key that
     * getTaskInfo and removeTaskInfo use.
     */
    public static void setTaskInfo(int adId, String jsonStr) {
        putStringPref(adId + "", taskInfoTable, jsonStr);
    }

    public static void removeTaskInfo(int adId) {
        removePref(adId + "", taskInfoTable);
    }

    /**
     * Uses the key spelled "reportTaskSetp", and the setter and clear method use the same
     * spelling. Changing it in one place would orphan values already stored.
     */
    public static String getReportTaskStep() {
        return getStringPref("reportTaskSetp", reportInfoTable, "");
    }

    public static void setReportTaskStep(String jsonStr) {
        putStringPref("reportTaskSetp", reportInfoTable, jsonStr);
    }

    public static void clearReportTaskStep() {
        removePref("reportTaskSetp", reportInfoTable);
    }

}
