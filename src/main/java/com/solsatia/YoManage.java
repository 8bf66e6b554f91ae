package com.solsatia;

import android.content.Context;
import android.content.Intent;

import com.solsatia.download.DownloadManager;
import com.solsatia.offerwall.AppPrefs;
import com.solsatia.offerwall.PrefsHelper;
import com.solsatia.report.RequestHelper;

/**
 * The host app's entry: starts the SDK, keeps its point listener and opens the offer wall.
 */
public class YoManage {
    private static PointListener pointListener;

    /**
     * Keeps the user's identity, then resumes the downloads that a previous run left unfinished.
     */
    public static void init(Context context, String appKey, String userId) {
        Context appContext = context.getApplicationContext();
        PrefsHelper.init(appContext);
        AppPrefs.setAppKey(appKey);
        AppPrefs.setUserId(userId);
        new DownloadManager(appContext).restoreTasks();
    }

    /**
     * Points the SDK at another offer server, e.g. "https://offers.example.com". Call before init.
     */
    public static void setServerUrl(String serverUrl) {
        RequestHelper.serverUrl = serverUrl;
    }

    public static void setPointListener(PointListener listener) {
        pointListener = listener;
    }

    public static PointListener getPointListener() {
        return pointListener;
    }

    public static void showOfferWall(Context context) {
        Intent intent = new Intent(context, YoA.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
