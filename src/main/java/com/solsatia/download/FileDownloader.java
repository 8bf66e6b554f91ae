/*
 * Downloads one task's file as several parallel byte ranges and can resume from per-range rows
 * kept in DownloadDbHelper. download first calls checkExisting, which loads the saved rows into
 * infos and keeps, reuses or deletes the local file and its records. It then fetches the size and
 * preallocates the file when it is missing, and either totals saved progress or splits the file
 * with createThreadInfos. Next it starts a DownloadThread for each unfinished range and polls
 * every second until all ranges end. Finally it checks the file and writes the finished record;
 * onProgress, synchronized on this object, adds to the shared byte total and stores a range's
 * progress.
 */
package com.solsatia.download;

import android.content.Context;

import com.solsatia.offerwall.DeviceUtil;
import com.solsatia.offerwall.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileDownloader {

	/**
	 * Running byte total over all ranges. accumulateProgress seeds it from saved rows, onProgress
	 * raises it, and it is reported through the callback.
	 */
	private int downloadedBytes = 0;

	private Context context;
	private DownloadTask info;
	/**
	 * One slot per range; the constructor's count fixes how many ranges createThreadInfos makes. A
	 * null slot marks a range that was not started because it is already complete.
	 */
	private DownloadThread[] threads;
	private DownloadDbHelper database;
	/**
	 * Range rows for this task, loaded by checkExisting or built by createThreadInfos; index i
	 * pairs with threads[i].
	 */
	private List<DownloadTask> infos = new ArrayList<DownloadTask>();

	public int getDownloadedSize() {
		return downloadedBytes;
	}

	public FileDownloader(Context context, DownloadTask info,
			int threads) {
		this.context = context;
		this.info = info;
		this.database = DownloadDbHelper.getInstance(context);
		this.threads = new DownloadThread[threads];
	}

	public void download(DownloadCallback callback) {
		// checkExisting must run first: besides its answer, it fills infos and may delete stale
		// rows and files, which the branches below depend on.
		if(this.checkExisting()) {
			callback.onStatusChanged(info, info.getFileSize(), 4);
			LogUtil.debug("FileDownloader", "文件已经存在,MD5验证通过，直接返回,fileId="+this.info.getId()+"#fileName="+this.info.getName());
			return ;
		}
		if(!this.fileExists()) {
			LogUtil.debug("FileDownloader", "文件不存在,将从服务器下载,fileId="+this.info.getId()+"#fileName="+this.info.getName());
			int fileSize = 0;
			// Up to three attempts to read the remote length. If every attempt fails, fileSize
			// stays 0; infos is then empty, because checkExisting cleared it for the missing file,
			// so status 5 is reported below.
			for(int i=0;i<3;i++) {
				fileSize = this.fetchRemoteSize(this.info.getUrl());
				if (fileSize > 0) {
					break;
				} else {
					LogUtil.debug("FileDownloader", "获取文件大小失败,1000 后重试  fileId="+this.info.getId()+"#fileName="+this.info.getName());
				}
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			this.info.setFileSize(fileSize);
			LogUtil.debug("FileDownloader", "从服务器获取到文件大小,fileId="+this.info.getId()+"#fileName="+this.info.getName()+"#fileSize="+this.info.getFileSize());
			if (fileSize > 0) {
				this.preallocateFile();
			}
		}

		// Saved rows mean a resume, so progress is summed from them instead of splitting the file
		// again.
		if (this.infos.size() > 0) {
			this.accumulateProgress(this.infos);
			callback.onStatusChanged(this.info, this.info.getFileSize(), 3);
			LogUtil.info("FileDownloader", "文件下载记录已经存在,准备断点下载，已经下载 size="+this.downloadedBytes+"#fileSize="+this.info.getFileSize() +"#fileId="+this.info.getId()+"#fileName="+this.info.getName());
		} else {
			LogUtil.info("FileDownloader", "初始化文件下载线程 fileId="+this.info.getId()+"#fileName="+this.info.getName()+"#size="+this.info.getFileSize());
			if (this.info.getFileSize() < 1) {
				callback.onStatusChanged(this.info, this.info.getFileSize(), 5);
				return ;
			}
			this.createThreadInfos();
		}

		try {
			for (int i = 0; i < this.infos.size(); i++) {
				DownloadTask threadInfo = this.infos.get(i);

				// A range starts only if it is not idle and its downloaded count is short of its
				// block size. For example, a 500-byte block with 500 bytes done gets a null slot.
				if ((!threadInfo.isIdle()) && (threadInfo.getBlockSize() != threadInfo.getDownloadSize())) {
					this.threads[i] = new DownloadThread(this, threadInfo, callback);
					this.threads[i].setPriority(7);
					this.threads[i].start();
					LogUtil.info("FileDownloader", "start download threadId="+i+"#fileId="+threadInfo.getId()+"#fileName="+threadInfo.getName());
				} else {
					this.threads[i] = null;
					LogUtil.info("FileDownloader", "thread isComplete  download threadId="+i+"#fileId="+threadInfo.getId()+"#fileName="+threadInfo.getName()+"#DownLength"+ threadInfo.getDownloadSize());
				}

			}

			// From here the calling thread blocks, checking once a second, until no slot holds an
			// unfinished thread.
			callback.onStatusChanged(this.info, this.downloadedBytes, 1);
			boolean notFinished = true;
			while (notFinished) {
				Thread.sleep(1000L);
				// This flag is reset on each pass and set again by any non-null unfinished slot,
				// so the loop ends only when every started range reports finished.
				notFinished = false;
				// Losing the network interrupts the running ranges and reports status 6. The range
				// rows stay in the database, so a later call resumes from them.
				if(!DeviceUtil.isNetworkConnected(context)) {
					LogUtil.info("FileDownloader", "网络异常停止下载  fileId="+this.info.getId()+"#fileName="+this.info.getName()+"#downloadSize"+ this.downloadedBytes);
					this.interruptThreads();
					callback.onStatusChanged(this.info, this.downloadedBytes, 6);
					return ;
				}
				for (int i = 0; i < this.threads.length; i++) {
					if ((this.threads[i] != null) && (!this.threads[i].isFinished())) {
						notFinished = true;
						// A 416 error on any range drops the range rows and the partial file
						// before reporting status 8, so the next call fetches the size and starts
						// over.
						if (this.threads[i].getErrorCode() == 416) {
							LogUtil.info("FileDownloader", " http status 416 中断所有线程  fileId="+this.info.getId()+"#fileName="+this.info.getName()+"#downloadSize"+ this.downloadedBytes);
							this.interruptThreads();
							this.removeDownload();
							callback.onStatusChanged(this.info, this.downloadedBytes, 8);
							return ;
						}
						// An unfinished range whose thread is no longer alive is restarted with a
						// new DownloadThread on the same row.
						if (!this.threads[i].isAlive()) {
							LogUtil.info("FileDownloader", "未下载完成的线程已经停止，重新启动线程下载  fileId="+this.info.getId()+"#fileName="+this.info.getName()+"#downloadSize"+ this.downloadedBytes);
							this.threads[i] = new DownloadThread(this, this.infos.get(i), callback);
							this.threads[i].start();
						}
					}

				}

			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			callback.onStatusChanged(this.info, this.info.getFileSize(), 5);
			return ;
		}

		// The file passes only if its length is exact and an archive version can be read. The
		// range rows are deleted either way, and only a pass stores the version, writes the
		// finished record and reports status 0.
		String savePath = DownloadTask.getDownloadDir() + info.getFileName();
		// 验证文件是否正确
		if (!verifyFile(savePath, this.info.getFileSize())) {
			LogUtil.debug("FileDownloader",
					"文件已下载完成，大小验证不通过,fileId="
							+ info.getId() + "#fileName="
							+ info.getName() + "#fileSize="
							+ info.getFileSize() + "downloadSize="+downloadedBytes );
			database.deleteDownload(this.info.getId());
			callback.onStatusChanged(this.info, this.info.getFileSize(),
					9);
		} else {
			LogUtil.debug("FileDownloader",
					"文件已下载完成，效验验证通过,fileId="
							+ info.getId() + "#fileName="
							+ info.getName() + "#fileSize="
							+ info.getFileSize() + "downloadSize="+downloadedBytes );
			database.deleteDownload(this.info.getId());
			String version = DeviceUtil.getArchiveVersion(context, savePath);
			info.setVersion(version);
			database.insertFinished(this.info);
			callback.onStatusChanged(this.info, this.info.getFileSize(), 0);
		}

	}

	private void interruptThreads()
	{
		for (int i = 0; i < this.threads.length; i++)
			if ((this.threads[i] != null) && (this.threads[i].isAlive()))
				this.threads[i].interrupt();
	}

	/**
	 * Adds each row's downloaded count to downloadedBytes and copies each row's file size onto the
	 * task, so the last row's value remains. For example, rows with 300 and 200 bytes done give
	 * 500.
	 */
	private void accumulateProgress(List<DownloadTask> threadInfos)
	{
		for (Iterator<DownloadTask> iterator = threadInfos.iterator(); iterator.hasNext(); ) { 
			DownloadTask threadInfo = iterator.next();
			this.downloadedBytes += threadInfo.getDownloadSize();
			this.info.setFileSize(threadInfo.getFileSize());
		}
	}

	/**
	 * Returns true only when the file exists and yields an archive version. If the file is
	 * missing, saved rows are dropped. If the file exists but fails the version check, it and all
	 * records are removed when there are no rows; otherwise the rows are kept unless the file is
	 * longer than their recorded size. On a false result, infos holds the rows to resume, or
	 * nothing.
	 */
	private boolean checkExisting() {
		boolean result = false;
		result = fileExists();
		this.infos = this.database.getDownloadsByAdId(this.info.getId());
		if (!result) {
			if (this.infos.size() > 0) {
				LogUtil.debug("FileDownloader", "文件不存在，删除下载记录,fileId=" + this.info.getId() + "#fileName=" + this.info.getName());
				this.database.deleteDownload(info.getId());
				this.infos.clear();
			}
		} else {
			String savePath = DownloadTask.getDownloadDir() + info.getFileName();
			if (verifyVersion(savePath)) {
				LogUtil.debug("FileDownloader", "文件已存在，效验通过,fileId=" + this.info.getId() + "#fileName=" + this.info.getName());

				// A valid file with no finished record gets one written with its archive version,
				// and its range rows are removed.
				DownloadTask downloadInfo = this.database.getFinishedByAdId(this.info.getId());
				if (downloadInfo == null) {
					LogUtil.debug("FileDownloader", "文件已存在，效验通过，已经下载完记录丢失，重新保存已经完下完记录,fileId=" + this.info.getId() + "#fileName=" + this.info.getName());
					String version = DeviceUtil.getArchiveVersion(context, savePath);
					info.setVersion(version);
					this.database.insertFinished(this.info);

					this.database.deleteDownload(this.info.getId());
					this.infos.clear();
				}

				result = true;
			} else {
				result = false;
				File file = new File(this.info.getFilePath());

				if (this.infos.size() < 1) {
					this.database.deleteFinished(this.info.getId());
					this.database.deleteDownload(this.info.getId());
					file.delete();
					LogUtil.debug("FileDownloader", "文件已存在，MD5验证不通过，文件已经大小要下载的文件或者没有下载记录，删除文件和记录重新下载,fileId=" + this.info.getId() + "#fileName=" + this.info.getName());
					return false;
				}

				DownloadTask threadInfo = this.infos.get(0);

				// A file longer than the first row's recorded size is removed along with all its
				// records. Because the file is then gone, download fetches the size again.
				if (file.length() > threadInfo.getFileSize()) {
					this.database.deleteFinished(this.info.getId());
					this.database.deleteDownload(this.info.getId());
					file.delete();
					this.infos.clear();
				}
			}
		}
		return result;
	}

	/**
	 * Splits the file into threads.length ranges of fileSize / threads.length bytes, with the last
	 * range taking the remainder. For example, 1000 bytes over 3 slots gives block 333 and ranges
	 * 0–332, 333–665 and 666–999, the last with block size 334. Each range is a clone of the task,
	 * added to infos and inserted as a row.
	 */
	private void createThreadInfos() {
		infos = new ArrayList<DownloadTask>();
		// a restored task is a thread row: its threads start with nothing downloaded
		this.info.setDownloadSize(0);

		int block = this.info.getFileSize() / this.threads.length;

		for (int i = 0; i < this.threads.length - 1; i++) {
			DownloadTask current = null;
			try {
				current = (DownloadTask)this.info.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			current.setThreadId(i);
			current.setStartPos(i * block);
			current.setEndPos((i + 1) * block - 1);
			current.setStatus(1);
			current.setBlockSize(block);

			this.infos.add(current);
		}

		DownloadTask threadInfo = null;
		try {
			threadInfo = (DownloadTask)this.info.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		threadInfo.setThreadId(this.threads.length - 1);
		threadInfo.setStartPos((this.threads.length - 1) * block);
		threadInfo.setEndPos(this.info.getFileSize() - 1);
		threadInfo.setStatus(1);
		threadInfo.setBlockSize(this.info.getFileSize() - block * (this.threads.length - 1));

		this.infos.add(threadInfo);

		for (Iterator<DownloadTask> iterator = this.infos.iterator(); iterator.hasNext(); ) { 
			DownloadTask info = iterator.next();
			this.database.insertDownload(info);
			LogUtil.debug("FileDownloader", "保存文件下载线程记录,fileId=" + info.getId() + "#fileName=" + info.getName() + "#ThreadId=" + info.getThreadId());
		}
	}

	private boolean fileExists() {
		File file = new File(this.info.getFilePath());
		return file.exists();
	}

	/**
	 * Creates missing parent directories and the file, then sets its length to the task's size
	 * through a RandomAccessFile in rwd mode. Failures are only printed.
	 */
	private void preallocateFile() {
		try {
			File file = new File(this.info.getFilePath());
			File dir = file.getParentFile();
			if(!dir.exists()) {
				dir.mkdirs();
			}
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			RandomAccessFile fd = new RandomAccessFile(this.info.getFilePath(), "rwd");
			fd.setLength(this.info.getFileSize());
			fd.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the Content-Length of a GET answered with 200 or 206, and 0 for any other answer or
	 * an exception. getContentLength gives -1 when the length is unknown, which the caller's
	 * positive-size check also treats as a failure.
	 */
	private int fetchRemoteSize(String fileUrl) {
		HttpURLConnection connection = null;
		int fileSize = 0;
		try {
			URL url = new URL(fileUrl);

			connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(6000);
			connection.setReadTimeout(8000);
			int responseCode = connection.getResponseCode();
			switch (responseCode) {
			case 200:
			case 206:
				fileSize = connection.getContentLength();
				break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (connection != null)
				connection.disconnect();
		}
		return fileSize;
	}

	/**
	 * Removes the range rows and the partial file but leaves any finished record.
	 */
	private void removeDownload() {
		this.database.deleteDownload(this.info.getId());
		if(this.fileExists()) {
			File file = new File(this.info.getFilePath());
			file.delete();
		}
	}

	/**
	 * Passes only when the file length equals the expected size and an archive version can be
	 * read. For example, 999 bytes on disk against 1000 expected fails without reading the
	 * version.
	 */
	private boolean verifyFile(String fileName, long fileSize) {
		File file = new File(fileName);
		long n = file.length();

		if (fileSize == n) {        
			String localApkVersion = DeviceUtil.getArchiveVersion(context, fileName);				
			if(localApkVersion != null && !localApkVersion.equals("")) {          
				return true;
			} else {
				LogUtil.debug("FileDownloader", "效验已经下载成功APK,获取版本信息失败! localApkVersion=" + localApkVersion);
			}
		} else {
			LogUtil.debug("FileDownloader", "效验已经下载成功APK,下载长度验证失败! localFileSize=" + n +"#fileSize="+fileSize);
		}
		return false;
	}

	/**
	 * The same version check without the length test, applied to a file found before downloading.
	 */
	private boolean verifyVersion(String filename) {
		String localApkVersion = DeviceUtil.getArchiveVersion(context, filename);
		if(localApkVersion != null && !localApkVersion.equals("")) {
			return true;
		} else {
			LogUtil.debug("FileDownloader", "效验已存在的APK,获取版本信息失败! localApkVersion=" + localApkVersion);
		}
		return false;
	}

	/**
	 * Synchronized because it changes the shared total. byteCount goes into downloadedBytes, while
	 * the stored count comes from threadInfo itself. The stored flag is 1 while that count differs
	 * from the block size and 0 once they match.
	 */
	protected synchronized void onProgress(DownloadTask threadInfo, int byteCount) {
		this.downloadedBytes += byteCount;

		int unfinished = threadInfo.getBlockSize() != threadInfo.getDownloadSize() ? 1 : 0;
		this.database.updateProgress(threadInfo.getId(), threadInfo.getThreadId(), threadInfo.getDownloadSize(), unfinished);
	}
}
