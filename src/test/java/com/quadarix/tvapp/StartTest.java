package com.quadarix.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.quadarix.d.HttpServer;
import com.quadarix.proxy.HttpAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test builds the launcher activity, whose start thread opens the phone server on 12580 and
 * the agent on 12581; tearDown stops both so the ports are free for the next test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	ActivityController<MoreTVWebActivity> controller;

	/** GETs url, retrying while the server thread is still starting; returns the status and the body. */
	static String get(String url) throws Exception {
		Exception last = null;
		// Up to 100 tries about 100 ms apart, so about 10 s. Only a refused connection is retried;
		// any other I/O failure ends the test.
		for (int i = 0; i < 100; i++) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				c.setConnectTimeout(2000);
				c.setReadTimeout(5000);
				// getInputStream throws for a status of 400 or more, so those bodies come from the
				// error stream, which may be null when there is no body.
				InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; in != null && (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
				return c.getResponseCode() + " " + out.toString("UTF-8");
			} catch (java.net.ConnectException e) {
				last = e;
				Thread.sleep(100);
				// This thread is Robolectric's main thread, so messages posted to the main looper
				// only run when it is idled here.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// last is never null here, because the loop only runs out after 100 refused connections.
		throw last;
	}

	/** Stops the two servers the activity's start thread opened. */
	public static void stopServers() {
		HttpServer.getInstance().stop();
		// the next start hands the handler over again; tests wait for it to know the server is open
		ReflectionHelpers.setField(HttpServer.getInstance(), "handler", null);
		HttpAgent agent = HttpAgent.getInstance();
		((com.quadarix.http.HttpServer) ReflectionHelpers.getField(agent, "server")).stop();
		ReflectionHelpers.setField(agent, "started", false);
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		stopServers();
		// the paused state stays behind in the process: later tests that call the phone server expect a running app
		TvAppStatus.setState(0);
	}

	@Test
	public void startsFromTheLauncherWithLoadingPageBridgeAndServers() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof MyApplication);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(MoreTVWebActivity.class, launcher).setup();
		WebView webView = controller.get().findViewById(R.id.mwebview);

		assertEquals("file:///android_asset/moretvlocal/loading.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(shadowOf(webView).getJavascriptInterface("MORETV") instanceof JsInterface);

		// This is the exact body the phone server sends for ping, unquoted ok included.
		assertEquals("200 {\"result\":ok}", get("http://127.0.0.1:12580/?Action=ping"));
		String agent = get("http://127.0.0.1:12581/?Action=agent&SessionId=1&PlayAction=start&ext=m3u8");
		assertTrue(agent, agent.startsWith("200 ") && agent.contains("Your Request is OK"));
	}
}
