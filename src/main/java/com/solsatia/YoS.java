package com.solsatia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solsatia.offerwall.DeviceUtil;

/**
 * Started by the "tap to install" notification: command 1 installs the file at installFilePath.
 */
public class YoS extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getIntExtra("command", 0) == 1) {
            DeviceUtil.installApk(this, intent.getStringExtra("installFilePath"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
