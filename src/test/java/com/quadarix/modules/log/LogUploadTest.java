package com.quadarix.modules.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import com.quadarix.modules.ServerConfig;
import com.quadarix.proxy.HttpAgent;
import com.quadarix.standin.RemoteStandIn;
import com.quadarix.tvapp.JsInterface;
import com.quadarix.tvapp.MoreTVWebActivity;
import com.quadarix.tvapp.MyApplication;
import com.quadarix.tvapp.R;
import com.quadarix.tvapp.StartTest;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Page logs (MORETV.log()) and the debug logcat upload; the log servers are the stand-in on port 80.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private RemoteStandIn remote;
	private String logUrl;
	private ActivityController<MoreTVWebActivity> controller;

	@Before
	public void setUp() throws Exception {
		remote = new RemoteStandIn(tmp.newFolder(), 80);
		// Saved here so teardown can restore LOG_URL.
		logUrl = ServerConfig.getLogUrl();
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			// Waits up to 100 × 50 ms = 5 s.
			for (int i = 0; i < 100 && !HttpAgent.getInstance().isStarted(); i++)
				Thread.sleep(50);
			StartTest.stopServers();
			controller.pause().stop().destroy();
		}
		ServerConfig.setUrl("LOG_URL", logUrl);
		remote.stop();
	}

	private JsInterface start() {
		// Built without a launcher intent; returns the page's MORETV interface.
		controller = Robolectric.buildActivity(MoreTVWebActivity.class).setup();
		WebView webView = (WebView) controller.get().findViewById(R.id.mwebview);
		return (JsInterface) shadowOf(webView).getJavascriptInterface("MORETV");
	}

	/**
	 * Polls up to 100 × 50 ms for at least n requests to path that carry a query or a logcat=
	 * body. The last list is returned even when it is short, so callers assert its size.
	 */
	private List<RemoteStandIn.Request> await(String path, int n) throws Exception {
		List<RemoteStandIn.Request> got = null;
		for (int i = 0; i < 100; i++) {
			got = remote.requests.stream().filter(r -> r.path.equals(path) && (r.query != null || r.body().contains("logcat="))).collect(Collectors.toList());
			if (got.size() >= n)
				break;
			Thread.sleep(50);
		}
		return got;
	}

	@Test
	public void pageLogIsSentToTheConfiguredLogUrl() throws Exception {
		ServerConfig.setUrl("LOG_URL", "http://127.0.0.1/uploadlog/?");
		// uploadLog(tag, text) sends log=tag-text-followed by 14 digits, found in the URL-decoded
		// query.
		start().log().uploadLog("player", "start ok");
		List<RemoteStandIn.Request> got = await("/uploadlog/", 1);
		assertEquals(1, got.size());
		String log = URLDecoder.decode(got.get(0).query.substring("log=".length()), "UTF-8");
		assertTrue(log, log.matches("player-start ok-\\d{14}"));
	}

	@Test
	public void pageAndLuaLogsReturnWhileAnEarlierUploadIsSlow() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		// The handler records each query with its trailing 14-digit stamp removed, then blocks
		// until the gate opens or 10 s pass.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
		slow.createContext("/", ex -> {
			got.add(ex.getRequestURI().getQuery().replaceAll("-\\d{14}$", ""));
			try {
				gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		// A cached pool lets both uploads wait in the handler at the same time.
		slow.setExecutor(Executors.newCachedThreadPool());
		slow.start();
		String luaUrl = LuaLogUploader.uploadUrl;
		try {
			ServerConfig.setUrl("LOG_URL", "http://127.0.0.1:" + slow.getAddress().getPort() + "/uploadlog/?");
			LuaLogUploader.uploadUrl = "http://127.0.0.1:" + slow.getAddress().getPort() + "/uploadplaylog/?";
			LogUploader log = start().log();
			log.uploadLog("player", "one");
			LuaLogUploader.log("one");
			// The two uploaders may arrive in either order, so the queries are compared as sets.
			assertEquals(new HashSet<String>(Arrays.asList("log=one", "log=player-one")),
					new HashSet<String>(Arrays.asList(got.poll(10, TimeUnit.SECONDS), got.poll(10, TimeUnit.SECONDS))));
			long t = System.currentTimeMillis();
			// These calls must return within 2 s even though the first two uploads are still
			// blocked.
			log.uploadLog("player", "two");
			LuaLogUploader.log("two");
			assertTrue(System.currentTimeMillis() - t < 2000);
			gate.countDown();
			// After the gate opens, the second pair arrives.
			assertEquals(new HashSet<String>(Arrays.asList("log=two", "log=player-two")),
					new HashSet<String>(Arrays.asList(got.poll(10, TimeUnit.SECONDS), got.poll(10, TimeUnit.SECONDS))));
		} finally {
			gate.countDown();
			slow.stop(0);
			LuaLogUploader.uploadUrl = luaUrl;
		}
	}

	@Test
	public void storeLogKeepsWhatIsStillQueued() throws Exception {
		start();
		// The entry is added and stored while queueLock is held. storeLog writes pendingLogs into
		// the waiForUploadLog preferences under uploadLogFailSet.
		LogUploader.queueLock.lock();
		try {
			LogUploader.pendingLogs.add("player-stalled-20261213050000");
			LogUploader.storeLog();
		} finally {
			// The queue is cleared before the lock is released.
			LogUploader.pendingLogs.clear();
			LogUploader.queueLock.unlock();
		}
		assertEquals(java.util.Collections.singleton("player-stalled-20261213050000"), MyApplication.getInstance()
				.getSharedPreferences("waiForUploadLog", 0).getStringSet("uploadLogFailSet", null));
	}

	@Test
	public void debugFlagStartsTheLogcatUploadOnlyForOne() throws Exception {
		JsInterface moretv = start();
		// Drains the service starts made at startup, so the checks below see only what
		// setDebugFlag starts.
		while (shadowOf(MyApplication.getInstance()).getNextStartedService() != null)
			;
		// 0 starts nothing; 1 starts UploadLogcatService.
		moretv.setDebugFlag("0");
		assertNull(shadowOf(MyApplication.getInstance()).getNextStartedService());
		moretv.setDebugFlag("1");
		Intent started = shadowOf(MyApplication.getInstance()).getNextStartedService();
		assertEquals(UploadLogcatService.class.getName(), started.getComponent().getClassName());
	}

	/**
	 * Parses a form-encoded body; each pair splits at its first =, and a pair without = throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, String> form(String body) throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : body.split("&"))
			m.put(URLDecoder.decode(kv.split("=", 2)[0], "UTF-8"), URLDecoder.decode(kv.split("=", 2)[1], "UTF-8"));
		return m;
	}

	@Test
	public void logcatServiceSendsALeftoverLogAndStopsOnDestroy() throws Exception {
		// A leftover log in the app's data directory, under logs, is what the service sends on
		// create.
		File logs = new File(MyApplication.getInstance().getApplicationInfo().dataDir, "logs");
		logs.mkdirs();
		Files.write(new File(logs, "error1.txt").toPath(), "12-13 05:00:01.000 I/App( 4242): one\nsecond line\n".getBytes());

		ServiceController<UploadLogcatService> s = Robolectric.buildService(UploadLogcatService.class).create();
		List<RemoteStandIn.Request> got = await("/Service/upload", 1);
		assertEquals(1, got.size());
		Map<String, String> f = form(got.get(0).body());
		// Line ends arrive as CRLF inside the Base64 logcat field, decoded here with flags 0.
		assertEquals("12-13 05:00:01.000 I/App( 4242): one\r\nsecond line\r\n",
				new String(Base64.decode(f.get("logcat"), 0)));
		assertTrue(f.get("currentTime").matches("\\d{14}"));
		assertTrue(f.keySet().containsAll(java.util.Arrays.asList("ProductModel", "ProductSerial", "ProductVersion", "Mac")));
		// The file is emptied after it is sent.
		assertEquals(0, new File(logs, "error1.txt").length());

		// an empty file is not sent; after destroy a new start captures (and sends) again
		s.destroy();
		s = Robolectric.buildService(UploadLogcatService.class).create();
		// After 300 ms the count is still 1, so the empty file was not sent.
		Thread.sleep(300);
		assertEquals(1, await("/Service/upload", 1).size());
		s.destroy();
		Files.write(new File(logs, "error1.txt").toPath(), "third\n".getBytes());
		s = Robolectric.buildService(UploadLogcatService.class).create();
		// After new text is written, a fresh start sends a second upload.
		assertEquals(2, await("/Service/upload", 2).size());
		s.destroy();
	}
}
