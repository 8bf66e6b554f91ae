/*
 * Sends a task-step progress report with status 1 from its own thread. It then asks the wall to
 * reload by sending message 3 to the bridge's handler.
 */
package com.solsatia.offerwall;

import com.solsatia.report.RequestHelper;

class TaskReceivedThread extends Thread {
    final JavascriptBridge bridge;
    private final int adId;
    private final int step;

    TaskReceivedThread(JavascriptBridge bridge, int adId, int step) {
        this.bridge = bridge;
        this.adId = adId;
        this.step = step;
    }

    @Override
    public void run() {
        // A null handler means no points message is sent; a failed send is kept by RequestHelper
        // for a later resend.
        RequestHelper.reportAdProgress(null, adId, step, 1);
        if (null != bridge.handler) {
            bridge.handler.sendEmptyMessage(3);
        }
    }
}
