/*
 * Periodic task: unless donotUpdate is set, it asks the service whether an update exists and
 * stores the answer as isUpdate in the updateCheck preferences. LaterDialogListener sets
 * donotUpdate and stores false, which halts these checks.
 */
package com.quadarix.modules.ota;

import android.content.Context;
import android.util.Log;

import java.util.TimerTask;

final class UpdateCheckTask extends TimerTask {

	final CheckUpdateService service;
	
	UpdateCheckTask(CheckUpdateService theService) {
		service = theService;
	}
	
	@Override
	public void run() {

		if (!UpdateManager.donotUpdate) {
			boolean isUpdate = service.checkUpdate();
			Log.i("updateCheck", "isUpate---------->" + isUpdate);
			service.getSharedPreferences("updateCheck", Context.MODE_PRIVATE)
					.edit().putBoolean("isUpdate", isUpdate).commit();
		}

	}
}
