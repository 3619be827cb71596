package com.quadarix.modules.ota;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.quadarix.modules.DebugLog;

class UpdateMessageHandler extends Handler {

	final OtaUpdater updater;
	
	UpdateMessageHandler(OtaUpdater theUpdater) {
		updater = theUpdater;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			if (DeviceIdentity.getUpdateType() == 0) {

				if (!DeviceIdentity.getVersion().equals(DeviceIdentity.getApkVersion())) {
					DebugLog.log("is update", ":update");
					AlertDialog dlg = new AlertDialog.Builder(
							OtaUpdater.appContext)
							.setTitle("有新版本，可更新至：" + DeviceIdentity.getApkVersion())
							.setMessage(DeviceIdentity.getDescription().toString())
							.setPositiveButton("立即更新",
									new InstallDialogListener(UpdateMessageHandler.this))
							.setNeutralButton("暂不更新", new LaterDialogListener(UpdateMessageHandler.this))
							.setNegativeButton("不再提醒", new NoRemindDialogListener(UpdateMessageHandler.this))
							.setCancelable(false).create();

					dlg.show();
				}

			} else if (DeviceIdentity.getUpdateType() == 1) {

				if (!DeviceIdentity.getVersion().equals(DeviceIdentity.getApkVersion())) {
					AlertDialog dlg = new AlertDialog.Builder(
							OtaUpdater.appContext)
							.setTitle("有新版本，可更新至：" + DeviceIdentity.getApkVersion())
							.setMessage(DeviceIdentity.getDescription().toString())
							.setPositiveButton("立即更新",
									new ForceInstallDialogListener(UpdateMessageHandler.this))
							.setNegativeButton("退出应用", new ExitDialogListener(UpdateMessageHandler.this))
							.setCancelable(false).create();

					dlg.show();
				}
			}
		}
	}
}
