package com.quadarix.urlAgent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quadarix.d.HttpServer;
import com.quadarix.modules.ServerConfig;
import com.quadarix.modules.player.PlayerState;
import com.quadarix.proxy.HttpAgent;
import com.quadarix.standin.RemoteStandIn;
import com.quadarix.tvapp.MyApplication;
import com.quadarix.tvapp.TvAppStatus;
import com.quadarix.urlAgent.luaModule.LuaEngine;
import com.quadarix.urlAgent.script.ScriptFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The URL agent's jobs: script start-up and update, the local Lua parse, the cloud parse, the phone
 * server's urlParser and the parse report. Remote ends are the stand-in on port 80 (hosts file).
 */
@RunWith(RobolectricTestRunner.class)
public class UrlAgentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private RemoteStandIn remote;
	private File root;
	private LuaConfigStore store;

	/**
	 * The single %s takes the encrypted flag, so String.format yields "Encrypted":"true" or
	 * "Encrypted":"false". Every module name listed here must match a file that writeScripts
	 * creates.
	 */
	static final String CONF = "{\"Encrypted\":\"%s\",\"BaseModule\":[\"comm.lua\"],\"BigSite\":[\"big.lua\"],"
			+ "\"MiddleSite\":[\"middle.lua\"],\"SmallSite\":[\"small.lua\"],\"LiveSite\":[\"live.lua\"],"
			+ "\"Entrance\":\"parse.lua\"}";
	static final String COMM = "function rule(url, nextRule)\n"
			+ "  return '{\"type\":\"oneUrlPerCall\",\"urls\":[\"' .. url .. '\"],\"protocol\":\"http\",\"nextRule\":\"' .. nextRule .. '\"}'\n"
			+ "end\n";
	// main(url) fetches the page, onPage finds the video id and fetches its info, onInfo ends the chain.
	static final String PARSE = "function main(url)\n"
			+ "  final = nil\n"
			+ "  if string.find(url, 'broken') then error('no rule for ' .. url) end\n"
			+ "  page = url\n"
			+ "  base = string.match(url, '^(https?://[^/]+)')\n"
			+ "  return rule(url, 'onPage')\n"
			+ "end\n"
			+ "function onPage(html)\n"
			+ "  local vid = string.match(html, 'data%-vid=\"(%w+)\"')\n"
			+ "  if vid == nil then return '{\"type\":\"\",\"urls\":[],\"protocol\":\"http\",\"nextRule\":\"err\",\"errinfo\":\"no vid\"}' end\n"
			+ "  return rule(base .. '/info/' .. vid .. '.txt', 'onInfo')\n"
			+ "end\n"
			+ "function onInfo(text)\n"
			+ "  final = '[{\"page\":\"' .. page .. '\",\"curext\":\"mp4\",\"urllist\":[{\"bittype\":\"HD\",\"bitrate\":800,'\n"
			+ "    .. '\"dullist\":[{\"index\":0,\"url\":\"' .. text .. '\"}]}]}]'\n"
			+ "  return '{\"type\":\"oneUrlPerCall\",\"urls\":[],\"protocol\":\"http\",\"nextRule\":\"end\"}'\n"
			+ "end\n"
			+ "function getFinalResult() return final end\n";
	static final String PAGE = "http://127.0.0.1/video/1.html";
	static final String PLAY = "http://cdn.example/v/abc123.mp4";

	@Before
	public void setUp() throws Exception {
		// Anything written under root is served at the same path, so serve("video/1.html", ...)
		// answers GET /video/1.html.
		root = tmp.newFolder("remote");
		remote = new RemoteStandIn(root, 80);
		serve("video/1.html", "<html><div data-vid=\"abc123\"></div></html>");
		serve("video/2.html", "<html>gone</html>");
		serve("info/abc123.txt", PLAY);
		LuaEngine.instance = null; // a fresh engine loads the scripts of this test
		store = new LuaConfigStore();
	}

	@After
	public void tearDown() {
		remote.stop();
	}

	/**
	 * Serving a path again overwrites the file, which changes the answer in the middle of a test,
	 * as the playFlag 2 test does.
	 */
	private void serve(String path, String body) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), body.getBytes("UTF-8"));
	}

	/**
	 * Writes seven files. The encrypted flag changes only the conf.json text; the Lua sources stay
	 * plain.
	 */
	static void writeScripts(File dir, boolean encrypted) throws Exception {
		dir.mkdirs();
		String[][] files = { { "conf.json", String.format(CONF, encrypted) }, { "comm.lua", COMM },
				{ "big.lua", "-- big sites\n" }, { "middle.lua", "-- middle sites\n" },
				{ "small.lua", "-- small sites\n" }, { "live.lua", "-- live sites\n" }, { "parse.lua", PARSE } };
		for (String[] f : files)
			Files.write(new File(dir, f[0]).toPath(), f[1].getBytes("UTF-8"));
	}

	private File luas() {
		return new File(MyApplication.getInstance().getFilesDir(), "luas");
	}

	/** Scripts of version ver in place and made current, then the start-up sequence (ServerStartThread). */
	private void installScripts(String ver, boolean encrypted) throws Exception {
		// With a null version nothing is written or stored, so start-up sees only what the test
		// placed beforehand.
		if (ver != null) {
			writeScripts(new File(luas(), ver), encrypted);
			store.setLuaVersion(ver);
		}
		// Validation runs before init, so scripts that fail the check are already gone when the
		// facade starts.
		store.validateLuaFiles();
		UrlAgentFacade.getInstance().init(store);
	}

	/**
	 * Matches the path exactly and ignores the query.
	 */
	private int count(String path) {
		int n = 0;
		for (RemoteStandIn.Request r : remote.requests)
			if (r.path.equals(path))
				n++;
		return n;
	}

	private String awaitReport(String prefix) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (RemoteStandIn.Request r : remote.requests)
				if (r.path.equals("/uploadplaylog/") && r.query != null) {
					String log = URLDecoder.decode(r.query.substring(r.query.indexOf("log=") + 4), "UTF-8");
					if (log.startsWith(prefix))
						return log;
				}
			Thread.sleep(50);
		}
		throw new AssertionError("no report " + prefix + " in " + remote.requests.size() + " requests");
	}

	/**
	 * Zip entries take bare file names, with no folder. The digest is written as uppercase hex, so
	 * a byte 0x0a becomes "0A". A non-null md5OrNull replaces the real digest in the served
	 * component answer.
	 */
	private void serveUpdate(String version, String md5OrNull) throws Exception {
		File src = tmp.newFolder("v" + version);
		writeScripts(src, false);
		File zip = new File(root, "luas.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (File f : src.listFiles()) {
			out.putNextEntry(new ZipEntry(f.getName()));
			out.write(Files.readAllBytes(f.toPath()));
			out.closeEntry();
		}
		out.close();
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(zip.toPath())))
			md5.append(String.format("%02X", b));
		serve("upgrade/Service/component", "{\"version\":\"" + version + "\",\"downUrl\":\"http://api.vendor.example/luas.zip\","
				+ "\"md5\":\"" + (md5OrNull == null ? md5 : md5OrNull) + "\"}");
	}

	@Test
	public void startUpInstallsTheUpdatedScriptsAndParsesWithThem() throws Exception {
		serveUpdate("2", null);
		// No version is stored here, so the update served as version 2 is the only set of scripts
		// available.
		installScripts(null, false); // the app ships no scripts: nothing current yet
		UrlAgentFacade.getInstance().stop();

		assertEquals("2", store.getLuaVersion());
		assertTrue(new File(luas(), "2/parse.lua").isFile());
		assertFalse(store.hasOldVersion());
		assertTrue(count("/upgrade/Service/component") >= 1);
		// the next parse runs the new scripts and leaves them in place
		assertTrue(UrlAgentFacade.getInstance().resolveUrl(PAGE, 0).contains(PLAY));
		assertTrue(new File(luas(), "2/parse.lua").isFile());
	}

	@Test
	public void updateWithBadMd5InstallsNothingAndKeepsTheCurrentScripts() throws Exception {
		serveUpdate("2", "00000000000000000000000000000000");
		installScripts("1", false);
		UrlAgentFacade.getInstance().stop();

		// At least three downloads show the zip is fetched again after each digest mismatch, while
		// version 1 stays current.
		assertTrue(count("/luas.zip") >= 3);
		assertEquals("1", store.getLuaVersion());
		assertFalse(new File(luas(), "2").exists());
		assertTrue(UrlAgentFacade.getInstance().resolveUrl(PAGE, 0).contains(PLAY));
	}

	@Test
	public void startUpDropsStoredScriptsThatFailTheCheck() throws Exception {
		writeScripts(new File(luas(), "1"), false);
		// Removing comm.lua makes version 1 fail the check, and setting hasLuas lets the test see
		// that flag cleared.
		new File(luas(), "1/comm.lua").delete();
		store.setLuaVersion("1");
		MyApplication.getInstance().getSharedPreferences("ScriptFileUtils", 0).edit().putBoolean("hasLuas", true).commit();
		installScripts(null, false);
		assertFalse(luas().exists());
		assertEquals("", store.getLuaVersion());
		assertFalse(ScriptFileUtils.isInstalled(MyApplication.getInstance(), "hasLuas"));
	}

	@Test
	public void aSiteModuleThatFailsLeavesTheNextOneInItsListLoaded() throws Exception {
		installScripts("1", false);
		File dir = new File(luas(), "1");
		// "(" is not valid Lua, so bad.lua fails to load. conf.json is rewritten to list it before
		// big.lua in the same list.
		Files.write(new File(dir, "bad.lua").toPath(), "(".getBytes("UTF-8"));
		Files.write(new File(dir, "conf.json").toPath(),
				String.format(CONF, false).replace("[\"big.lua\"]", "[\"bad.lua\",\"big.lua\"]").getBytes("UTF-8"));
		assertTrue(UrlAgentFacade.getInstance().resolveUrl(PAGE, 0).contains(PLAY));
		// The LuaVm log lines show that big.lua still loads after bad.lua fails.
		assertTrue(ShadowLog.getLogsForTag("LuaVm").stream().anyMatch(l -> l.msg.equals("load module success, script: big.lua")));
		assertFalse(ShadowLog.getLogsForTag("LuaVm").stream().anyMatch(l -> l.msg.equals("load module error, script: big.lua")));
	}

	@Test
	public void localParseFollowsTheRuleChainAndItsErrorRule() throws Exception {
		installScripts("1", false);
		String json = UrlAgentFacade.getInstance().resolveUrl(PAGE, 0);

		assertTrue(json, json.startsWith("[{\"page\":\"" + PAGE + "\""));
		assertTrue(json, json.contains("\"url\":\"" + PLAY + "\""));
		assertEquals("[/video/1.html, /info/abc123.txt]", remote.requests.stream().map(r -> r.path)
				.filter(p -> p.startsWith("/video/") || p.startsWith("/info/")).collect(Collectors.toList()).toString());
		// 2.html has no data-vid, so onPage returns nextRule "err" with errinfo "no vid", which
		// comes back as errno 6.
		assertEquals("err#errno:6#errmsg:no vid", UrlAgentFacade.getInstance().resolveUrl("http://127.0.0.1/video/2.html", 0));
	}

	@Test
	public void scriptErrorsFailThatParseOnlyAndLeaveTheEngineUsable() throws Exception {
		installScripts("1", false);
		// main raises a Lua error for any url containing "broken". Two failures in a row, followed
		// by a good parse, show the engine keeps working.
		assertTrue(UrlAgentFacade.getInstance().resolveUrl("http://127.0.0.1/broken/1.html", 0).startsWith("err"));
		assertTrue(UrlAgentFacade.getInstance().resolveUrl("http://127.0.0.1/broken/2.html", 0).startsWith("err"));
		assertTrue(UrlAgentFacade.getInstance().resolveUrl(PAGE, 0).contains(PLAY));
	}

	/**
	 * Redirects are not followed, so the 301 and its Location header stay readable. Calling
	 * getResponseCode sends the request before the connection is returned.
	 */
	private HttpURLConnection urlParser(String page, String sid) throws Exception {
		TvAppStatus.setState(0); // the app is in front, as after its onResume
		HttpServer.getInstance().start(12580);
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:12580/?Action=urlParser&page="
				+ URLEncoder.encode(page, "UTF-8") + "&SessionId=" + sid).openConnection();
		c.setInstanceFollowRedirects(false);
		c.getResponseCode();
		return c;
	}

	@Test
	public void phoneServerResolvesAPageToTheAgentUrlAndReportsIt() throws Exception {
		installScripts("1", false);
		try {
			HttpURLConnection c = urlParser(PAGE, "s1");
			assertEquals(301, c.getResponseCode());
			// Location is the agent URL plus the session id, the curext from the parse result and
			// the URL-encoded play address.
			assertEquals(HttpAgent.getInstance().getUrl() + "&SessionId=s1&curExt=mp4&url=" + URLEncoder.encode(PLAY),
					c.getHeaderField("Location"));
			assertEquals("HD|HD", PlayerState.getBitTypes());
			String log = awaitReport("0-success-" + PAGE + "-");
			// The report ends with the serial number and a 14-digit stamp.
			assertTrue(log, log.matches(".*-" + ServerConfig.getSerialNumber() + "-.*-\\d{14}"));
			// within the cache time the same page is not parsed again
			urlParser(PAGE, "s2");
			assertEquals(1, count("/video/1.html"));
		} finally {
			HttpServer.getInstance().stop();
		}
	}

	@Test
	public void encryptedScriptsAreNotLoadedAndTheCloudParserTakesOver() throws Exception {
		installScripts("1", true);
		// With the encrypted flag set the scripts are not loaded, so the local parse fails at
		// once.
		assertEquals("err#errno:6#errmsg:lua not ready", UrlAgentFacade.getInstance().resolveUrl(PAGE, 0));

		serve("getUrl", "[{\"page\":\"" + PAGE + "\",\"playFlag\":0,\"urllist\":[{\"bittype\":\"SD\",\"bitrate\":400,"
				+ "\"dullist\":[{\"index\":0,\"url\":\"http://cdn.example/cloud.mp4\"}]}]}]");
		// getPlayUrl receives the page URL-encoded and falls back to /getUrl, sending the page as
		// the query. The report records the local failure as "6-lua not ready".
		String url = UrlAgent.getInstance().getPlayUrl(URLEncoder.encode(PAGE + "?e", "UTF-8"), "s3", null);
		assertTrue(url, url.endsWith("&url=" + URLEncoder.encode("http://cdn.example/cloud.mp4")));
		assertTrue(awaitReport("6-lua not ready-" + PAGE + "?e-").length() > 0);
		assertTrue(remote.requests.stream().anyMatch(r -> r.path.equals("/getUrl")
				&& r.query.equals("page=" + URLEncoder.encode(PAGE + "?e"))));
	}

	@Test
	public void cloudParserFillsTheAnswersVariablesFromItsRules() throws Exception {
		serve("src.html", "<script>var key = 'k42';</script>");
		// For key, rule 1 fetches the source page and applies the regex, yielding k42. Rule 2 uses
		// its value as is (hd). Rule 0 with value UA becomes the browser user-agent string the
		// assertion expects.
		serve("getUrl", "[{\"playFlag\":1,\"urllist\":[{\"url\":\"http://cdn.example/${key}/${q}.mp4?ua=${ua}\"}],"
				+ "\"param\":{\"key\":{\"rule\":1,\"source\":\"http://api.tvplatform.example/src.html\","
				+ "\"valueMode\":\"reg\",\"value\":\"key = '(\\\\w+)'\"},\"q\":{\"rule\":2,\"value\":\"hd\"},"
				+ "\"ua\":{\"rule\":0,\"value\":\"UA\"}}}]");
		String result = new CloudUrlParser().parseUrl(PAGE, 0, 0);
		assertTrue(result, result.contains("http://cdn.example/k42/hd.mp4?ua=Mozilla/5.0 (Windows NT 5.1)"));
		assertFalse(result.contains("${"));
	}

	@Test
	public void cloudParserReturnsTheNestedParseOfPlayFlag2() throws Exception {
		serve("getUrl", "[{\"page\":\"" + PAGE + "?2\",\"playFlag\":2,\"param\":{\"q\":{\"rule\":2,\"value\":\"hd\"}}}]");
		final String next = "[{\"playFlag\":1,\"urllist\":[{\"url\":\"http://cdn.example/${q}.mp4\"}],\"param\":{}}]";
		// When the nested page ending in ?2 is requested, the override first serves the answer in
		// next. The result is therefore next with ${q} filled from the outer answer's param, hd.
		CloudUrlParser parser = new CloudUrlParser() {
			@Override
			public String parseUrl(String page, int fetchMode, int depth) {
				if (page.endsWith("?2"))
					try {
						serve("getUrl", next);
					} catch (Exception e) {
						throw new AssertionError(e);
					}
				return super.parseUrl(page, fetchMode, depth);
			}
		};
		assertEquals(next.replace("${q}", "hd"), parser.parseUrl(PAGE, 0, 0));
	}

	@Test
	public void cloudNoResultGivesNoPlayUrl() throws Exception {
		// No scripts are installed, so only the cloud parser can answer.
		installScripts(null, false);
		serve("getUrl", "[{\"status\":404}]");
		for (int i = 0; i < 5; i++)
			assertEquals("-9", new CloudUrlParser().parseUrl(PAGE, 0, 0));
		// Five calls make five requests, so a failed cloud answer is not cached.
		assertEquals(5, remote.requests.stream().filter(r -> r.path.equals("/getUrl")).count());
		try {
			// A page with no play URL gets 403 from the phone server instead of a redirect.
			assertEquals(403, urlParser(PAGE + "?none", "s4").getResponseCode());
		} finally {
			HttpServer.getInstance().stop();
		}
	}
}
