/*
 * Downloads the update package from the URL held in OtaInfo into the app's private file TvApp.apk
 * on a worker thread, in 512-byte chunks. After each chunk the percentage goes into the shared
 * UpdateManager field downloadProgress and code 1 is sent to its progressHandler. Code 2 signals
 * completion. The loop also stops once the manager's downloadCancelled flag is set.
 */
package com.quadarix.modules.ota;

import android.content.Context;

import com.quadarix.modules.DebugLog;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class ApkDownloadTask implements Runnable {
	final UpdateManager manager;

	ApkDownloadTask(UpdateManager updateManager) {
		manager = updateManager;
	}

	@Override
	public void run() {
		try {
			URL url = new URL(OtaInfo.getFilePath());
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.connect();
			// 获取文件大小
			int length = connection.getContentLength();
			DebugLog.log("OTA", "server len:" + length);
			InputStream is = connection.getInputStream();
			FileOutputStream fos = manager.context.openFileOutput(
					"TvApp.apk", Context.MODE_WORLD_READABLE);
			byte[] buff = new byte[512];
			int downSize = 0;
			do {
				int numread = is.read(buff);
				if (numread == -1) {
					manager.progressHandler.sendEmptyMessage(2);
					break;
				}
				fos.write(buff, 0, numread);
				fos.flush();
				downSize += numread;
				// Percent done, e.g. 256000 of 1024000 bytes gives 25; the float cast keeps the
				// division from truncating to 0.
				manager.downloadProgress = (int) ((float) downSize
						/ length * 100);
				manager.progressHandler.sendEmptyMessage(1);
				// Completion is signalled as soon as the declared length is reached, without
				// waiting for end of stream.
				if (downSize == length) {
					manager.progressHandler.sendEmptyMessage(2);
					break;
				}
			} while (!(manager.downloadCancelled));
			fos.close();
			is.close();
		} catch (Exception e) {
			// A bad URL, an I/O error or any other exception closes the progress dialog and posts
			// an InvalidApkRunnable to the web view.
			manager.progressDialog.cancel();
			manager.webView.post(new InvalidApkRunnable(manager));
		}
	}
}
