/*
 * Thread that runs one task's FileDownloader with the manager's shared callback, keeping the
 * blocking download off the caller's thread.
 */
package com.solsatia.download;

/**
 * 下载线程
 */
class DownloadStarter extends Thread {

	final DownloadManager manager;
	private final DownloadTask task;

	DownloadStarter(DownloadManager manager, DownloadTask task) {
		this.manager = manager;
		this.task = task;
	}

	@Override
	public void run() {
		FileDownloader download = new FileDownloader(manager.context, task, 3);
		download.download(manager.callback);
	}
}
