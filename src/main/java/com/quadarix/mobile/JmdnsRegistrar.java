/*
 * Advertises this device on the local network over multicast DNS. registerService takes a Wi-Fi
 * multicast lock, builds an address from the Wi-Fi IP, starts a JmDNS responder on it and
 * registers one _MoreTVSTBS._tcp service. That service's TXT values carry the IP and an HTTP
 * action URL built from HttpServer.port. unregisterService withdraws the services, closes the
 * responder and releases the lock, so it is meant to follow registerService.
 */
package com.quadarix.mobile;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import com.quadarix.d.HttpServer;
import com.quadarix.util.DeviceUtils;

public class JmdnsRegistrar {

	private Context appContext;
	private JmDNS jmdns = null;
	private MulticastLock multicastLock;
	
	private ServiceInfo serviceInfo;

	private String actionUrl;

	public JmdnsRegistrar(Context ctx) {
		appContext = ctx;
	}
	
	public void registerService() {
		
		WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		
		multicastLock = wifi.createMulticastLock("stbfindmb");
		// With reference counting, each acquire needs its own release; unregisterService supplies
		// the release for this acquire.
		multicastLock.setReferenceCounted(true);
		multicastLock.acquire();
		try {
			WifiInfo wifiinfo = wifi.getConnectionInfo();
			int intaddr = wifiinfo.getIpAddress();

			// getIpAddress packs the address low byte first, so 0x0101A8C0 unpacks to bytes C0 A8
			// 01 01, that is 192.168.1.1.
			byte[] byteaddr = new byte[] { (byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff), (byte) (intaddr >> 16 & 0xff),
					(byte) (intaddr >> 24 & 0xff) };
			
			InetAddress addr = InetAddress.getByAddress(byteaddr);
			jmdns = JmDNS.create(addr, "streambox_stb");
			
			String ip = addr.getHostAddress();
			if("0.0.0.0".equals(ip))
			{
				ip=DeviceUtils.getLocalIpAddress();
				Log.i("jmdns LocalIpAddress", "有线ip"+ip);
			}
			Map<String, String> values = new HashMap<String, String>();
			actionUrl="http://" +ip + ":" + HttpServer.port + "/?Action=";

			String lastOctet=ip.substring(ip.lastIndexOf(".")+1);
			
			values.put("stb_device_ip", ip);
			values.put("stb_Brand", "StreamBox");
			values.put("stb_Name", "StreamBox—" + lastOctet);
			values.put("stb_BaseOS", "Android-4.0");
			values.put("stb_Version", "StreamBox-1.0");
			values.put("stb_MoreTVBox", "");
			values.put("stb_Location_url",actionUrl);

			serviceInfo=ServiceInfo.create("_MoreTVSTBS._tcp.local.", "StreamBox-box@"+"-"+lastOctet, 8055,0,0, values);
			jmdns.registerService(serviceInfo);
			
		}catch(IOException e){
			// If the responder was created before the failure it is closed here, though jmdns
			// still refers to it.
			if (jmdns != null) {
				try {
					jmdns.close();
				} catch (IOException e1) {}
			}
		}			
	}
	
	public void unregisterService() {
		

		if(jmdns!=null){
			jmdns.unregisterAllServices();
			try {
				jmdns.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			jmdns = null;
		}
		// multicastLock is only assigned in registerService, so this call needs registerService to
		// have run first.
		multicastLock.release();
		
	}


}
