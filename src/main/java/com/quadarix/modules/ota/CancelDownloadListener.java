/*
 * Handles the progress dialog's cancel button by dismissing the dialog and setting the updater's
 * downloadCancelled flag, which the direct download loop polls.
 */
package com.quadarix.modules.ota;

import android.content.DialogInterface;

class CancelDownloadListener implements DialogInterface.OnClickListener {

	final UpdateManager updater;
	
	CancelDownloadListener(UpdateManager theUpdater) {
		updater = theUpdater;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		updater.downloadCancelled = true;
	}
}
