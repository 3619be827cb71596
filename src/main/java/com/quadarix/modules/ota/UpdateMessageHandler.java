/*
 * Turns the result of check() into a prompt. Only message code 1 is handled, and only when the
 * offered apkVersion differs from the installed version. Update type 0 shows an optional dialog
 * with install, later and don't-remind buttons. Type 1 shows a mandatory one with install and exit
 * buttons. Both dialogs are non-cancelable, so the user must press a button; other update types
 * show nothing.
 */
package com.quadarix.modules.ota;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.quadarix.modules.DebugLog;

class UpdateMessageHandler extends Handler {

	final UpdateManager updater;
	
	UpdateMessageHandler(UpdateManager theUpdater) {
		updater = theUpdater;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			if (OtaInfo.getUpdateType() == 0) {

				// Compared as exact strings, so "2.1" and "2.1.0" count as different versions.
				if (!OtaInfo.getVersion().equals(OtaInfo.getApkVersion())) {
					DebugLog.log("is update", ":update");
					AlertDialog dlg = new AlertDialog.Builder(
							UpdateManager.context)
							.setTitle("有新版本，可更新至：" + OtaInfo.getApkVersion())
							.setMessage(OtaInfo.getDescription().toString())
							.setPositiveButton("立即更新",
									new InstallDialogListener(UpdateMessageHandler.this))
							.setNeutralButton("暂不更新", new LaterDialogListener(UpdateMessageHandler.this))
							.setNegativeButton("不再提醒", new NoRemindDialogListener(UpdateMessageHandler.this))
							.setCancelable(false).create();

					dlg.show();
				}

			} else if (OtaInfo.getUpdateType() == 1) {

				if (!OtaInfo.getVersion().equals(OtaInfo.getApkVersion())) {
					AlertDialog dlg = new AlertDialog.Builder(
							UpdateManager.context)
							.setTitle("有新版本，可更新至：" + OtaInfo.getApkVersion())
							.setMessage(OtaInfo.getDescription().toString())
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
