/*
 * Backs the mandatory-update dialog's exit button. It closes the dialog and kills the app's own
 * process, so declining a forced update ends the app.
 */
package com.quadarix.modules.ota;

import android.content.DialogInterface;
import android.os.Process;

class ExitDialogListener implements DialogInterface.OnClickListener {

	final UpdateMessageHandler handler;

	ExitDialogListener(UpdateMessageHandler updateHandler) {
		handler = updateHandler;
	}

	@Override
	public void onClick(DialogInterface dlg, int n) {
		dlg.cancel();
		Process.killProcess(Process.myPid());

	}
}
