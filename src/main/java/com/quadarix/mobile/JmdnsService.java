/*
 * Android service that starts mDNS registration on creation and withdraws it on destruction; it
 * cannot be bound and is not restarted if killed.
 */
package com.quadarix.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JmdnsService extends Service {
	
	JmdnsRegistrar registrar;

	public void startRegistration()
	{
		// registerService does network I/O, so it runs on its own thread rather than the main
		// thread.
		Thread thread = new Thread(new JmdnsStarter(this));
		thread.start();
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		startRegistration();
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		
		
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		// registrar is assigned by the starter thread, so it is null if that thread has not
		// reached its first line yet.
		registrar.unregisterService();
		super.onDestroy();
	}

}
