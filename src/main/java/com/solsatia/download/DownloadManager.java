/*
 * Keeps a process-wide map of running tasks, capped at three, and starts each accepted task on its
 * own DownloadStarter thread. Workers report through the DownloadListener callback, which posts to
 * a handler on the main looper.
 */
package com.solsatia.download;

import android.content.Context;

import com.solsatia.offerwall.LogUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载管理类
 */
public class DownloadManager {

	Context context;

	private DownloadDbHelper database;

	DownloadCallback callback;

	static Map<String, Integer> suppressedKeys = new HashMap<String, Integer>();

	/**
	 * Wrapped in a synchronized map because tasks are added here while the listener removes them
	 * on status callbacks.
	 */
	static Map<Integer, DownloadTask> runningTasks = Collections.synchronizedMap(new HashMap<Integer, DownloadTask>());

	DownloadHandler handler;

	public DownloadManager(Context context) {
		this.callback = new DownloadListener(this);
		this.context = context;
		database = DownloadDbHelper.getInstance(this.context);
		handler = new DownloadHandler(this, this.context.getMainLooper());
	}

	/**
	 * Clears the running map, then restarts a clone of the first stored task in each database
	 * group. The result is the number of groups, not the number started, since startDownload's
	 * result is ignored and refuses any group beyond the third.
	 */
	public int restoreTasks() {
		runningTasks.clear();
		Map<Integer, List<DownloadTask>> taskMap = database.getDownloadMap();
		for (Integer key : taskMap.keySet()) {
			List<DownloadTask> taskList = taskMap.get(key);
			try {
				startDownload((DownloadTask) taskList.get(0).clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		return taskMap.size();
	}

	/**
	 * Returns 0 when started, 1 when the id is already running, and 2 when three tasks are already
	 * running.
	 */
	public int startDownload(DownloadTask task) {
		if (runningTasks.containsKey(task.getId())) {
			LogUtil.debug("DownloaderHelper", "下载任务已经存在 name=" + task.getName());
			return 1;
		}
		// at most three downloads run at once
		if (runningTasks.size() >= 3) {
			LogUtil.debug("DownloaderHelper", "下载任务已经存在 MAX_DOWNLOAD_NUM =3 name=" + task.getName());
			return 2;
		}
		runningTasks.put(task.getId(), task);
		DownloadStarter starter = new DownloadStarter(this, task);
		starter.start();
		return 0;
	}

}
