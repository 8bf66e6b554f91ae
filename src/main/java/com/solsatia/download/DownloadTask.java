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
	private int priority;
	private int status;
	private int downloadSize;
	private int startPos;
	private int endPos;
	private int retryCount;
	private int fileSize;
	private int threadCount;
	private String remark;
	private String checksum;
	private Date createTime;
	private int mode;
	private String path;

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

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

	public int getEndPos() {
		return endPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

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

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(int downloadSize) {
		this.downloadSize = downloadSize;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public int getStartPos() {
		return startPos;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	public int getFileSize() {
		return fileSize;
	}
 
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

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
		return super.clone();
	}

}
