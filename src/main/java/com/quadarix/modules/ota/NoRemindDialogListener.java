/*
 * Handles the don't-remind button. It closes the dialog and stores noRemind true together with the
 * offered apkVersion in updateCheck, so check() stays silent until the server offers a different
 * version.
 */
package com.quadarix.modules.ota;

import android.content.Context;
import android.content.DialogInterface;

class NoRemindDialogListener implements DialogInterface.OnClickListener {

	final UpdateMessageHandler handler;

	NoRemindDialogListener(UpdateMessageHandler updateHandler) {
		handler = updateHandler;
	}

	@Override
	public void onClick(DialogInterface dlg, int n) {
		dlg.cancel();
		UpdateManager.context.getSharedPreferences("updateCheck",
				Context.MODE_PRIVATE).edit().putBoolean("noRemind", true)
				.putString("apkVersion", OtaInfo.getApkVersion()).commit();
	}
}
