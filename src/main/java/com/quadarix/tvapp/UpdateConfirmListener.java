/*
 * Dialog button listener that clears bstartlive and then checks for a new version. If version info
 * comes back, it passes that version's download address to ApkUtil to start the download.
 */
package com.quadarix.tvapp;

import android.content.DialogInterface;

import com.quadarix.update.VersionChecker;
import com.quadarix.update.VersionInfo;
import com.quadarix.util.ApkUtil;

class UpdateConfirmListener implements DialogInterface.OnClickListener {
	final MoreTVWebActivity activity;

	UpdateConfirmListener(MoreTVWebActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		// Both dialog buttons clear bstartlive.
		activity.bstartlive = false;
		VersionChecker vr = new VersionChecker();
		VersionInfo vi = vr.checkVersion();
		// A null result means there is no version info, so nothing is downloaded and this listener
		// does not dismiss the dialog.
		if (vi != null) {
			String download = vi.getDownload();
			ApkUtil.startDownload(activity, download);
		}
	}
}
