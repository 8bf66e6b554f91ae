/*
 * Receives a task's byte count and status code from download workers.
 */
package com.solsatia.download;

public interface DownloadCallback {
	public void onStatusChanged(DownloadTask task, int downloaded, int status);
}
