/*
 * Turns worker status codes into log lines, notifications, install calls and running-map removals,
 * then posts one message to the manager's handler for reporting. Codes 1, 0, 7 and 9 set a
 * positive message code. Every other code leaves it at the default of zero, which the handler
 * ignores. Code 8 cancels the notification and restarts the task through the manager, up to a
 * retry limit.
 */
package com.solsatia.download;

import android.os.Message;

import com.solsatia.offerwall.DeviceUtil;
import com.solsatia.offerwall.LogUtil;
import com.solsatia.offerwall.NotificationHelper;

import java.text.NumberFormat;

/**
 * 下载状态监听
 */
class DownloadListener implements DownloadCallback {

	final DownloadManager manager;

	DownloadListener(DownloadManager manager) {
		this.manager = manager;
	}

	@Override
	public void onStatusChanged(DownloadTask task, int downloaded, int status) {
		// A message is built for every status, including ones the switch ignores, so exactly one
		// post happens per call. Its obj field carries the task whose id the handler reads.
		Message msg = new Message();
		msg.obj = task;
		NumberFormat nf;
		switch (status) {
		case 1:
			LogUtil.debug("DownloaderHelper", "开始下载 name=" + task.getName() + " fileSize=" + task.getFileSize() + "#downloadSize=" + downloaded);
			NotificationHelper.showDownloadProgress(manager.context, task);
			msg.what = 2;
			break;
		case 2:
			nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(0);
			// For example, 40960 of 163840 bytes gives 25.0, formatted as "25" because fraction
			// digits are capped at zero. The division is done in float, so a file size of zero
			// does not throw.
			String percent = nf.format((((float) downloaded / task.getFileSize()) * 100));
			LogUtil.debug("DownloaderHelper", "正在下载 name=" + task.getName() + " fileSize=" + task.getFileSize() + "#downloadSize=" + downloaded + "#" + "正在下载，已完成" + percent + "%");
			NotificationHelper.showDownloadProgress(manager.context, task, "正在下载，已完成" + percent + "%");
			break;
		case 0:
			LogUtil.debug("DownloaderHelper", "下载完成 name=" + task.getName() + " fileSize=" + task.getFileSize() + "#downloadSize=" + downloaded);
			DeviceUtil.installApk(manager.context, task.getFilePath());
			NotificationHelper.showInstallNotification(manager.context, task);
			msg.what = 3;
			// Removing the id frees one of the three slots that startDownload allows.
			DownloadManager.runningTasks.remove(task.getId());
			break;
		case 3:
			break;
		case 5:
			LogUtil.debug("DownloaderHelper", "下载错误 name=" + task.getName() + " fileSize=" + task.getFileSize() + "#downloadSize=" + downloaded + "#code=" + status);
			NotificationHelper.showInstallProgress(manager.context, task, "文件下载错误");
			DownloadManager.runningTasks.remove(task.getId());
			break;
		case 6:
			LogUtil.debug("DownloaderHelper", "网络错误 name=" + task.getName() + " fileSize=" + task.getFileSize() + "#downloadSize=" + downloaded + "#code=" + status);
			NotificationHelper.showInstallProgress(manager.context, task, "网络异常，下载暂停");
			DownloadManager.runningTasks.remove(task.getId());
			break;
		case 4:
			LogUtil.debug("DownloaderHelper", "文件已经存在 name=" + task.getName() + " fileSize=" + task.getFileSize() + "#downloadSize=" + downloaded);
			NotificationHelper.showInstallNotification(manager.context, task);
			DeviceUtil.installApk(manager.context, task.getFilePath());
			DownloadManager.runningTasks.remove(task.getId());
			break;
		case 7:
			NotificationHelper.showInstallProgress(manager.context, task, "文件下载错误");
			msg.what = 6;
			DownloadManager.runningTasks.remove(task.getId());
			break;
		case 9:
			NotificationHelper.showInstallProgress(manager.context, task, "文件下载错误");
			msg.what = 7;
			DownloadManager.runningTasks.remove(task.getId());
			break;
		case 8:
			NotificationHelper.cancelNotification(manager.context, task.getId());
			// The count is read before the restart. Counts 0 through 3 pass the check, so a task
			// can be restarted up to four times. After that, code 8 only cancels the notification
			// and drops the task.
			int retryCount = task.getRetryCount();
			// the task must leave the running map before it can be started again
			DownloadManager.runningTasks.remove(task.getId());
			if (retryCount <= 3) {
				manager.startDownload(task);
				// The count is bumped even when startDownload refuses the task because three
				// others are running.
				task.setRetryCount(retryCount+1);
			}
			break;
		default:
			break;
		}
		// A message whose code is still zero is posted anyway and dropped by the handler.
		manager.handler.sendMessage(msg);
	}

}
