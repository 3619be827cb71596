/*
 * Receives the direct download's messages on the Looper of the thread that created it. Code 1
 * refreshes the bar and percent label from progressValue. Code 2 closes the dialog and runs
 * installApk. Other codes are ignored.
 */
package com.quadarix.modules.ota;

import android.os.Handler;
import android.os.Message;

class DownloadProgressHandler extends Handler {

	final OtaUpdater updater;
	
	DownloadProgressHandler(OtaUpdater theUpdater) {
		updater = theUpdater;
	}
	
	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {
		case 1:
			updater.progressBar.setProgress(updater.progressValue);
			updater.progressText.setText(updater.progressValue + "%");
			break;

		case 2:

			updater.progressDialog.cancel();
			updater.installApk();

			break;
		default:
			break;
		}
	};
};
