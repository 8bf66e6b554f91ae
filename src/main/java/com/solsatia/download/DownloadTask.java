/*
 * Mutable record of a download's identity, target file and byte-range progress. It is copied with
 * clone and printed field by field through reflection. The file path joins the shared download
 * directory with fileName. The range fields startPos, endPos, downloadSize and blockSize tell a
 * worker where to resume and when its range counts as complete.
 */
package com.solsatia.download;

import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;

/**
 * 下载任务信息
 */
public class DownloadTask implements Cloneable {

	private int id;
	private String name;
	private String fileName;
	private String url;
	private int threadId;
	private int status;
	private int downloadSize;
	private int endPos;
	private int blockSize;
	/**
	 * Read and incremented by the listener when status 8 triggers a restart.
	 */
	private int retryCount;
	private int fileSize;
	private int startPos;
	private String packageName;
	private String checksum;
	private Date createTime;
	private int mode;
	private String version;

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Builds the external storage root followed by Download/jcache/. The path ends with a
	 * separator so a file name can be appended directly.
	 */
	public static String getDownloadDir() {
		StringBuilder dir = new StringBuilder();
		dir.append(Environment.getExternalStorageDirectory().getAbsolutePath()).append(File.separator);
		dir.append("Download").append(File.separator);
		dir.append("jcache").append(File.separator);
		return dir.toString();
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	/**
	 * A null fileName makes the path end in the text "null", because of string concatenation.
	 */
	public String getFilePath() {
		return getDownloadDir() + getFileName();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getThreadId() {
		return threadId;
	}

	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(int downloadSize) {
		this.downloadSize = downloadSize;
	}

	public int getStartPos() {
		return startPos;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public int getFileSize() {
		return fileSize;
	}
 
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * Only status 0 counts as idle. Status has no getter, so this is its only reader here.
	 */
	public boolean isIdle() {
		return status == 0;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	/**
	 * No setter exists in this class, so a task built with the no-argument path keeps a null
	 * createTime.
	 */
	public Date getCreateTime() {
		return createTime;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public String toString() {
		// Lists the declared fields of the runtime class. Each field's access failure is caught on
		// its own, so the remaining fields still print.
		StringBuffer sb = new StringBuffer();
		Class<?> cls = this.getClass();
		Field[] fields = cls.getDeclaredFields();
		sb.append(cls.getName() + "{");
		try {
			for (Field f : fields) {
				f.setAccessible(true);
				try {
					sb.append("\n  " + f.getName() + ":" + f.get(this));
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		sb.append("\n}");
		return sb.toString();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy. The clone shares the same createTime Date and
		// strings, while its int progress fields become independent copies.
		return super.clone();
	}

}
