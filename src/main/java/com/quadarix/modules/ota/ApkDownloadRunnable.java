/*
 * Streams the APK at DeviceIdentity.getFilePath() into the app's private file MoreTV.apk on a
 * worker thread and reports progress through the updater's progressHandler. Message 1 means the
 * percentage changed; message 2 means the download ended, so the handler closes the dialog and
 * installs. On any exception the dialog is cancelled and InvalidApkRunnable is posted to the
 * WebView's thread.
 */
package com.quadarix.modules.ota;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.quadarix.modules.DebugLog;

class ApkDownloadRunnable implements Runnable {
	
	final OtaUpdater updater;

	ApkDownloadRunnable(OtaUpdater theUpdater) {
		updater = theUpdater;
	}
	
	@Override
	public void run() {

		int sum = 0;

		try {
			URL url = new URL(DeviceIdentity.getFilePath());
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.connect();
			int len = con.getContentLength();
			DebugLog.log("OTA", "server len:"+len);

			InputStream ips = con.getInputStream();

			FileOutputStream ops = OtaUpdater.appContext
					.openFileOutput("MoreTV.apk",
							Context.MODE_WORLD_READABLE);

			byte[] buffer = new byte[512];

			int readBytes = 0;

			while (true) {

				readBytes = ips.read(buffer);
				if (readBytes == -1) {
					// End of stream also counts as completion, so a reply without a known length
					// still leads to the install step.
					updater.progressHandler.sendEmptyMessage(2);
					break;
				}
				
				ops.write(buffer, 0, readBytes);
				ops.flush();
				
				sum += readBytes;
				// The float cast keeps the division from truncating: 256 of 1024 bytes gives 25.
				updater.progressValue = (int) ((float) sum / len * 100);

				updater.progressHandler.sendEmptyMessage(1);

				if (sum == len) {
					updater.progressHandler.sendEmptyMessage(2);
					break;
				}

				
				// The flag is checked only after a chunk has been written, and a cancelled loop
				// sends neither message.
				if (updater.downloadCancelled) {
					break;
				}
			}
			ops.close();
			ips.close();
		} catch (Exception e) {
			updater.progressDialog.cancel();
			updater.webView.post(new InvalidApkRunnable(updater));
		}
	}
}
