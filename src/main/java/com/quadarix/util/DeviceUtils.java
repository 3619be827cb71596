/*
 * Static device and network queries: app presence, first non-loopback IPv4 address, MAC addresses,
 * connectivity state, and opening wireless settings. Most methods use MoreTVWebActivity.context,
 * which must be non-null when they are called. The MAC helpers strip colons on most paths and fall
 * back to the fixed "AABBCCDDEEFF". loadFileAsString is the shared reader for the sysfs MAC file.
 */
package com.quadarix.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.quadarix.tvapp.MoreTVWebActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DeviceUtils {

	/**
	 * GET_UNINSTALLED_PACKAGES also matches packages removed but with data kept. A failed lookup
	 * throws NameNotFoundException, which becomes false.
	 */
	public static boolean checkAppExist(String packagename) {
		boolean b = false;
		if (null == (packagename) || "".equals(packagename))
			return false;
		try {
			MoreTVWebActivity.context.getPackageManager()
					.getApplicationInfo(packagename,
							PackageManager.GET_UNINSTALLED_PACKAGES);
			b = true;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return b;
	}

	public static String getLocalIpAddress() {
		// Returned when no interface has a non-loopback IPv4 address or enumeration throws.
		// Otherwise the result is the first match in interface enumeration order.
		String result = "0.0.0.0";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (inetAddress instanceof Inet4Address) {
							return inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("WifiPreference IpAddress", ex.toString());
		}

		return result;
	}

	public static String getMacAddress() {
		String mac = null;
		try {
			// Example: "00:1a:2b:3c:4d:5e\n" becomes uppercase, keeps its first 17 chars
			// "00:1A:2B:3C:4D:5E" and then becomes "001A2B3C4D5E". Only an IOException falls back
			// to Wi-Fi.
			mac = DeviceUtils.loadFileAsString("/sys/class/net/eth0/address")
					.toUpperCase().substring(0, 17).replace(":", "");
		} catch (IOException ex) {
			WifiManager wifimanage = (WifiManager) MoreTVWebActivity.context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiinfo = (wifimanage == null) ? null : wifimanage
					.getConnectionInfo();
			// The Wi-Fi value is returned as the manager gives it, colons included.
			mac = (wifiinfo == null) ? null : wifiinfo.getMacAddress();
			if (mac == null)
				mac = "AABBCCDDEEFF";
		}
		return mac;
	}

	public static String getWifiMac() {
		String macSerial = "";
		try {
			WifiManager wm = (WifiManager)MoreTVWebActivity.context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = null;
			if (wm == null)
				info = null;
			else
				info = wm.getConnectionInfo();
			// A null manager leaves info null, so this throws and the catch returns the fixed
			// fallback.
			macSerial = info.getMacAddress();
			if (macSerial == null) {
				macSerial = "AABBCCDDEEFF";
			}
		} catch (Exception ex) {
			macSerial = "AABBCCDDEEFF";
		}
		// Colons are removed here, so both the reported and fallback values come back without
		// separators.
		return macSerial.replace(":", "");
	}

	public static String getNetWorkMacAddress() {
		// Returned unchanged when the eth0 file cannot be read.
		String netmac = "AABBCCDDEEFF";
		try {
			netmac = DeviceUtils.loadFileAsString("/sys/class/net/eth0/address")
					.toUpperCase().substring(0, 17).replace(":", "");
		} catch (IOException ex) {

		}
		return netmac;
	}

	public static String loadFileAsString(String filePath) throws IOException {
		// Reads the whole file in 1024-char chunks using the platform default charset.
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) != -1) {
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
		}
		reader.close();
		return fileData.toString();
	}

	public static boolean isOnLineNet() {
		boolean res = false;
		ConnectivityManager manager = (ConnectivityManager) MoreTVWebActivity.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection, so the result stays false.
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		if (networkinfo != null) {
			res = networkinfo.isAvailable();
		}

		return res;
	}

	public static void setNetWork() {
		String settingPage = "com.android.settings";
		// Opens wireless settings only when the settings package is found. Otherwise it does
		// nothing.
		if (DeviceUtils.checkAppExist(settingPage)) {
			MoreTVWebActivity.context.startActivity(new Intent(
					android.provider.Settings.ACTION_WIRELESS_SETTINGS));
		}
	}

}
