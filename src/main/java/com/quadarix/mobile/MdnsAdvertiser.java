/*
 * Advertises this device on the local network over multicast DNS with JmDNS, using the service
 * type _MoreTVSTBS._tcp.local. start holds a Wi-Fi multicast lock, works out the device's IPv4
 * address and registers a service whose TXT map carries a base URL built from
 * HttpServerManager.port. stop unregisters the service, closes JmDNS and releases the lock. stop
 * needs a prior start, because multicastLock is only created there.
 */
package com.quadarix.mobile;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.quadarix.cache.HttpServerManager;
import com.quadarix.util.DeviceUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class MdnsAdvertiser {
	private Context context;
	private android.net.wifi.WifiManager.MulticastLock multicastLock;
	private JmDNS jmdns = null;
	private ServiceInfo serviceInfo;
	private String baseUrl;

	public MdnsAdvertiser(Context context) {
		this.context = context;
	}

	public void start() {
		WifiManager wifimanager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		multicastLock = wifimanager.createMulticastLock("stbfindmb");
		// Because the lock is reference-counted, each acquire needs its own release; stop releases
		// it once.
		multicastLock.setReferenceCounted(true);
		multicastLock.acquire();

		InetAddress inetAddress;
		byte[] bytes;
		try {
			// the Wi-Fi address is an int with the first octet in the lowest byte
			int ipByteAddress = wifimanager.getConnectionInfo().getIpAddress();
			// For example, the int 0x0201A8C0 gives the bytes C0, A8, 01, 02, which is
			// 192.168.1.2.
			bytes = new byte[] { (byte) (ipByteAddress & 0xFF),
					(byte) (ipByteAddress >> 8 & 0xFF),
					(byte) (ipByteAddress >> 16 & 0xFF),
					(byte) (ipByteAddress >> 24 & 0xFF) };
			inetAddress = InetAddress.getByAddress(bytes);

			jmdns = JmDNS.create(inetAddress, "moretv_stb");

			String localIpAddress = inetAddress.getHostAddress();

			if (("0.0.0.0").equals(localIpAddress)) {

				localIpAddress = DeviceUtils.getLocalIpAddress();
				Log.i("jmdns LocalIpAddress", "有线ip" + localIpAddress);

			}
			Map<String, String> serviceData = new HashMap<String, String>();
			baseUrl = "http://" + localIpAddress + ":"
					+ HttpServerManager.port + "/?Action=";
			String lastOctet = localIpAddress.substring(localIpAddress
					.lastIndexOf(".") + 1);
			serviceData.put("stb_device_ip", localIpAddress);
			serviceData.put("stb_Brand", "MoreTV");
			serviceData.put("stb_Name", "MoreTV—" + lastOctet);
			serviceData.put("stb_BaseOS", "Android-4.0");
			serviceData.put("stb_Version", "MoreTV-1.0");
			serviceData.put("stb_MoreTVBox", "");
			serviceData.put("stb_Location_url", baseUrl);
			// The advertised service port is fixed at 8055; the HTTP server's real port appears
			// only inside stb_Location_url.
			serviceInfo = ServiceInfo.create("_MoreTVSTBS._tcp.local.",
					"MoreTV-box" + "@" + "-" + lastOctet, 8055, 0, 0,
					serviceData);

			jmdns.registerService(this.serviceInfo);

		} catch (IOException e) {
			// On failure, JmDNS is closed, but the multicast lock stays held until stop is called.
			if (jmdns != null) {
				try {
					jmdns.close();
				} catch (IOException ioexception) {
				}
			}
		}

	}

	public void stop() {
		if (jmdns != null) {
			jmdns.unregisterAllServices();
			try {
				jmdns.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			jmdns = null;

		}
		// Sits outside the null check, so the lock is released even when start failed after
		// acquiring it.
		multicastLock.release();

	}

}
