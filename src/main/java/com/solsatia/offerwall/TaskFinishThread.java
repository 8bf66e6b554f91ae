/*
 * On its own thread, resends any pending report first and then reports progress for the ad's step
 * with a final argument of 1.
 */
package com.solsatia.offerwall;

import com.solsatia.report.RequestHelper;

class TaskFinishThread extends Thread {
    final JavascriptBridge bridge;
    private final int adId;
    private final int step;

    TaskFinishThread(JavascriptBridge bridge, int adId, int step) {
        this.bridge = bridge;
        this.adId = adId;
        this.step = step;
    }

    @Override
    public void run() {
        RequestHelper.resendPendingReport();
        RequestHelper.reportAdProgress(null, adId, step, 1);
    }
}
