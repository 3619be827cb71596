/*
 * Broadcast receiver that reads the incoming intent's "action" extra and compares it to "start",
 * then "stop". peekService defers to the base class.
 */
package com.quadarix.tvapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class TvStartReceiver extends BroadcastReceiver {
	public TvStartReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// The intent must carry extras with an "action" key, since both lookups are dereferenced
		// directly.
		if (intent.getExtras().get("action").equals("start"))
		{
		}
		else  if (intent.getExtras().get("action").equals("stop"))
		{
		}
	}


	@Override
	public IBinder peekService(Context myContext, Intent service) {
		return super.peekService(myContext, service);
	}


}
