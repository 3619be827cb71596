/*
 * Checks that the started program advertises its phone server over mDNS. The Wi-Fi connection info
 * is faked to loopback and the activity is launched. The JmdnsService start request is then found
 * among the application's started services and created by hand. A separate JmDNS instance, acting
 * as a phone, lists the service type and reads the text record.
 */
package com.quadarix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.quadarix.d.HttpServer;
import com.quadarix.tvapp.MoreTVWebActivity;
import com.quadarix.tvapp.StartTest;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

/** The started program asks for JmdnsService, which advertises the phone server by mDNS (on loopback here). */
@RunWith(RobolectricTestRunner.class)
public class JmdnsServiceTest {

	ActivityController<MoreTVWebActivity> controller;
	ServiceController<JmdnsService> service;
	JmDNS phone;

	/**
	 * The phone's JmDNS is closed first, then the service, the activity and the servers.
	 */
	@After
	public void tearDown() throws Exception {
		if (phone != null)
			phone.close();
		if (service != null)
			service.destroy();
		controller.pause().stop().destroy();
		StartTest.stopServers();
	}

	@Test
	public void advertisesTheServerUrlOfThisBox() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		shadowOf(wifi).setInetAddress(loopback);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(MoreTVWebActivity.class, launcher).setup();
		Intent started = null;
		// Polls up to 200 times; it sleeps only when no start request is queued, and other
		// services' intents are skipped at once.
		for (int i = 0; i < 200 && started == null; i++) {
			Intent next = shadowOf(app).getNextStartedService();
			if (next != null && JmdnsService.class.getName().equals(next.getComponent().getClassName()))
				started = next;
			else if (next == null)
				Thread.sleep(50);
		}
		assertNotNull(started);
		// Robolectric records started services without running them, so the service is built from
		// the found intent and created here.
		service = Robolectric.buildService(JmdnsService.class, started).create();

		phone = JmDNS.create(loopback, "phone");
		ServiceInfo[] found = {};
		// Lists the service type up to 8 times with 1500 ms timeouts until the box appears.
		for (int i = 0; i < 8 && found.length == 0; i++)
			found = phone.list("_MoreTVSTBS._tcp.local.", 1500);
		assertEquals(1, found.length);
		assertEquals("StreamBox-box@-1", found[0].getName());
		// its address may come before its text record (an empty one counts as data): resolve it until the text is there
		ServiceInfo info = null;
		for (int i = 0; i < 8 && (info == null || info.getPropertyString("stb_Location_url") == null); i++)
			info = phone.getServiceInfo("_MoreTVSTBS._tcp.local.", found[0].getName(), 1500);
		// The URL is built from the loopback address and the phone server's port, ending in
		// ?Action=.
		assertEquals("http://127.0.0.1:" + HttpServer.port + "/?Action=", info.getPropertyString("stb_Location_url"));
		assertEquals("127.0.0.1", info.getPropertyString("stb_device_ip"));
	}
}
