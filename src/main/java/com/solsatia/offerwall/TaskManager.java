/*
 * Runs at most one live usage-tracking thread per ad and step, keyed as adId-step in a static
 * synchronized map that TaskThread also clears. Each start stores the context statically for
 * TaskHandler and posts a reminder before spawning the thread.
 */
package com.solsatia.offerwall;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TaskManager {

	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so a TaskManager must be
	 * created on a thread that has one.
	 */
	Handler handler = new TaskHandler(this);

	static Map<String, Thread> runningTasks = Collections.synchronizedMap(new HashMap<String, Thread>());
	static Context context;

	public void startTask(final Context context, final Handler handler,
			final String adName, final String packageName,
			final long durationSeconds, final int adId, final int step) {
		final String mapKey = adId + "-" + step;
		TaskManager.context = context;

		// A dead thread under key "7-2" is dropped so ad 7, step 2 can start again, while a live
		// one makes this call return.
		if (runningTasks.containsKey(mapKey)) {
			Thread oldTask = runningTasks.get(mapKey);
			boolean alive = oldTask.isAlive();
			if (alive) {
				LogUtil.debug("AdTaskUtil", "任务已在进行中!");
				return;
			} else {
				runningTasks.remove(mapKey);
			}
		}

		Message msg = new Message();
		msg.what = 3;
		msg.arg1 = (int) durationSeconds;
		this.handler.sendMessage(msg);

		Thread thread = new TaskThread(this, durationSeconds, mapKey, context, adId,
				step, adName, handler, packageName);
		thread.start();
		runningTasks.put(mapKey, thread);
	}
}
