package com.quadarix.modules.ota;

import android.os.Handler;
import android.os.Message;

class UpdateProgressHandler extends Handler {
	final UpdateManager manager;

	UpdateProgressHandler(UpdateManager paramManager) {
		manager = paramManager;
	}

	@Override
	public void handleMessage(Message paramMessage) {
		switch (paramMessage.what) {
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
