package com.quadarix.notice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.quadarix.modules.ServerConfig;

import java.util.Timer;

/**
 * Polls the notice server for the TV user and shows each notice as a toast. Started again on every
 * portal page load; the timer is set up once, in onCreate.
 */
public class NoticeService extends Service {

	String TAG = "NoticeService";
	String userId = null;
	Timer noticeTimer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "Service onCreate");
		noticeTimer = new Timer();
		// Delay 0 polls at once, then every getUpdateIntervalMs(). Later starts of a running
		// service do not reach onCreate, so no second timer is made.
		noticeTimer.schedule(new NoticePollTask(this), 0L, ServerConfig.getUpdateIntervalMs());
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "Service onDestroy");
		// Stops further polls; a poll that is already running still finishes.
		noticeTimer.cancel();
		super.onDestroy();
	}
}
