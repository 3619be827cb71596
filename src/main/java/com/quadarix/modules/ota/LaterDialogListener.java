/*
 * Handles the optional dialog's later button by closing the dialog. When the updater's
 * userTriggered flag is set, it also sets donotUpdate, which makes UpdateCheckTask skip its
 * checks, and stores isUpdate false in the updateCheck preferences.
 */
package com.quadarix.modules.ota;

import android.content.Context;
import android.content.DialogInterface;

class LaterDialogListener implements DialogInterface.OnClickListener {

	final UpdateMessageHandler handler;
	
	LaterDialogListener(UpdateMessageHandler updateHandler) {
		handler = updateHandler;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		if (handler.updater.userTriggered) {
			UpdateManager.donotUpdate = true;
			UpdateManager.context.getSharedPreferences("updateCheck",
					Context.MODE_PRIVATE).edit().putBoolean("isUpdate", false)
					.commit();
		}
	}

}
