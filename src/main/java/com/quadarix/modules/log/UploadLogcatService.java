package com.quadarix.modules.log;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Debug service: while it runs, this process's logcat output is captured and uploaded by
 * LogCatHelper; destroying it stops the capture.
 */
public class UploadLogcatService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported. The service is only started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Initialised before the starter runs, so getInstance() in onDestroy finds the helper.
		LogCatHelper.init(this);
		new LogcatStarter(this).start();
	}

	@Override
	public void onDestroy() {
		LogCatHelper.getInstance().stop();
		super.onDestroy();
	}

}
