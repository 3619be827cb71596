/*
 * Application subclass that stores itself as a static singleton on start and starts ACRA crash
 * reporting. Each report then carries the device MAC address and a "crash" type tag. The MAC is
 * read from the eth0 sysfs file, or from WifiManager when that file cannot be read.
 */
package com.quadarix.tvapp;

import android.app.Application;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import com.quadarix.util.DeviceUtils;

@ReportsCrashes(formKey = "", formUri = "http://crashreports.example/Service/upload")
public class MyApplication extends Application{

	private static MyApplication instance;
	public static MyApplication getInstance() {
		return instance;
	}
	
	 
	private String getMacAddress() {
		String mac = null;
		try {
			// Uppercases, keeps the first 17 characters and drops colons, e.g. 00:1a:2b:3c:4d:5e
			// becomes 001A2B3C4D5E.
			mac = DeviceUtils.loadFileAsString("/sys/class/net/eth0/address")
					.toUpperCase().substring(0, 17).replace(":", "");
		} catch (IOException e) {
			WifiManager wm = (WifiManager) this.getSystemService(WIFI_SERVICE);
			WifiInfo winfo = wm == null ? null : wm.getConnectionInfo();
			// Any null along this chain, manager or connection info, falls through to the fixed
			// value below.
			String macAddress = winfo == null ? null : winfo.getMacAddress();
			if (macAddress == null)
				macAddress = "AABBCCDDEEFF";
			mac = macAddress;
		}
		return mac;
	}

	@Override 
	public void onCreate() { 
		System.out.println("Application onCreate ------------------ "); 
		super.onCreate(); 
		// Set before ACRA.init, so getInstance() returns this from here on.
		instance=this;
		ACRA.init(this); 
		String mac=getMacAddress();
		ACRA.getErrorReporter().putCustomData("Mac", mac);
		ACRA.getErrorReporter().putCustomData("type", "crash");
	} 

}
