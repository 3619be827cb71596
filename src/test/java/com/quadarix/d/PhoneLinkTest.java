package com.quadarix.d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quadarix.mobile.MobileState;
import com.quadarix.mobile.PlayInfoHolder;
import com.quadarix.modules.ServerConfig;
import com.quadarix.modules.player.MoreTVMediaPlayer;
import com.quadarix.modules.ota.OtaInfo;
import com.quadarix.proxy.HttpAgent;
import com.quadarix.standin.RemoteStandIn;
import com.quadarix.tvapp.JsInterface;
import com.quadarix.tvapp.MoreTVWebActivity;
import com.quadarix.tvapp.R;
import com.quadarix.tvapp.StartTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The phone link on the started program: HTTP to d.HttpServer, what the page is sent, what the page answers. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLinkTest {

	/**
	 * Per-test root for upstream files; JUnit deletes it after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Kept so tests can pause and resume the activity and teardown can destroy it.
	 */
	ActivityController<MoreTVWebActivity> controller;
	MoreTVWebActivity activity;
	WebView webView;
	/**
	 * The object the page reaches as MORETV, used to feed the page's side of the link directly.
	 */
	JsInterface moretv;
	/**
	 * Null unless a test needs an upstream; it is created lazily by upstream() or directly by the
	 * URL parser test, and teardown stops it only when it is set.
	 */
	RemoteStandIn remote;

	/**
	 * One parsed HTTP answer; header names are stored lowercased, and a repeated header keeps its
	 * last value.
	 */
	static class Reply {
		int status;
		Map<String, String> headers = new HashMap<String, String>();
		byte[] body;

		/**
		 * Body bytes were recovered unchanged through ISO-8859-1, so decoding them here as UTF-8
		 * gives the server's text.
		 */
		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/** One request as a phone sends it; the server closes the connection after the answer. */
	static Reply get(String target, String... headers) throws Exception {
		// One connection per request: the body is read until end of stream, so this relies on the
		// server closing the connection after answering.
		try (Socket s = new Socket("127.0.0.1", HttpServer.port)) {
			// A 30 s read timeout makes a hung server fail the test instead of blocking it
			// forever.
			s.setSoTimeout(30000);
			// Extra headers such as "Range: bytes=250000-" are appended after Host, each ended by
			// CRLF.
			StringBuilder req = new StringBuilder("GET " + target + " HTTP/1.1\r\nHost: 127.0.0.1\r\n");
			for (String h : headers)
				req.append(h).append("\r\n");
			OutputStream out = s.getOutputStream();
			// The empty line that ends the header block is added before sending.
			out.write(req.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			out.flush();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Reads until read returns -1 at end of stream; every chunk is kept, so binary bodies
			// arrive whole.
			for (int n; (n = in.read(buf)) > 0;)
				all.write(buf, 0, n);
			// ISO-8859-1 maps each byte to exactly one char, so string offsets equal byte offsets
			// and binary bodies survive the round trip.
			String raw = new String(all.toByteArray(), StandardCharsets.ISO_8859_1);
			// If the answer has no blank line, end is -1 and the substring below throws, failing
			// the test.
			int end = raw.indexOf("\r\n\r\n");
			String[] lines = raw.substring(0, end).split("\r\n");
			Reply r = new Reply();
			// Status is the second token of the status line, e.g. "HTTP/1.1 206 Partial Content"
			// gives 206; a negative code such as -105 parses too.
			r.status = Integer.parseInt(lines[0].split(" ")[1]);
			for (int i = 1; i < lines.length; i++) {
				int c = lines[i].indexOf(':');
				// Names are lowercased so lookups like "content-length" work whatever case the
				// server used.
				r.headers.put(lines[i].substring(0, c).trim().toLowerCase(), lines[i].substring(c + 1).trim());
			}
			// Skips the four bytes of CRLFCRLF to reach the body.
			r.body = raw.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
			return r;
		}
	}

	/**
	 * Page calls are posted to the main looper, so it is idled first; only then does the WebView
	 * shadow hold the newest loaded URL.
	 */
	String lastPageUrl() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Before
	public void startProgram() throws Exception {
		// Resets the shared phone session to no token and idle status before the program starts.
		MobileState.setToken("");
		MobileState.setStatusJson("{\"status\":-1}");
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(MoreTVWebActivity.class, launcher).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.mwebview);
		// The page's JavaScript interface is taken from the WebView under the name MORETV.
		moretv = (JsInterface) shadowOf(webView).getJavascriptInterface("MORETV");
		// the start thread opens the server, then hands it the activity's message handler
		for (int i = 0; i < 200 && ReflectionHelpers.getField(HttpServer.getInstance(), "handler") == null; i++)
			Thread.sleep(50);
		// The loop above waits at most 200 × 50 ms = 10 s for the handler before this check.
		assertTrue(HttpServer.getInstance().isRunning());
	}

	@After
	public void stopProgram() throws Exception {
		// The dispatcher's watchdog is a static field reached by reflection; when one is set it is
		// stopped, and the field is cleared either way.
		SessionWatchdog watchdog = ReflectionHelpers.getStaticField(RequestDispatcher.class, "watchdog");
		if (watchdog != null)
			stopWatchdog(watchdog);
		ReflectionHelpers.setStaticField(RequestDispatcher.class, "watchdog", null);
		if (remote != null)
			remote.stop();
		// The activity is walked through pause, stop and destroy before the servers are stopped.
		controller.pause().stop().destroy();
		StartTest.stopServers();
	}

	/**
	 * Sets the thread's stopped flag, then wakes it from its wait. notify must be called while
	 * holding the watchdog's monitor, otherwise it throws IllegalMonitorStateException. The join
	 * is bounded at 5 s.
	 */
	static void stopWatchdog(SessionWatchdog watchdog) throws InterruptedException {
		ReflectionHelpers.setField(watchdog, "stopped", true);
		synchronized (watchdog) {
			watchdog.notify();
		}
		watchdog.join(5000);
	}

	@Test
	public void servesAssetsWithTheirMimeTypeAndUnknownOnes404() throws Exception {
		// The served asset must equal, byte for byte, the same file opened from the APK assets.
		Reply page = get("/moretvlocal/loading.html");
		assertEquals(200, page.status);
		InputStream asset = activity.getAssets().open("moretvlocal/loading.html");
		assertArrayEquals(asset.readAllBytes(), page.body);
		assertEquals(404, get("/moretvlocal/missing.html").status);
		// Extension lookup is checked directly on the dispatcher, without a request.
		assertEquals("image/png", RequestDispatcher.mimeType("a.jpg"));
		assertEquals("application/octet-stream", RequestDispatcher.mimeType("a.ts"));
		assertEquals("application/x-javascript", RequestDispatcher.mimeType("a.js"));
		assertEquals("text/css", RequestDispatcher.mimeType("a.css"));
	}

	@Test
	public void heartbeatKeepsTheSessionAndAnswersThePagePlayInfoWithPlayerTimes() throws Exception {
		// Before any heartbeat the page sees connect status 0.
		assertEquals(0, moretv.mobilePlay().getMobileConnectStatus());
		// The page reports second 99 and totalSecond 500; the heartbeat answer replaces these with
		// the player's current and total times in ms divided by 1000.
		moretv.mobilePlay().synPlayInfo("{\"status\":1,\"playStatus\":2,\"metadata\":{\"second\":99,\"totalSecond\":500}}");
		moretv.mobilePlay().playInfo("{\"title\":\"t\"}");

		JSONObject status = new JSONObject(get("/?Action=heartbeat").text());
		assertEquals(1, status.getInt("status"));
		MoreTVMediaPlayer player = MoreTVMediaPlayer.getInstance();
		assertEquals(player.getCurrentTime() / 1000, status.getJSONObject("metadata").getInt("second"));
		assertEquals(player.getTotalTime() / 1000, status.getJSONObject("metadata").getInt("totalSecond"));
		// A heartbeat marks the phone connected (1), and the page's playInfo text lands in
		// PlayInfoHolder.info unchanged.
		assertEquals(1, moretv.mobilePlay().getMobileConnectStatus());
		assertEquals("{\"title\":\"t\"}", PlayInfoHolder.info);
	}

	@Test
	public void heartbeatAnswersAnEndedPlayOnceThenIdle() throws Exception {
		// A page status with playStatus 18 is answered once verbatim; the very next heartbeat
		// already gets the idle answer.
		moretv.mobilePlay().synPlayInfo("{\"playStatus\":18}");
		assertEquals("{\"playStatus\":18}", get("/?Action=heartbeat").text());
		assertEquals("{\"status\":-1,\"playStatus\":0}", get("/?Action=heartbeat").text());
	}

	@Test
	public void pingAndPairCode() throws Exception {
		assertEquals("{\"result\":ok}", get("/?Action=ping").text());
		String code = new JSONObject(get("/?Action=GetPairCode").text()).getString("code");
		// Only the shape is checked: lowercase hex in 8-4-4-4-12 groups.
		assertTrue(code.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
	}

	@Test
	public void getTokenSavesTheSessionRemindsThePageAndShowsTheUser() throws Exception {
		moretv.uid().setTvUserId("tv-1");
		// loginInfo is sent raw in the query; its %20 stays encoded in the page reminder but is
		// decoded in the toast.
		JSONObject reply = new JSONObject(get("/?Action=GetToken&loginInfo={\"username\":\"Bob%20K\"}").text());
		assertEquals("tv-1", reply.getString("tvUid"));
		// The token the server saved in MobileState is the one returned to the phone.
		assertEquals(MobileState.getToken(), reply.getString("token"));
		assertEquals(1, moretv.mobilePlay().getMobileConnectStatus());
		// The login JSON is placed inside a JavaScript string literal with its quotes
		// backslash-escaped, and the page turns it back into an object with JSON.parse.
		assertEquals("javascript:mobileHelperConnectedRemind(JSON.parse(\"{\\\"username\\\":\\\"Bob%20K\\\"}\"))", lastPageUrl());
		// The toast's text view shows the decoded user name followed by the mobileusertip string.
		TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertEquals("Bob K" + activity.getString(R.string.mobileusertip), text.getText().toString());
	}

	@Test
	public void toconnectionAnswersTvUidAndAppVersion() throws Exception {
		moretv.uid().setTvUserId("tv-2");
		// getAppVersion is called before the request; the reply's version must then equal
		// OtaInfo.getVersion() and be non-empty.
		moretv.ota().getAppVersion();
		JSONObject reply = new JSONObject(get("/?Action=toconnection").text());
		assertEquals("ok", reply.getString("status"));
		assertEquals("tv-2", reply.getString("tvuid"));
		assertEquals(OtaInfo.getVersion(), reply.getString("version"));
		assertTrue(reply.getString("version").length() > 0);
	}

	@Test
	public void setupWritesKnownServerConfigItemsOnly() throws Exception {
		// ServerConfig values outlive the test, so the OTA URL is saved here and restored in
		// finally, together with useLocalAgent set back to true.
		String ota = ServerConfig.getOtaUrl();
		try {
			// A STRING item is stored literally, trailing ? included.
			assertEquals(200, get("/?Action=setup&itemName=OTA_URL&itemType=STRING&itemValue=http://127.0.0.1:9/ota?").status);
			assertEquals("http://127.0.0.1:9/ota?", ServerConfig.getOtaUrl());
			get("/?Action=setup&itemName=useLocalAgent&itemType=BOOL&itemValue=false");
			assertEquals(false, ServerConfig.isUseLocalAgent());
			// An unknown item name is still answered 200.
			assertEquals(200, get("/?Action=setup&itemName=NOPE&itemType=STRING&itemValue=x").status);
			get("/?Action=setup&itemName=OTA_URL&itemType=STRING&itemValue=");
			// Setting OTA_URL to an empty value leaves the earlier value in place.
			assertEquals("http://127.0.0.1:9/ota?", ServerConfig.getOtaUrl());
		} finally {
			ServerConfig.setUrl("OTA_URL", ota);
			ServerConfig.setUseLocalAgent("USELOCALAGENT", true);
		}
	}

	@Test
	public void whilePausedEveryActionAnswersIdleStatus() throws Exception {
		// While the activity is paused, every action, known or not, gets the idle status JSON
		// instead of its own answer; after resume, ping answers normally again.
		controller.pause();
		assertEquals("{\"status\":-1,\"playStatus\":0}", get("/?Action=GetPairCode").text());
		assertEquals("{\"status\":-1,\"playStatus\":0}", get("/?Action=anything").text());
		controller.resume();
		assertEquals("{\"result\":ok}", get("/?Action=ping").text());
	}

	@Test
	public void unknownOrMissingActionAnswers404() throws Exception {
		// Both an unknown Action and a query with no Action at all get 404.
		assertEquals(404, get("/?Action=nothing").status);
		assertEquals(404, get("/?foo=1").status);
	}

	@Test
	public void pushplaySendsMobilePlayCallWithTheDecodedSid() throws Exception {
		// pSid arrives as a/b c after percent-decoding; in the JavaScript call its slash is
		// written as \/.
		Reply ok = get("/?Action=pushplay&pSid=a%2Fb%20c&sSid=s1&contentType=movie");
		assertEquals(200, ok.status);
		assertEquals("javascript:mobilePlayCall(\"a\\/b c\",\"s1\",\"movie\")", lastPageUrl());
		// Without sSid the request is answered with the text Request Err.
		assertEquals("Request Err", get("/?Action=pushplay&pSid=p&contentType=movie").text());
	}

	@Test
	public void playControlSendsMobilePlayControl() throws Exception {
		// operate and param are passed to the page as strings; a missing param becomes "", while a
		// missing operate gets status 200 with Request Err.
		assertEquals(200, get("/?Action=playControl&operate=3&param=20").status);
		assertEquals("javascript:mobilePlayControl(\"3\",\"20\")", lastPageUrl());
		get("/?Action=playControl&operate=1");
		assertEquals("javascript:mobilePlayControl(\"1\",\"\")", lastPageUrl());
		Reply err = get("/?Action=playControl&param=20");
		assertEquals(200, err.status);
		assertEquals("Request Err", err.text());
	}

	@Test
	public void toPlaySendsMobilePlayInterfaceCallWithAndWithoutTime() throws Exception {
		get("/?Action=toPlay&sid=x%20y&type=2&episodeSid=e1");
		// type is wrapped in JSON.parse, while the other arguments are quoted strings; time, when
		// given, becomes a fourth string argument.
		assertEquals("javascript:mobilePlayInterfaceCall(\"x y\",JSON.parse(\"2\"),\"e1\")", lastPageUrl());
		get("/?Action=toPlay&sid=x&type=2&episodeSid=e1&time=30");
		assertEquals("javascript:mobilePlayInterfaceCall(\"x\",JSON.parse(\"2\"),\"e1\",\"30\")", lastPageUrl());
	}

	@Test
	public void callsArrivingTogetherEachReachThePageInOrderWithTheirQuotes() throws Exception {
		// Runs anything already queued first, so the tasks stepped below belong only to the three
		// requests.
		lastPageUrl();
		get("/?Action=toPlay&sid=x&type=2&episodeSid=O'Brien");
		get("/?Action=pushplay&pSid=p&sSid=s1&contentType=O'Brien");
		get("/?Action=playControl&operate=1&param=O'Brien");
		// All three requests are answered before the looper runs; each page call is its own
		// main-looper task and runs in request order. A single quote stays unescaped inside the
		// double-quoted JavaScript strings.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("javascript:mobilePlayInterfaceCall(\"x\",JSON.parse(\"2\"),\"O'Brien\")", shadowOf(webView).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("javascript:mobilePlayCall(\"p\",\"s1\",\"O'Brien\")", shadowOf(webView).getLastLoadedUrl());
		// lastPageUrl idles the looper, which runs the third task.
		assertEquals("javascript:mobilePlayControl(\"1\",\"O'Brien\")", lastPageUrl());
	}

	@Test
	public void playAndKeydownReachTheActivityMessageHandler() throws Exception {
		// These two views show which activity message each request sent; the number is in the
		// comment after each check.
		View overlay = activity.findViewById(R.id.animationlayout);
		View top = activity.findViewById(R.id.topbackground);
		overlay.setVisibility(View.VISIBLE);
		// play with url hides the overlay, play with sid shows it, and keydown shows the top
		// background; play or keydown without parameters gets 404.
		assertEquals(200, get("/?Action=play&url=http%3A%2F%2Fv").status);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, overlay.getVisibility()); // message 2
		get("/?Action=play&sid=s1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, overlay.getVisibility()); // message 1
		assertEquals(200, get("/?Action=keydown&key=4").status);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, top.getVisibility()); // message 3
		assertEquals(404, get("/?Action=play").status);
		assertEquals(404, get("/?Action=keydown").status);
	}

	/**
	 * Builds a deterministic pattern: i × 31 repeats every 256 bytes, but adding i / 251 shifts
	 * it, e.g. i = 251 gives 7782, which is 102 as a byte. A body taken from a wrong offset
	 * therefore does not compare equal.
	 */
	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 31 + i / 251);
		return b;
	}

	RemoteStandIn upstream(String name, byte[] data) throws Exception {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		if (remote == null)
			remote = new RemoteStandIn(tmp.getRoot(), 0);
		return remote;
	}

	/**
	 * Wraps an upstream URL as the proxy action's query value, encoded with URLEncoder.
	 */
	static String proxied(String url) {
		return "/?Action=proxy&url=" + URLEncoder.encode(url);
	}

	@Test
	public void proxyStreamsUpstreamAndHonoursRange() throws Exception {
		byte[] data = bytes(300000);
		String url = upstream("v/movie.mp4", data).url("/v/movie.mp4");
		Reply whole = get(proxied(url));
		assertEquals(200, whole.status);
		assertEquals("300000", whole.headers.get("content-length"));
		assertArrayEquals(data, whole.body);

		Reply part = get(proxied(url), "Range: bytes=250000-");
		assertEquals(206, part.status);
		assertEquals("50000", part.headers.get("content-length"));
		assertArrayEquals(java.util.Arrays.copyOfRange(data, 250000, 300000), part.body);
		assertEquals("bytes=250000-", remote.requests.get(1).headers.get("Range").get(0));
	}

	@Test
	public void proxyRewritesM3u8ToProxyUrlsOfThisServer() throws Exception {
		// The playlist covers a relative URI, an absolute path, an http URL, and an https URL that
		// follows a blank line.
		String m3u8 = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg1.ts\n#EXTINF:10,\n/abs/seg2.ts\n"
				+ "#EXTINF:10,\nhttp://127.0.0.1:9/seg3.ts\n#EXTINF:10,\n\nhttps://127.0.0.1:9/seg4.ts\n#EXT-X-ENDLIST\n";
		upstream("hls/seg1.ts", bytes(1000));
		String url = upstream("hls/list.m3u8", m3u8.getBytes(StandardCharsets.UTF_8)).url("/hls/list.m3u8");
		Reply list = get(proxied(url));
		assertEquals(200, list.status);
		// Every URI is rewritten into a proxy URL on this server, with the resolved original as
		// its encoded url parameter.
		String prefix = "http://127.0.0.1:" + HttpServer.port + "/?Action=proxy&url=";
		String seg1 = prefix + URLEncoder.encode(remote.url("/hls/seg1.ts"));
		String expected = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n" + seg1 + "\n#EXTINF:10,\n"
				+ prefix + URLEncoder.encode(remote.url("/abs/seg2.ts")) + "\n#EXTINF:10,\n"
				+ prefix + URLEncoder.encode("http://127.0.0.1:9/seg3.ts") + "\n#EXTINF:10,\n\n"
				+ prefix + URLEncoder.encode("https://127.0.0.1:9/seg4.ts") + "\n#EXT-X-ENDLIST";
		// Relative URIs resolve against the playlist address, the blank line is kept, and the
		// trailing newline after ENDLIST is dropped.
		assertEquals(expected, list.text());
		// A playlist whose last line has no newline still has that line rewritten.
		upstream("hls/live.m3u8", "#EXTM3U\n#EXTINF:10,\nseg1.ts".getBytes(StandardCharsets.UTF_8)); // no line end
		assertEquals("#EXTM3U\n#EXTINF:10,\n" + seg1, get(proxied(remote.url("/hls/live.m3u8"))).text());

		// Requesting the path and query of a rewritten segment URL fetches the segment's bytes
		// through the proxy.
		Reply segment = get(seg1.substring(seg1.indexOf("/?")));
		assertArrayEquals(bytes(1000), segment.body);
	}

	/** An upstream on a raw socket: answers one request with head, then body over and over; true once the proxy hangs up. */
	static FutureTask<Boolean> rawUpstream(ServerSocket server, String head, byte[] body) {
		// Runs on its own thread. A single read is taken to consume the whole request.
		FutureTask<Boolean> closed = new FutureTask<Boolean>(() -> {
			try (Socket s = server.accept()) {
				s.setSoTimeout(10000);
				s.getInputStream().read(new byte[8192]);
				OutputStream out = s.getOutputStream();
				out.write(head.getBytes(StandardCharsets.ISO_8859_1));
				try {
					while (body != null)
						out.write(body);
				} catch (IOException e) {
					return true;
				}
				// True when the proxy closes the connection; after 10 s the read timeout throws
				// instead, and get() then fails.
				return s.getInputStream().read() == -1;
			}
		});
		new Thread(closed).start();
		return closed;
	}

	@Test
	public void proxyHangsUpOnItsUpstreamWhenDoneOrFailed() throws Exception {
		// A free port bound to loopback, with a backlog of 5, for two consecutive upstream
		// connections.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			String up = "http://127.0.0.1:" + server.getLocalPort();
			// a playlist whose body stalls: given up after the read timeout
			FutureTask<Boolean> closed = rawUpstream(server, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n8\r\n#EXTM3U\n\r\n", null);
			// The proxy gives up after its read timeout and answers with the status line -105.
			assertEquals(-105, get(proxied(up + "/list.m3u8")).status);
			// The upstream must see the proxy hang up within 10 s.
			assertTrue(closed.get(10, TimeUnit.SECONDS));
			// a long stream that the phone stops reading
			closed = rawUpstream(server, "HTTP/1.1 200 OK\r\nContent-Length: 1000000000\r\n\r\n", bytes(65536));
			// The phone reads one buffer and then closes its socket while the upstream keeps
			// writing; the proxy's writes to the phone fail, and it must close its upstream within
			// 20 s.
			try (Socket s = new Socket("127.0.0.1", HttpServer.port)) {
				s.getOutputStream().write(("GET " + proxied(up + "/a.mp4") + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				s.getInputStream().read(new byte[8192]);
			}
			assertTrue(closed.get(20, TimeUnit.SECONDS));
		}
	}

	@Test
	public void proxyRelaysUpstreamFailureStatus() throws Exception {
		String url = upstream("v/a.mp4", bytes(10)).url("/v/missing.mp4");
		Reply r = get(proxied(url));
		assertEquals(404, r.status);
		assertTrue(r.text().contains("404 File Not Found"));
	}

	@Test
	public void urlParserRedirectsToTheResolvedUrlOrAnswers403() throws Exception {
		remote = new RemoteStandIn(tmp.getRoot(), 80); // cloud parser host, see src/test/resources/hosts
		assertEquals(403, get("/?Action=urlParser&page=" + URLEncoder.encode("http://site.example/p1") + "&SessionId=S1").status);

		String play = "http://127.0.0.1:9/v.mp4";
		// Once getUrl holds one answer with playFlag 0, curext mp4 and a single URL, the same
		// request redirects with 301.
		Files.write(new File(tmp.getRoot(), "getUrl").toPath(), ("[{\"playFlag\":0,\"curext\":\"mp4\",\"urllist\":"
				+ "[{\"bittype\":\"HD\",\"bitrate\":800,\"dullist\":[{\"url\":\"" + play + "\"}]}]}]").getBytes(StandardCharsets.UTF_8));
		Reply r = get("/?Action=urlParser&page=" + URLEncoder.encode("http://site.example/p2") + "&SessionId=S2");
		assertEquals(301, r.status);
		// The Location header is the agent URL plus SessionId, curExt and the encoded play URL, in
		// that order.
		assertEquals(HttpAgent.getInstance().getUrl() + "&SessionId=S2&curExt=mp4&url=" + URLEncoder.encode(play),
				r.headers.get("location"));
	}

	@Test
	public void watchdogDropsThePhoneAfter18sWithoutHeartbeat() throws Exception {
		// A separate watchdog is started here, not the dispatcher's static one.
		SessionWatchdog watchdog = new SessionWatchdog();
		watchdog.start();
		try {
			// Waits up to 100 × 20 ms = 2 s for the thread to be in its timed wait, so the notify
			// below reaches a waiting thread.
			for (int i = 0; i < 100 && watchdog.getState() != Thread.State.TIMED_WAITING; i++)
				Thread.sleep(20);
			// State changes and notify happen while holding the watchdog's monitor. A heartbeat 17
			// s old must keep the token after 300 ms.
			synchronized (watchdog) {
				MobileState.setToken("phone");
				MobileState.setLastHeartbeat(System.currentTimeMillis() - 17000);
				watchdog.notify();
			}
			Thread.sleep(300);
			assertEquals("phone", MobileState.getToken());
			// Then heartbeats 19 s old are posted until the token is cleared, at most 100 tries;
			// 18 s lies between the two cases.
			for (int i = 0; i < 100 && !MobileState.getToken().equals(""); i++) {
				synchronized (watchdog) {
					MobileState.setLastHeartbeat(System.currentTimeMillis() - 19000);
					watchdog.notify();
				}
				Thread.sleep(20);
			}
			assertEquals("", MobileState.getToken());
		} finally {
			// Stopped in finally, so a failed assertion does not leave the thread running.
			stopWatchdog(watchdog);
		}
	}
}
