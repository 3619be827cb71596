/*
 * Applies messages from ApkDownloadTask on the handler's thread: code 1 copies downloadProgress
 * into the bar and percent label, and code 2 closes the dialog and calls installApk.
 */
package com.quadarix.modules.ota;

import android.os.Handler;
import android.os.Message;

class UpdateProgressHandler extends Handler {
	final UpdateManager manager;

	UpdateProgressHandler(UpdateManager updateManager) {
		manager = updateManager;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		default:
			break;
		case 1:
			manager.progressBar.setProgress(manager.downloadProgress);
			manager.percentText.setText(manager.downloadProgress + "%");
			break;
		case 2:
			manager.progressDialog.cancel();
			manager.installApk();
			break;
		}

	}
}
