package com.solsatia.report;

import android.os.Handler;

import com.solsatia.offerwall.AppPrefs;
import com.solsatia.offerwall.LogUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Requests to the offer server, each carrying the user's identity from AppPrefs. The server
 * answers JSON with a "code" (0 when taken) and, for progress reports, "points" and "total".
 */
public class RequestHelper {

    /** The offer server; a host app sets its own with YoManage.setServerUrl. */
    public static String serverUrl = "http://127.0.0.1:8808";

    /** The wall page for the user that the SDK was started with. */
    public static String wallUrl() {
        return url("/wall");
    }

    /** Sends from a thread of its own, as the callers run on the main thread. */
    public static void reportAdStatus(final int adId, final int status) {
        new Thread() {
            @Override
            public void run() {
                try {
                    get(url("/ad/status") + "&adId=" + adId + "&status=" + status);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Returns the server's code. When taken and a handler is given, sends it message 4 with the
     * points in arg1 and the total in arg2. A report that can't be sent is kept for
     * resendPendingReport, and -1 returned.
     */
    public static int reportAdProgress(Handler handler, int adId, int step, int status) {
        try {
            JSONObject result = get(url("/ad/progress") + "&adId=" + adId + "&step=" + step + "&status=" + status);
            int code = result.getInt("code");
            if (code == 0 && handler != null) {
                handler.sendMessage(handler.obtainMessage(4, result.getInt("points"), result.getInt("total")));
            }
            return code;
        } catch (Exception e) {
            LogUtil.debug("RequestHelper", "上报任务进度失败 adId=" + adId + " " + e);
            AppPrefs.setReportTaskStep("{\"adId\":" + adId + ",\"step\":" + step + ",\"status\":" + status + "}");
            return -1;
        }
    }

    /** Sends the kept progress report, if any, and clears it once the server took it. */
    public static void resendPendingReport() {
        String pending = AppPrefs.getReportTaskStep();
        if (pending.equals("")) {
            return;
        }
        try {
            JSONObject report = new JSONObject(pending);
            if (reportAdProgress(null, report.getInt("adId"), report.getInt("step"), report.getInt("status")) == 0) {
                AppPrefs.clearReportTaskStep();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reports an app that is installed, and marks it reported once the server took it. */
    public static void reportAppInstalled(String packageName, String version) {
        try {
            if (get(url("/app/installed") + "&package=" + encode(packageName) + "&version=" + encode(version)).getInt("code") == 0) {
                AppPrefs.markReportedApp(packageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String url(String path) {
        return serverUrl + path + "?appKey=" + encode(AppPrefs.getAppKey()) + "&userId=" + encode(AppPrefs.getUserId());
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    private static JSONObject get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(6000);
        conn.setReadTimeout(8000);
        try {
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
            }
            return new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        } finally {
            conn.disconnect();
        }
    }
}
