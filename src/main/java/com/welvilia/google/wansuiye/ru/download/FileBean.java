package com.welvilia.google.wansuiye.ru.download;

import java.io.Serializable;

/**
 * One file to download: where from, where to, its length and how much of it is done. Travels as
 * the Intent extra "send_file_bean".
 */
public class FileBean implements Serializable {
	private int id;
	private String url;
	private String fileName;
	private long length;
	/**
	 * Bytes already written. DownLoadService starts writing at this offset and counts the
	 * percentage on from it.
	 */
	private long finished;
	private String dir;

	public FileBean(int id, String url, String fileName, long length, long finished, String dir) {
		this.id = id;
		this.url = url;
		this.fileName = fileName;
		this.length = length;
		this.finished = finished;
		this.dir = dir;
	}

	public String getUrl() {
		return url;
	}

	public String getFileName() {
		return fileName;
	}

	public String getDir() {
		return dir;
	}

	public long getLength() {
		return length;
	}

	/**
	 * DownLoadService divides by this length for the percentage, so it must be above zero before
	 * the transfer starts.
	 */
	public void setLength(long length) {
		this.length = length;
	}

	public long getFinished() {
		return finished;
	}
}
