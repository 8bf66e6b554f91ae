/*
 * Posts and cancels status-bar notifications for ad downloads and installs. Each notification is
 * keyed by an id derived from the app's package name and the ad id, so showing again for the same
 * ad replaces the earlier notification and cancelNotification removes it. The download and
 * install-progress variants attach an empty activity intent. The install-ready variant attaches a
 * service intent for YoS that carries the file path, command 1 and the ad id.
 */
package com.solsatia.offerwall;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.solsatia.YoS;
import com.solsatia.download.DownloadTask;

import java.util.HashMap;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

public class NotificationHelper {
    public static Map notifications = new HashMap<String, Notification>();

    // show notification
    @SuppressLint("NewApi")
    public static void showNotification(Context context, int adId, int id, String ticker, String title, String message, PendingIntent pendingIntent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= 16) {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setTicker(ticker);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setSmallIcon(id);
            notification = builder.build();
            // 最高优先级
            notification.priority = Notification.PRIORITY_MAX;
        } else {
            notification = new Notification(id, ticker, System.currentTimeMillis());
            notification.setLatestEventInfo(context, title, message, pendingIntent);
        }
        notification.contentIntent = pendingIntent;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        nm.notify(notificationId(context, adId), notification);
    }

    // show notification for downloading
    public static void showDownloadProgress(Context context, DownloadTask task) {
        String ticker = "应用下载";
        String title = task.getName();
        String message = "应用下载中...";
        PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK);
        int smallIcon = android.R.drawable.stat_sys_download;
        showNotification(context, task.getId(), smallIcon, ticker, title, message, pi);
    }

    // show notification for custom message detail
    public static void showDownloadProgress(Context context, DownloadTask task, String message) {
        String ticker = "应用下载";
        String title = task.getName();
        PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK);
        int smallIcon = android.R.drawable.stat_sys_download;
        showNotification(context, task.getId(), smallIcon, ticker, title, message, pi);
    }

    // show notification for ready to install
    public static void showInstallNotification(Context context, DownloadTask task) {
        Intent intent = new Intent(context, YoS.class);
        intent.putExtra("installFilePath", task.getFilePath());
        intent.putExtra("command", 1);
        intent.putExtra("adId", task.getId());
        PendingIntent pi = PendingIntent.getService(context, task.getId(), intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        String ticker = "下载完成";
        String title = task.getName();
        String message = "下载完成，请点击安装！";
        int smallIcon = android.R.drawable.stat_sys_download_done;
        showNotification(context, task.getId(), smallIcon, ticker, title, message, pi);
    }

    // show notification for installing
    public static void showInstallProgress(Context context, DownloadTask task, String message) {
        String ticker = "应用下载";
        String title = task.getName();
        PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK);
        int smallIcon = android.R.drawable.stat_sys_download_done;
        showNotification(context, task.getId(), smallIcon, ticker, title, message, pi);
    }

    // cancel notification with task ID
    public static void cancelNotification(Context context, int adId) {
        if (null != context) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(notificationId(context, adId));
        }
    }

    /**
     * 必须每次都生成相同的id
     *
     * @return
     */
    public static int notificationId(Context context, int adId) {
        // Hashes the package name plus "-" plus the ad id with Adler32, so the same app and ad
        // always give the same id. For ad 7 the text is the package name followed by "-7".
        String checksumText = context.getPackageName() + "-" + adId;
        Checksum checksum = new Adler32();
        checksum.update(checksumText.getBytes());
        // Adler32 checksum can be negative
        int notificationId = (int) checksum.getValue();
        if (notificationId < 0) {
            notificationId = Math.abs(notificationId);
        }
        // can not be zero
        notificationId += 100;
        if (notificationId < 0) {
            notificationId = Math.abs(notificationId);
        }
        return notificationId;
    }

}
