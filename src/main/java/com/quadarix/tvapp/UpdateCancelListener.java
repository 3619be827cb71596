/*
 * Dialog button listener that clears the activity's bstartlive flag and cancels the dialog without
 * starting any download.
 */
package com.quadarix.tvapp;

import android.content.DialogInterface;

class UpdateCancelListener implements DialogInterface.OnClickListener {
	final MoreTVWebActivity activity;

	UpdateCancelListener(MoreTVWebActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		activity.bstartlive = false;
		dialog.cancel();
	}

}
