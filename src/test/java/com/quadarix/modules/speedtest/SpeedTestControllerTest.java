/*
 * Drives the speed test obtained from the page's MORETV bridge inside a MoreTVWebActivity launched
 * with the UpdateManagerTest helpers. A RemoteStandIn on port 80 serves the source list, the
 * getUrl reply, playlists and segments from a temp folder. RecordingWebView shadows WebView so
 * that every testSpeed javascript: call the controller sends to the page is logged in order. The
 * tests wait on and assert against that log rather than controller state. Two tests use a local
 * com.sun HttpServer to hold a download open or break it, covering stop and failed downloads.
 */
package com.quadarix.modules.speedtest;

import static com.quadarix.modules.ota.UpdateManagerTest.moretv;
import static com.quadarix.modules.ota.UpdateManagerTest.startApp;
import static com.quadarix.modules.ota.UpdateManagerTest.stopApp;
import static com.quadarix.modules.ota.UpdateManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.quadarix.standin.RemoteStandIn;
import com.quadarix.tvapp.MoreTVWebActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** MORETV.testSpeed() against the stand-in (vod.example, api.video-service.example on port 80). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeedTestControllerTest.RecordingWebView.class)
public class SpeedTestControllerTest {

	/** Keeps every javascript: URL the page is given, in order. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Synchronized because the app appends while the test thread polls and copies it. It is
		 * static and so outlives each shadow instance, which is why setUp clears it.
		 */
		static final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// substring(11) removes the 11-character "javascript:" prefix, so entries read like
			// testSpeedEndSource('qiyi'); URLs other than testSpeed calls are not logged.
			if (url.startsWith("javascript:testSpeed"))
				scripts.add(url.substring(11));
			super.loadUrl(url);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	RemoteStandIn server;
	ActivityController<MoreTVWebActivity> controller;

