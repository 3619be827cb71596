/*
 * Handles the optional-update dialog's install button. It applies the same file-and-hash check as
 * the forced dialog to TvApp.apk, then either opens the download progress dialog or starts the
 * package installer and kills the app's process.
 */
package com.quadarix.modules.ota;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import java.io.File;
import java.io.IOException;

import com.quadarix.util.UrlKeyHasher;

class InstallDialogListener implements DialogInterface.OnClickListener {

	final UpdateMessageHandler handler;

	InstallDialogListener(UpdateMessageHandler updateHandler) {
		handler = updateHandler;
	}

	@Override
	public void onClick(DialogInterface dlg, int n) {

		File apkfile = new File(UpdateManager.context.getFilesDir() + "/TvApp.apk");

		String apkFileHash = null;

		try {
			apkFileHash = UrlKeyHasher.md5OfFile(apkfile);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Any of three failures sends the user to a fresh download: no file, a hashing error that
		// leaves the hash null, or a hash that differs from the server's.
		if (!apkfile.exists() || apkFileHash == null || !apkFileHash.equals(OtaInfo.getFileHash())) {

			handler.updater.showProgressDialog();

		} else {// 安装
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
			UpdateManager.context.startActivity(intent);

			Process.killProcess(Process.myPid());

		}
	}
}
