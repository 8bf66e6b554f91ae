/*
 * Polls every 500 ms how long the target app has been used. It shows a reminder toast once per
 * stretch when usage falls short. After the required time it reports step 2 of the ad and clears
 * the saved task. Progress and toasts go through the manager's TaskHandler, and the caller's
 * handler only gets code 3 on a successful report. The thread removes its own key from
 * TaskManager.runningTasks on timeout or after reporting.
 */
package com.solsatia.offerwall;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solsatia.report.RequestHelper;

class TaskThread extends Thread {

	final TaskManager manager;
	private final long durationSeconds;
	private final String mapKey;
	private final Context context;
	private final int adId;
	private final int step;
	private final String adName;
	private final Handler handler;
	private final String packageName;

	TaskThread(TaskManager manager, long durationSeconds, String mapKey, Context context, int adId, int step, String adName, Handler handler, String packageName) {
		this.manager = manager;
		this.durationSeconds = durationSeconds;
		this.mapKey = mapKey;
		this.context = context;
		this.adId = adId;
		this.step = step;
		this.adName = adName;
		this.handler = handler;
		this.packageName = packageName;
	}

	@Override
	public void run() {

		long waitDuration = 500;
		boolean shown = false;
		boolean completed = false;
		long durationMillis = durationSeconds * 1000;
		// Timeout is twice the required use, counted in 500 ms poll steps rather than wall time:
		// 60 seconds requires 60000 ms and gives up once elapsedTime passes 120000, about 240
		// polls.
		long timeout = durationMillis * 2;
		long elapsedTime = 0;
		long appUseTime = 0;
		while (!completed) {

			// 计时器
			if (elapsedTime > timeout) {
				LogUtil.debug("AdTaskUtil", "任务已超时! timeout=" + timeout);
				TaskManager.runningTasks.remove(mapKey);
				return;
			}
			if (appUseTime > durationMillis) {
				completed = true;
				LogUtil.debug("AdTaskUtil", "任务已经完成");
				// Without a network, code 2 brings the host app forward, and the 3-second pause
				// gives the connection time before reporting.
				if (!DeviceUtil.isNetworkConnected(context)) {
					manager.handler.sendEmptyMessage(2);
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Only resCode 0 counts as success; on any other code the saved task info and
				// report step are left in place.
				int resCode = RequestHelper.reportAdProgress(manager.handler, adId, step, 2);
				if (resCode == 0) {
					Bundle b = new Bundle();
					b.putInt("adId", adId);
					b.putInt("setp", step);
					b.putString("adName", adName);
					Message msg = new Message();
					msg.setData(b);
					msg.what = 0;
					manager.handler.sendMessage(msg);

					if (handler != null) {
						handler.sendEmptyMessage(3);
					}
					AppPrefs.removeTaskInfo(adId);
					AppPrefs.clearReportTaskStep();
				} else {
					LogUtil.debug("AdTaskUtil", "上报完成任务失败 resCode=" + resCode);
				}
				TaskManager.runningTasks.remove(mapKey);
			} else {
				try {
					Thread.sleep(waitDuration);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// 显示提示
			boolean reminder = false;
			// From API 21 the used time comes from DeviceUtil.getAppUseTime and replaces
			// appUseTime, and a result of 0 or less keeps the old value. Earlier versions add 500
			// ms for each poll that finds the app in the foreground.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				long time = DeviceUtil.getAppUseTime(context,
						packageName);
				LogUtil.debug(
						"AdTaskUtil",
						packageName + "已经完成体验时长=" + (appUseTime / 1000) + "#剩余:"
								+ (durationMillis / 1000) + "#time=" + time);
				if (time > 0 && appUseTime != time && time < durationMillis) {
					reminder = true;
				} else {
					shown = false;
				}
				if (time > 0) {
					appUseTime = time;
				}
			} else {
				boolean isAppForeground = DeviceUtil.isAppForeground(context,
						packageName);
				if (isAppForeground) {
					appUseTime += waitDuration;
					LogUtil.debug("AdTaskUtil",
							"已经完成体验时长=" + (appUseTime / 1000) + "#剩余:"
									+ (durationMillis / 1000));
					shown = false;
				} else {
					reminder = true;
				}
			}
			// shown limits the reminder to one toast until a poll resets it, so a user away for
			// many polls sees it once.
			if (reminder && !shown) {
				Bundle b = new Bundle();
				b.putInt("adId", adId);
				b.putInt("setp", step);
				b.putString("adName", adName);
				Message msg = new Message();
				msg.setData(b);
				msg.what = 3;
				msg.arg1 = (int) durationSeconds;
				manager.handler.sendMessage(msg);

				shown = true;
			}

			elapsedTime += waitDuration;
		}
	}
}
