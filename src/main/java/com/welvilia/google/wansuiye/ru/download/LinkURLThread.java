/*
 * Runs on a worker thread to check a download URL before the download itself. It sends a GET
 * request and, on HTTP 200 with a positive length, creates the folder and reserves a file of that
 * size. It then stores the length on the FileBean and passes the bean to the handler as message 0.
 * Any exception sends message 1 instead.
 */
package com.welvilia.google.wansuiye.ru.download;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 连接网络下载文件的线程，能够返回下载的状态信息，文件的基本信息
 * */
public class LinkURLThread extends Thread {
	private FileBean mFileBean;
	private Handler mHandler;
	public LinkURLThread(FileBean fileBean, Handler handler) {
		this.mFileBean = fileBean;
		this.mHandler = handler;
	}
	
	@Override
	public void run() {
		HttpURLConnection conn = null;
		RandomAccessFile randomAccessFile = null;
		try {
			URL url = new URL(mFileBean.getUrl());
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			// A response other than 200, or a length that is not positive, ends the thread without
			// sending any message.
			int code = conn.getResponseCode();
			if(code == HttpURLConnection.HTTP_OK) {
				//获取文件的总长度
				long length = conn.getContentLength();
				if(length <= 0) {
					return;
				}
				//判断文件夹是否存在
				File mkdir = new File(mFileBean.getDir());
				if(!mkdir.exists()) {
					// mkdir creates only the last folder, so the parent folders must already
					// exist.
					mkdir.mkdir();
				}
				File file = new File(mkdir, mFileBean.getFileName());
				// Setting the length here reserves the file at full size; "rwd" writes file
				// contents to disk right away.
				randomAccessFile = new RandomAccessFile(file, "rwd");
				randomAccessFile.setLength(length);
				mFileBean.setLength(length);
				//将文件的长度通过handler传递出去
				Message msg = mHandler.obtainMessage(0, mFileBean);
				msg.sendToTarget();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed probe is handed back with what 1, so the caller hears of it.
			mHandler.obtainMessage(1, mFileBean).sendToTarget();
		} finally {
			if(conn != null) {
				conn.disconnect();
			}
			if(randomAccessFile != null) {
				try {
					randomAccessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
