package com.solsatia.offerwall;

import com.solsatia.report.RequestHelper;

class TaskFinishThread extends Thread {
    final JavascriptBridge bridge;
    private final int adId;
    private final int step;

    TaskFinishThread(JavascriptBridge owners, int adId, int step) {
        this.bridge = owners;
        this.adId = adId;
        this.step = step;
    }

    @Override
    public void run() {
        RequestHelper.resendPendingReport();
        RequestHelper.reportAdProgress(null, adId, step, 1);
    }
}
