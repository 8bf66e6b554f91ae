/*
 * Reports each positive message code at most once per task id and code pair, remembering reported
 * pairs in the manager's static suppressedKeys map. The handler runs on the looper passed to its
 * constructor, which the manager sets to the main looper.
 */
package com.solsatia.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solsatia.report.RequestHelper;

class DownloadHandler extends Handler {

	final DownloadManager manager;

	public DownloadHandler(DownloadManager manager, Looper looper) {
		super(looper);
		this.manager = manager;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what > 0) {
			DownloadTask task = (DownloadTask) msg.obj;
			// For task 42 reported with code 3 the key is "42-3", so a different code for the same
			// task is still reported.
			String id = String.valueOf(task.getId())+"-"+msg.what;
			if (!DownloadManager.suppressedKeys.containsKey(id)) {
				RequestHelper.reportAdStatus(task.getId(), msg.what);
				DownloadManager.suppressedKeys.put(id, 1);
			}
		}
	}
}
