/*
 * Worker for one task's byte range. It requests the range with an HTTP Range header and buffers
 * reads in memory. About every 80 KB it writes the buffer to the file at the matching offset, then
 * updates the task's downloadSize and notifies the downloader and listener. Once run returns,
 * isFinished and getErrorCode report whether the range completed or why it failed.
 */
package com.solsatia.download;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载线程
 */
public class DownloadThread extends Thread {

	private FileDownloader downloader;
	private DownloadTask task;
	private DownloadCallback listener;

	private boolean finished = false;
	private int errorCode;

	public DownloadThread(FileDownloader downloader, DownloadTask task, DownloadCallback listener) {
		this.downloader = downloader;
		this.task = task;
		this.listener = listener;

	}

	@Override
	public void run() {
		RandomAccessFile randomFile = null;
		HttpURLConnection conn = null;
		BufferedInputStream inStream = null;
		ByteArrayOutputStream outStream = null;
		try {
			URL url = new URL(task.getUrl());
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(8000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("User-Agent", "Android");
			conn.setRequestProperty("Accept-Language", "zh-CN");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Connection", "Keep-Alive");
			
			
			// The resume point skips bytes already stored. For example, startPos 0 with
			// downloadSize 200000 requests "bytes=200000-" up to endPos. Properties must be set
			// here because getInputStream opens the connection.
			int startPos = task.getStartPos() + task.getDownloadSize();
			int endPos = task.getEndPos();
			conn.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
			outStream = new ByteArrayOutputStream();
			inStream = new BufferedInputStream(conn.getInputStream());
			// Mode "rwd" writes file content to the device on each write call.
			randomFile = new RandomAccessFile(task.getFilePath(), "rwd");
			// Seeks to the resume offset so the range lands where it belongs in the file.
			randomFile.seek(startPos);
			int downloadSize = 0;
			byte[] buffer = new byte[1024 * 16];
			// Reads are 16 KB at most, so about five full reads (81920 bytes) trigger a flush.
			// Shorter reads can let a batch pass 80 KB before it is written.
			int needWriteSize = 1024 * 80;
			int readSize = -1;
			while (!isInterrupted() && (readSize = inStream.read(buffer)) != -1) {
				downloadSize += readSize;
				startPos += readSize;
				outStream.write(buffer, 0, readSize);
				if (downloadSize >= needWriteSize) {
					randomFile.write(outStream.toByteArray(),0, downloadSize);
					task.setDownloadSize(task.getDownloadSize() + downloadSize);
					downloader.onProgress(this.task, downloadSize);
					downloadSize = 0;
					outStream.reset();
					listener.onStatusChanged(task, downloader.getDownloadedSize(), 2);
				}
			}
			// Writes the last partial batch. The write is skipped after an interrupt, so those
			// bytes are not counted and will be requested again.
			if (downloadSize > 0 && !isInterrupted()) {
				randomFile.write(outStream.toByteArray(),0, downloadSize);
				task.setDownloadSize(task.getDownloadSize() + downloadSize);
				downloader.onProgress(this.task, downloadSize);
				downloadSize = 0;
				outStream.reset();
				listener.onStatusChanged(task, downloader.getDownloadedSize(), 2);
			}
			randomFile.close();
			inStream.close();
			outStream.close();
			// Success requires the stored count to equal blockSize exactly. An interrupted or
			// short range therefore ends here with code 416.
			if (task.getDownloadSize() == task.getBlockSize()) {
				finished = true;
			} else {
				// 416: requested range not satisfiable
				setErrorCode(416);
				finished = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			finished = false;
			// Asks the connection for its response code. If that call throws too, errorCode keeps
			// its earlier value, which is 0 when it was never set.
			handleErrorResponse(conn);
		} finally {
			// Streams may already be closed on the success path. Closing them again here covers
			// the exception path as well.
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (outStream != null) {
					outStream.close();
				}
				if (randomFile != null) {
					randomFile.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void handleErrorResponse(HttpURLConnection conn) {
		if (conn != null) {
			try {
				int errorCode = conn.getResponseCode();
				setErrorCode(errorCode);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