	@Before
	public void setUp() throws Exception {
		server = new RemoteStandIn(tmp.getRoot(), 80);
		RecordingWebView.scripts.clear();
		Context app = RuntimeEnvironment.getApplication();
		// Launches the app through the package's launcher intent, as a user start would.
		controller = startApp(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	@After
	public void tearDown() {
		stopApp(controller);
		server.stop();
	}

	void write(String path, byte[] data) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	@Test
	public void testsEachSourceOfThePageOrderAndReportsToThePage() throws Exception {
		// The served list has only one source, sohu, with two play URLs; qiyi, named below, is not
		// in it.
		write("user/Service/network-test.jsp", ("[{\"source\":\"sohu\",\"playUrl\":[\"http://vod.example/page/sohu.html\","
				+ "\"http://vod.example/page/sohu.mp4\"]}]").getBytes("UTF-8"));
		// The getUrl reply gives one m3u8 URL. The playlist mixes a segment relative to the list
		// (seg0.ts) with a root-relative one (/media/seg1.ts), and both must resolve to the
		// port-80 server.
		write("getUrl", "[{\"curext\":\"m3u8\",\"urllist\":[{\"bitrate\":800,\"dullist\":[{\"url\":\"http://vod.example/media/list.m3u8\"}]}]}]"
				.getBytes("UTF-8"));
		write("media/list.m3u8", "#EXTM3U\n#EXTINF:10,\nseg0.ts\n#EXTINF:10,\n/media/seg1.ts\n#EXT-X-ENDLIST\n".getBytes("UTF-8"));
		write("media/seg0.ts", new byte[300000]);
		write("media/seg1.ts", new byte[300000]);

		SpeedTestController speed = moretv(controller).testSpeed();
		speed.setSourceList("sohu,qiyi");
		speed.start();
		// qiyi's end call is expected to be the last one, so waiting for it means both sources
		// have finished.
		waitFor(() -> RecordingWebView.scripts.contains("testSpeedEndSource('qiyi')"));

		List<String> s = new ArrayList<String>(RecordingWebView.scripts);
		int start = s.indexOf("testSpeedStartSource('sohu')");
		int end = s.indexOf("testSpeedEndSource('sohu')");
		// sohu's block needs at least one call between its start and end, and the call just before
		// the end must be its speed report; the speed figure itself is not checked.
		assertTrue(s.toString(), start >= 0 && end > start + 1 && s.get(end - 1).startsWith("testSpeedSourceSpeed('sohu',"));
		// qiyi, missing from the served list, still gets start, a speed of 0 and end, and nothing
		// is sent after that.
		assertEquals(List.of("testSpeedStartSource('qiyi')", "testSpeedSourceSpeed('qiyi',0)", "testSpeedEndSource('qiyi')"),
				s.subList(end + 1, s.size()));
		List<String> paths = new ArrayList<String>();
		for (RemoteStandIn.Request r : server.requests)
			paths.add(r.path);
		assertTrue(paths.toString(), paths.contains("/media/seg0.ts") && paths.contains("/media/seg1.ts"));
	}

	@Test
	public void rootRelativeSegmentsKeepThePlaylistsPort() throws Exception {
		// A second server rooted at the media subfolder; its url() carries whatever port it was
		// given.
		RemoteStandIn media = new RemoteStandIn(tmp.newFolder("media"), 0);
		try {
			write("user/Service/network-test.jsp", "[{\"source\":\"sohu\",\"playUrl\":[\"http://vod.example/p\",\"\"]}]".getBytes("UTF-8"));
			write("getUrl", ("[{\"curext\":\"m3u8\",\"urllist\":[{\"bitrate\":1,\"dullist\":[{\"url\":\"" + media.url("/l.m3u8") + "\"}]}]}]")
					.getBytes("UTF-8"));
			// Written under the media folder so the second server serves it at /l.m3u8. The
			// root-relative /seg0.ts must be resolved against that server's host and port, which
			// its last recorded request confirms.
			write("media/l.m3u8", "#EXTM3U\n#EXTINF:10,\n/seg0.ts\n".getBytes("UTF-8"));
			write("media/seg0.ts", new byte[1000]);
			SpeedTestController speed = moretv(controller).testSpeed();
			speed.setSourceList("sohu");
			speed.start();
			waitFor(() -> RecordingWebView.scripts.contains("testSpeedEndSource('sohu')"));
			assertEquals("/seg0.ts", media.requests.get(media.requests.size() - 1).path);
		} finally {
			media.stop();
		}
	}

	@Test
	public void stopEndsTheRunningTest() throws Exception {
		// The slow handler declares 200000 bytes, sends 1000, then waits on this gate for up to 10
		// s, holding the first segment's download open.
		CountDownLatch gate = new CountDownLatch(1);
		com.sun.net.httpserver.HttpServer slow = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
		slow.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 200000);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(new byte[1000]);
				out.flush();
				gate.await(10, TimeUnit.SECONDS);
				out.write(new byte[199000]);
			} catch (InterruptedException e) {
			}
		});
		slow.start();
		try {
			write("user/Service/network-test.jsp", "[{\"source\":\"sohu\",\"playUrl\":[\"http://vod.example/p\",\"\"]}]".getBytes("UTF-8"));
			write("getUrl", "[{\"curext\":\"m3u8\",\"urllist\":[{\"bitrate\":1,\"dullist\":[{\"url\":\"http://vod.example/l.m3u8\"}]}]}]"
					.getBytes("UTF-8"));
			// The first segment sits on the slow server; /seg1.ts is root-relative and so would go
			// to the port-80 server. If no /seg1.ts request shows up there, stop ended the test
			// before the next segment.
			write("l.m3u8", ("http://127.0.0.1:" + slow.getAddress().getPort() + "/seg0.ts\n/seg1.ts\n").getBytes("UTF-8"));
			SpeedTestController speed = moretv(controller).testSpeed();
			// No setSourceList here, so the controller's own source list applies; after stop the
			// test waits for pptv's end call.
			speed.start();
			waitFor(() -> RecordingWebView.scripts.contains("testSpeedStartSource('sohu')"));
			speed.stop();
			// Releasing the gate lets the slow handler finish instead of waiting out its 10 s.
			gate.countDown();
			waitFor(() -> RecordingWebView.scripts.contains("testSpeedEndSource('pptv')"));
			for (RemoteStandIn.Request r : server.requests)
				assertFalse(r.path, r.path.equals("/seg1.ts"));
		} finally {
			slow.stop(0);
		}
	}

	@Test
	public void aDroppedDownloadStopsReportingItsSpeed() throws Exception {
		com.sun.net.httpserver.HttpServer drop = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
		drop.createContext("/", ex -> {
			// A length of 0 starts a chunked reply, and the exception then breaks the connection
			// partway through the response.
			ex.sendResponseHeaders(200, 0);
			throw new java.io.IOException("connection lost");
		});
		drop.start();
		try {
			write("user/Service/network-test.jsp", "[{\"source\":\"sohu\",\"playUrl\":[\"http://vod.example/p\",\"\"]}]".getBytes("UTF-8"));
			write("getUrl", ("[{\"curext\":\"mp4\",\"urllist\":[{\"bitrate\":1,\"dullist\":[{\"url\":\"http://127.0.0.1:"
					+ drop.getAddress().getPort() + "/v.mp4\"}]}]}]").getBytes("UTF-8"));
			SpeedTestController speed = moretv(controller).testSpeed();
			speed.setSourceList("sohu");
			speed.start();
			waitFor(() -> RecordingWebView.scripts.contains("testSpeedEndSource('sohu')"));
			// Waiting past one timer tick and then idling the looper gives any leftover speed
			// report a chance to run; the end call must still be the last entry.
			Thread.sleep(2500); // the speed timer ticks every 2 s
			shadowOf(Looper.getMainLooper()).idle();
			List<String> s = new ArrayList<String>(RecordingWebView.scripts);
			assertEquals("testSpeedEndSource('sohu')", s.get(s.size() - 1));
		} finally {
			drop.stop(0);
		}
	}

	@Test
	public void emptySourceListIsAnError() throws Exception {
		// An empty JSON array means the service lists no sources at all.
		write("user/Service/network-test.jsp", "[]".getBytes("UTF-8"));
		moretv(controller).testSpeed().start();
		waitFor(() -> RecordingWebView.scripts.contains("testSpeedError()"));
	}
}
