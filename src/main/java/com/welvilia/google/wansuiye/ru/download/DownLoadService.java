/*
 * Runs each download in two threads, one after the other. A probe thread posts its result to
 * mHandler on the main looper, and mHandler then starts DownloadThread. That thread streams the
 * body into the target file from the bean's finished offset. Progress and failure leave the
 * service only as broadcasts limited to this app's package.
 */
package com.welvilia.google.wansuiye.ru.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file: "action_start" probes it with LinkURLThread, then the body is written into
 * the sized file off the main thread, broadcasting "action_update" with the percentage done and
 * "action_failed" when the probe or the transfer fails. "action_stop" comes through
 * startForegroundService, so the service goes to the foreground before it stops.
 */
public class DownLoadService extends Service {
	public static final String ACTION_START = "action_start";
	public static final String ACTION_STOP = "action_stop";
	public static final String ACTION_UPDATE = "action_update";
	public static final String ACTION_FAILED = "action_failed";
	public static final String FILE_BEAN = "send_file_bean";
	public static final String LOADED_LENGTH = "send_loaded_length";
	private static final String CHANNEL_ID = "download";

	/** LinkURLThread hands the probed FileBean back with what 0, or what 1 if the probe fails. */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				new DownloadThread((FileBean) msg.obj).start();
			} else if (msg.what == 1) {
				broadcast(new Intent(ACTION_FAILED));
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Calling equals on the constant lets an intent with no action match neither branch
		// instead of throwing.
		if (ACTION_START.equals(intent.getAction())) {
			FileBean fileBean = (FileBean) intent.getSerializableExtra(FILE_BEAN);
			new LinkURLThread(fileBean, mHandler).start();
		} else if (ACTION_STOP.equals(intent.getAction())) {
			// Notification channels exist only from API 26. Creating one again with the same ID
			// does not add a second channel, so repeated stops do no harm.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Download", NotificationManager.IMPORTANCE_LOW));
				startForeground(1, new Notification.Builder(this, CHANNEL_ID)
						.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.build());
			}
			stopSelf();
		}
		// Not sticky: if the system kills the service it is not recreated, so an interrupted
		// download does not resume by itself.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void broadcast(Intent intent) {
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private class DownloadThread extends Thread {
		private final FileBean mFileBean;

		DownloadThread(FileBean fileBean) {
			mFileBean = fileBean;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(mFileBean.getUrl()).openConnection();
				conn.setConnectTimeout(5000);
				long finished = mFileBean.getFinished();
				// Mode rwd writes file content through to storage on every write, so the bytes
				// counted in finished are on disk when progress is broadcast.
				try (InputStream input = conn.getInputStream();
					 RandomAccessFile file = new RandomAccessFile(new File(mFileBean.getDir(), mFileBean.getFileName()), "rwd")) {
					file.seek(finished);
					byte[] buffer = new byte[4096];
					// Starting at -1 means the first chunk always broadcasts, even when it rounds
					// down to 0%.
					int percent = -1;
					int len;
					while ((len = input.read(buffer)) != -1) {
						file.write(buffer, 0, len);
						finished += len;
						// Long arithmetic keeps finished * 100 from overflowing on large files.
						// For example, length 2,000,000 and finished 1,004,096 give 50. A
						// broadcast fires only when this whole-number percent changes.
						int done = (int) (finished * 100 / mFileBean.getLength());
						if (done != percent) {
							percent = done;
							broadcast(new Intent(ACTION_UPDATE).putExtra(LOADED_LENGTH, percent));
						}
					}
				}
				// A stream that ends early leaves finished below the length and counts as a
				// failure. Because of integer division, 100 is first reached only when finished
				// equals the length, so a complete download ends with an update carrying 100.
				if (finished < mFileBean.getLength()) {
					broadcast(new Intent(ACTION_FAILED));
				}
			} catch (Exception e) {
				e.printStackTrace();
				broadcast(new Intent(ACTION_FAILED));
			} finally {
				// conn stays null if the URL is malformed or openConnection throws.
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
