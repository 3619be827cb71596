package com.quadarix.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class IpAddressUtil {

	/**
	 * Wi-Fi IPv4 address as dotted text, "0.0.0.0" when there is none.
	 */
	public static String getIpAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = (wifi == null) ? null : wifi.getConnectionInfo();
		int intaddr = (wifiinfo == null) ? 0 : wifiinfo.getIpAddress();
		// the int holds the address little-endian: the first octet is the lowest byte
		return (intaddr & 0xff) + "." + (intaddr >> 8 & 0xff) + "." + (intaddr >> 16 & 0xff) + "."
				+ (intaddr >> 24 & 0xff);
	}
}
