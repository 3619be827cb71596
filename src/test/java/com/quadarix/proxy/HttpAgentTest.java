/*
 * Tests the HttpAgent singleton through its own HTTP URL. Covered: session control actions,
 * rewriting of master, VOD and live m3u8 playlists so each entry points back through the agent,
 * single-file Range serving with progress events, and the three response stream classes over
 * SingleFileBuffer. Upstream media are files written into a temp folder that a RemoteStandIn
 * serves; two tests use a local com.sun HttpServer instead. setUp swaps the agent's handler for
 * one that only records what, arg1 and arg2. tearDown stops and clears every PlaySession under the
 * map's lock, then resets the agent's server and started flag by reflection.
 */
package com.quadarix.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quadarix.standin.RemoteStandIn;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The stream proxy agent's jobs over its HTTP port, with the upstream media served by the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpAgentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private RemoteStandIn remote;
	private String agent;
	/**
	 * Copy-on-write because the agent's threads add events while hasEvent iterates over the list
	 * on the test thread.
	 */
	private final List<int[]> events = new CopyOnWriteArrayList<int[]>();

	static class Reply {
		int code;
		Map<String, List<String>> headers;
		byte[] body;

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	@Before
	public void setUp() throws IOException {
		remote = new RemoteStandIn(tmp.getRoot(), 0);
		HttpAgent.getInstance().setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				events.add(new int[] { msg.what, msg.arg1, msg.arg2 });
				return true;
			}
		});
		assertTrue(HttpAgent.getInstance().start(0));
		// The agent URL already has a query containing "=agent", so tests append parameters with
		// '&'.
		agent = HttpAgent.getInstance().getUrl();
	}

	@After
	public void tearDown() throws Exception {
		synchronized (RequestParser.sessions) {
			for (Object s : RequestParser.sessions.values())
				((PlaySession) s).stop();
			RequestParser.sessions.clear();
		}
		((com.quadarix.http.HttpServer) ReflectionHelpers.getField(HttpAgent.getInstance(), "server")).stop();
		ReflectionHelpers.setField(HttpAgent.getInstance(), "started", false);
		remote.stop();
	}

	private byte[] file(String path, byte[] data) throws IOException {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return data;
	}

	private byte[] file(String path, String text) throws IOException {
		return file(path, text.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] random(int size) {
		byte[] data = new byte[size];
		// Seeding with the size makes each payload repeatable, and files of different sizes get
		// different bytes, so a body served from the wrong file fails the comparison.
		new Random(size).nextBytes(data);
		return data;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s);
	}

	private static Reply get(String url, String range) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setReadTimeout(20000);
		if (range != null)
			conn.setRequestProperty("Range", range);
		Reply r = new Reply();
		r.code = conn.getResponseCode();
		r.headers = conn.getHeaderFields();
		// For codes 400 and above the body comes from the error stream, which can be null; the
		// loop then leaves the body empty.
		InputStream in = r.code < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; in != null && (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		r.body = b.toByteArray();
		conn.disconnect();
		return r;
	}

	// the agent URLs of a playlist, in order
	private static List<String> agentLines(String playlist, String prefix) {
		List<String> lines = new ArrayList<String>();
		// Rewritten playlists use CRLF line endings, as the live test's check for
		// "#EXT-X-MEDIA-SEQUENCE:7\r\n" confirms.
		for (String line : playlist.split("\r\n"))
			if (line.startsWith(prefix))
				lines.add(line);
		return lines;
	}

	@Test
	public void sessionActionsAndErrors() throws Exception {
		assertEquals(200, get(agent + "&SessionId=A&PlayAction=start", null).code);
		// A second start for an existing id gets 404. After stop removes the session, stop and
		// buffering on the same id also get 404.
		assertEquals(404, get(agent + "&SessionId=A&PlayAction=start", null).code); // exists already
		assertEquals(200, get(agent + "&SessionId=A&PlayAction=buffering&rate=1", null).code);
		assertEquals(200, get(agent + "&SessionId=A&PlayAction=stop", null).code);
		assertFalse(RequestParser.sessions.containsKey("A"));
		assertEquals(404, get(agent + "&SessionId=A&PlayAction=stop", null).code); // unknown session
		assertEquals(404, get(agent + "&SessionId=A&PlayAction=buffering&rate=1", null).code);
		// The same request with a type value other than agent is refused.
		assertEquals(404, get(agent.replace("=agent", "=other") + "&SessionId=A", null).code);
		// Sessions B to E cover no url, a missing m3u8, a missing mp4, and a missing file with no
		// curExt; each one answers 404.
		assertEquals(404, get(agent + "&SessionId=B", null).code); // no url
		assertEquals(404, get(agent + "&SessionId=C&curExt=m3u8&url=" + enc(remote.url("/none.m3u8")), null).code);
		assertEquals(404, get(agent + "&SessionId=D&curExt=mp4&url=" + enc(remote.url("/none.mp4")), null).code);
		assertEquals(404, get(agent + "&SessionId=E&url=" + enc(remote.url("/none.mp4")), null).code);
		// A variant without BANDWIDTH; the request only has to come back, and its code is not
		// checked.
		file("/nobw.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:PROGRAM-ID=1\nlow.m3u8\n");
		get(agent + "&SessionId=G&curExt=m3u8&url=" + enc(remote.url("/nobw.m3u8")), null); // answered, not left waiting
	}

	@Test
	public void vodPlaylistIsRewrittenAndServedThroughTheAgent() throws Exception {
		file("/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=800000\nlow/index.m3u8\n");
		file("/low/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n"
				+ "#EXTINF:8.5,\n/low/seg1.ts\n#EXT-X-ENDLIST\n");
		byte[][] segs = { file("/low/seg0.ts", random(150000)), file("/low/seg1.ts", random(40000)) };
		String prefix = agent + "&SessionId=S&url=";

		assertEquals(200, get(agent + "&SessionId=S&PlayAction=start", null).code);
		// The master keeps its tags, such as BANDWIDTH, while the variant line becomes an agent
		// URL with the resolved variant URL encoded in it and an itemId appended.
		Reply master = get(agent + "&SessionId=S&curExt=m3u8&url=" + enc(remote.url("/master.m3u8")), null);
		assertEquals(200, master.code);
		List<String> variants = agentLines(master.text(), prefix);
		assertEquals(1, variants.size());
		assertTrue(variants.get(0), variants.get(0).startsWith(prefix + enc(remote.url("/low/index.m3u8")) + "&itemId="));
		assertTrue(master.text().contains("BANDWIDTH=800000"));

		Reply media = get(variants.get(0), null);
		assertEquals(200, media.code);
		// endsWith also shows that the rewritten list has no line break after the last tag.
		assertTrue(media.text().endsWith("#EXT-X-ENDLIST"));
		List<String> urls = agentLines(media.text(), prefix);
		assertEquals(2, urls.size());
		for (int i = 0; i < 2; i++) {
			// The relative seg0.ts and the root-relative /low/seg1.ts both become absolute URLs on
			// the remote before being encoded into the agent line.
			assertTrue(urls.get(i).startsWith(prefix + enc(remote.url("/low/seg" + i + ".ts")) + "&itemId="));
			Reply seg = get(urls.get(i), null);
			// Segments come back as 206 even though this request sends no Range header.
			assertEquals(206, seg.code);
			assertArrayEquals(segs[i], seg.body);
		}
	}

	@Test
	public void playlistIsReadInTheCharsetItsContentTypeNames() throws Exception {
		com.sun.net.httpserver.HttpServer gbk = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 5);
		gbk.createContext("/", ex -> {
			// The playlist bytes are GBK and the Content-Type names that charset; the segment name
			// must decode correctly to show up URL-encoded in the rewritten line.
			byte[] b = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\n\u7b2c\u4e00\u96c6.ts\n#EXT-X-ENDLIST\n".getBytes("GBK");
			ex.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl; charset=GBK");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		gbk.start();
		try {
			String list = "http://127.0.0.1:" + gbk.getAddress().getPort() + "/list.m3u8";
			Reply r = get(agent + "&SessionId=G&curExt=m3u8&url=" + enc(list), null);
			assertTrue(r.text(), r.text().contains(enc(list.replace("list.m3u8", "\u7b2c\u4e00\u96c6.ts")) + "&itemId="));
		} finally {
			gbk.stop(0);
		}
	}

	@Test
	public void livePlaylistIsRewrittenAndRefetchedUntilTheUpstreamIsGone() throws Exception {
		file("/live.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:7\n"
				+ "#EXTINF:4.0,\nl7.ts\n#EXTINF:4.0,\nl8.ts\n");
		byte[] l8 = file("/l8.ts", random(70000));
		String prefix = agent + "&SessionId=L&url=";
		String url = agent + "&SessionId=L&url=" + enc(remote.url("/live.m3u8")); // no curExt: the agent sniffs

		Reply live = get(url, null);
		assertEquals(200, live.code);
		// Exactly one MEDIA-SEQUENCE tag, kept directly before the first EXTINF, and no ENDLIST is
		// added to a live list.
		assertEquals(1, live.text().split("#EXT-X-MEDIA-SEQUENCE").length - 1);
		assertTrue(live.text().contains("#EXT-X-MEDIA-SEQUENCE:7\r\n#EXTINF"));
		assertFalse(live.text().contains("#EXT-X-ENDLIST"));
		List<String> urls = agentLines(live.text(), prefix);
		assertEquals(2, urls.size());
		Reply seg = get(urls.get(1), null);
		assertEquals(206, seg.code);
		assertArrayEquals(l8, seg.body);

		// The upstream has moved on to sequence 8; a new request on the same URL must fetch the
		// new list, so its second entry becomes l9.
		file("/live.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:8\n"
				+ "#EXTINF:4.0,\nl8.ts\n#EXTINF:4.0,\nl9.ts\n");
		byte[] l9 = file("/l9.ts", random(30000));
		live = get(url, null);
		assertEquals(200, live.code);
		assertTrue(live.text().contains("#EXT-X-MEDIA-SEQUENCE:8\r\n"));
		urls = agentLines(live.text(), prefix);
		assertTrue(urls.get(1).startsWith(prefix + enc(remote.url("/l9.ts"))));
		assertArrayEquals(l9, get(urls.get(1), null).body);

		// With the remote stopped, the same live URL now gets 404.
		remote.stop(); // the upstream is gone: the refetch gives up
		assertEquals(404, get(url, null).code);
	}

	@Test
	public void singleFileRangeAndProgress() throws Exception {
		byte[] movie = file("/movie.mp4", random(200000));
		String url = agent + "&SessionId=F&curExt=mp4&url=" + enc(remote.url("/movie.mp4"));

		Reply r = get(url, "bytes=1000-");
		assertEquals(206, r.code);
		// For bytes=1000- of a 200000-byte file, the range runs from 1000 to 199999 and the length
		// is 200000 - 1000 = 199000.
		assertEquals("[bytes 1000-199999/200000]", String.valueOf(r.headers.get("Content-Range")));
		assertEquals("[199000]", String.valueOf(r.headers.get("Content-Length")));
		assertArrayEquals(java.util.Arrays.copyOfRange(movie, 1000, movie.length), r.body);

		HttpAgent.getInstance().sendPlayMessage("F", 100); // report progress of a 100 s file
		r = get(url, "bytes=100000-");
		assertArrayEquals(java.util.Arrays.copyOfRange(movie, 100000, movie.length), r.body);
		// Events come from the agent's threads, so the recorded list is polled for up to 5 s
		// rather than checked once.
		long end = System.currentTimeMillis() + 5000;
		while (!hasEvent(1028, 100, 100) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue(hasEvent(1028, 100, 100)); // all downloaded: 100 s of 100 s
	}

	@Test
	public void responseStreamsFillTheArrayFromTheGivenOffset() throws Exception {
		byte[] data = file("/part.ts", random(30000));
		// Each processor gets a SingleFileBuffer opened at 0 on the same 30000-byte file, and its
		// stream is read in two calls, the second writing from array index 100. Comparing the
		// whole array catches a stream that ignores the given offset.
		SingleFileProcessor single = new SingleFileProcessor();
		M3u8StreamList live = new M3u8StreamList();
		M3u8TSList vod = new M3u8TSList();
		vod.currentItem = new TsItem(vod);
		SingleFileBuffer[] buffers = { single.buffer = new SingleFileBuffer(), live.buffer = new SingleFileBuffer(),
				vod.currentItem.buffer = new SingleFileBuffer() };
		InputStream[] streams = { new ResponseStream(single, single), new StreamResponseStream(live, live),
				new TsResponseStream(vod, vod) };
		for (int i = 0; i < 3; i++) {
			buffers[i].open(0, remote.url("/part.ts"), 0);
			byte[] got = new byte[data.length];
			DataInputStream in = new DataInputStream(streams[i]);
			in.readFully(got, 0, 100);
			in.readFully(got, 100, got.length - 100);
			buffers[i].close();
			assertArrayEquals(data, got);
		}
	}

	private boolean hasEvent(int what, int arg1, int arg2) {
		for (int[] e : events)
			if (e[0] == what && e[1] == arg1 && e[2] == arg2)
				return true;
		return false;
	}

	@Test
	public void anotherSessionStopsTheEarlierOne() throws Exception {
		byte[] clip = file("/clip.mp4", random(20000));
		// Both sessions fetch the same clip in full; after session 2's request only key 2 is left
		// in the map.
		assertArrayEquals(clip, get(agent + "&SessionId=1&curExt=mp4&url=" + enc(remote.url("/clip.mp4")), null).body);
		assertArrayEquals(clip, get(agent + "&SessionId=2&curExt=mp4&url=" + enc(remote.url("/clip.mp4")), null).body);
		assertEquals("[2]", RequestParser.sessions.keySet().toString());
	}
}
