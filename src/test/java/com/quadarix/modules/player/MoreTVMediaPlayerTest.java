/*
 * Exercises MoreTVMediaPlayer as the web page drives it. setUp launches MoreTVWebActivity, takes
 * the player from the MORETV JavaScript interface and fakes the video surface, while
 * ShadowMediaPlayer serves one scripted 10-second media for every source. run() steps the main
 * looper and Robolectric's clock together and records each onMoreTVMediaPlayerEvent call the
 * player loads into the web view, so tests assert on sequences of "type,a,b,c". Page URLs with the
 * .moretv flag are resolved by a RemoteStandIn on port 80 answering /getUrl, on background threads
 * that awaitEvent and awaitParse wait for. tearDown stops the player and the singleton servers and
 * restores the local-agent setting.
 */
package com.quadarix.modules.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quadarix.d.HttpServer;
import com.quadarix.modules.ServerConfig;
import com.quadarix.proxy.HttpAgent;
import com.quadarix.standin.RemoteStandIn;
import com.quadarix.tvapp.JsInterface;
import com.quadarix.tvapp.MoreTVWebActivity;
import com.quadarix.tvapp.R;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The page's player jobs, called on MORETV.player() of the activity started from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MoreTVMediaPlayerTest {

	static final String PAGE = "http://site.example/v/1.html";
	static final String HD = "http://vod.example/hd.mp4";
	static final String SD = "http://vod.example/sd.mp4";
	/**
	 * One play entry with two definitions, HD at 1500 and SD at 800, each with one stream URL.
	 */
	static final String PLAY_INFO = "[{\"playFlag\":0,\"curext\":\"mp4\",\"urllist\":["
			+ "{\"bittype\":\"HD\",\"bitrate\":1500,\"dullist\":[{\"index\":0,\"url\":\"" + HD + "\"}]},"
			+ "{\"bittype\":\"SD\",\"bitrate\":800,\"dullist\":[{\"index\":0,\"url\":\"" + SD + "\"}]}]}]";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ActivityController<MoreTVWebActivity> controller;
	WebView webView;
	VideoView videoView;
	MoreTVMediaPlayer player;
	/** What the media holds: 10 s, with buffering from 1 s to 1.5 s. */
	MediaInfo media = new MediaInfo(10000, 0);
	/** The player events the page was sent, as "type,a,b,c". */
	List<String> events = new ArrayList<String>();
	/**
	 * Compared by reference in run(), so only a newly loaded URL object counts as a new event.
	 */
	String lastLoaded;
	/**
	 * Set only by serveCloud and stopped in tearDown.
	 */
	RemoteStandIn cloud;

	@Before
	public void setUp() throws Exception {
		// 701 and 702 are MediaPlayer's buffering-start and buffering-end info codes.
		media.scheduleInfoAtOffset(1000, 701, 0);
		media.scheduleInfoAtOffset(1500, 702, 0);
		// Every data source gets the same scripted media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> media);
		// Each created player reports a 640x480 video, the shape the full-screen sizes in
		// windowAndScreenModesFitTheScreen are based on.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", 640);
			ReflectionHelpers.setField(shadow, "videoHeight", 480);
		});
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(MoreTVWebActivity.class, launcher).setup();
		webView = controller.get().findViewById(R.id.mwebview);
		videoView = controller.get().findViewById(R.id.vv);
		player = ((JsInterface) shadowOf(webView).getJavascriptInterface("MORETV")).player();
		// The fake holder never announces a surface by itself, so each callback is told the
		// surface was created.
		for (SurfaceHolder.Callback c : shadowOf(videoView).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(videoView.getHolder());
		// Waits up to 5 s for the agent to start, without failing if it does not.
		for (int i = 0; i < 100 && !HttpAgent.getInstance().isStarted(); i++)
			Thread.sleep(50);
	}

	@After
	public void tearDown() {
		// run(0) drains what stop posted before the activity is destroyed.
		player.stop();
		run(0);
		controller.pause().stop().destroy();
		HttpServer.getInstance().stop();
		((com.quadarix.http.HttpServer) ReflectionHelpers.getField(HttpAgent.getInstance(), "server")).stop();
		ReflectionHelpers.setField(HttpAgent.getInstance(), "started", false);
		// Put back because withoutTheAgentTheChosenDefinitionsStreamIsPlayed turns the agent off.
		ServerConfig.setUseLocalAgent("USELOCALAGENT", true);
		if (cloud != null)
			cloud.stop();
	}

	/** Runs the main looper's tasks of the next ms one at a time, keeping each player event the page is sent. */
	void run(long ms) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The window is measured from the clock as it is now; tasks due later than end stay
		// queued.
		long end = SystemClock.uptimeMillis() + ms;
		while (true) {
			// Tasks run one at a time so that each URL the player loads is seen before the next
			// replaces it.
			if (!looper.isIdle()) {
				looper.runOneTask();
				String url = shadowOf(webView).getLastLoadedUrl();
				if (url != lastLoaded && url.startsWith("javascript:onMoreTVMediaPlayerEvent(")) {
					// The prefix "javascript:onMoreTVMediaPlayerEvent(" is 36 characters, and the
					// final ")" is cut off, so "javascript:onMoreTVMediaPlayerEvent(2,0,0,0)"
					// becomes "2,0,0,0".
					String event = url.substring(36, url.length() - 1);
					// ShadowMediaPlayer schedules the media's events twice when start() comes inside onPrepared
					if (events.isEmpty() || !events.get(events.size() - 1).equals(event))
						events.add(event);
				}
				lastLoaded = url;
				continue;
			}
			// When the queue is idle, the clock jumps to the next scheduled task if it falls
			// inside the window; a time not after now, or past end, ends the loop.
			long next = looper.getNextScheduledTaskTime().toMillis();
			if (next <= SystemClock.uptimeMillis() || next > end)
				break;
			ShadowSystemClock.advanceBy(Duration.ofMillis(next - SystemClock.uptimeMillis()));
		}
		// The clock always finishes at end: run(2000) with the last task at +1500 still leaves the
		// clock at +2000.
		ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, end - SystemClock.uptimeMillis())));
	}

	/** Waits for the parse thread until the page got an event. */
	void awaitEvent() throws InterruptedException {
		// Up to 400 real sleeps of 25 ms, about 10 s, each followed by run(0) to deliver what the
		// parse thread posted.
		for (int i = 0; i < 400 && events.isEmpty(); i++) {
			Thread.sleep(25);
			run(0);
		}
	}

	/** Waits for the parse threads to end. */
	void awaitParse() throws InterruptedException {
		// Joins the threads named setPlayUrl or starting with callback_, then delivers their
		// posted events.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("setPlayUrl") || t.getName().startsWith("callback_"))
				t.join(10000);
		run(0);
	}

	String source() {
		return shadowOf(videoView.mediaPlayer).getSourceUri().toString();
	}

	void serveCloud(String playInfo) throws Exception {
		Files.write(new File(tmp.getRoot(), "getUrl").toPath(), playInfo.getBytes("UTF-8"));
		// The answer for /getUrl is written before the server is built on the same folder.
		cloud = new RemoteStandIn(tmp.getRoot(), 80);
	}

	ViewGroup.MarginLayoutParams window() {
		return (ViewGroup.MarginLayoutParams) videoView.getLayoutParams();
	}

	@Test
	public void directUrlPlaysAndReportsPreparedBufferingAndCompletion() {
		// A URL whose page parameter is a plain media URL is played directly, with no cloud
		// request.
		player.setPlayUrl("http://api.quadarix.com.cn/url?page=http://vod.example/a.mp4");
		run(0);
		assertEquals("http://vod.example/a.mp4", source());
		assertEquals(List.of("14,0,0,0"), events);
		assertTrue(videoView.isPlaying());
		assertEquals(10000, player.getTotalTime());

		// Buffering start at 1 s and end at 1.5 s reach the page as events 2 and 15.
		run(2000);
		assertEquals(List.of("14,0,0,0", "2,0,0,0", "15,0,0,0"), events);
		// Passing the media's 10 s end sends completion, event 6, and releases the player.
		run(9000);
		assertEquals("6,0,0,0", events.get(3));
		assertNull(videoView.mediaPlayer);
		assertEquals(1000, player.getTotalTime());
	}

	@Test
	public void mediaErrorIsSentWithItsCode() {
		// An error at 0.5 s with code 100 is sent as event 9 carrying that code.
		media.scheduleErrorAtOffset(500, 100, 0);
		player.setPlayUrl("http://vod.example/a.mp4");
		run(1000);
		assertEquals(List.of("14,0,0,0", "9,100,0,0"), events);
		assertEquals(1000, player.getCurrentTime());

		// a source that cannot be opened is an error too
		ShadowMediaPlayer.addException(DataSource.toDataSource(videoView.getContext(), Uri.parse("http://vod.example/b.mp4")),
				new IOException("unreachable"));
		events.clear();
		player.setPlayUrl("http://vod.example/b.mp4");
		run(1000);
		assertEquals(List.of("9,1,0,0"), events);
	}

	@Test
	public void pageUrlIsParsedByTheCloudAndPlayedThroughTheAgent() throws Exception {
		serveCloud(PLAY_INFO);
		player.setPlayUrl("http://api.quadarix.com.cn/url?page=" + PAGE + "&flag=.moretv");
		awaitEvent();
		assertEquals(List.of("14,0,0,0"), events);
		// Through the agent, the source is the agent URL with the play session and the encoded HD
		// stream.
		assertEquals(HttpAgent.getInstance().getUrl() + "&SessionId=" + player.playSessionId + "&url="
				+ URLEncoder.encode(HD, "UTF-8"), source());
		RemoteStandIn.Request asked = cloud.requests.stream().filter(r -> r.path.equals("/getUrl")).findFirst().get();
		// The cloud receives the page URL encoded as the page parameter, without the flag suffix.
		assertEquals("page=" + URLEncoder.encode(PAGE, "UTF-8"), asked.query);
		// getBitTypes gives the current definition, a bar, then all the definitions.
		assertEquals("HD|HD,SD", player.getBitTypes());
		assertEquals("HD", player.getBiteType());

		// another definition plays its stream as it is, from the given second
		player.changeBitType("SD", 3);
		run(0);
		// the surface takes the video's size, then the waiting seek is made
		shadowOf(videoView).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
		run(0);
		assertEquals(SD, source());
		assertEquals("SD", player.getBiteType());
		// The seek to second 3 is given in ms: 3 × 1000 = 3000.
		assertEquals(3000, player.getCurrentTime());
		// a type this video does not have leaves the playback as it is
		player.changeBitType("XD", 0);
		run(0);
		assertEquals(SD, source());
		assertEquals("SD|HD,SD", player.getBitTypes());
	}

	@Test
	public void withoutTheAgentTheChosenDefinitionsStreamIsPlayed() throws Exception {
		// With the agent off, the chosen definition's stream URL is played as it is.
		ServerConfig.setUseLocalAgent("USELOCALAGENT", false);
		serveCloud(PLAY_INFO);
		player.setBitRateType("SD");
		player.setPlayUrl(PAGE + "&flag=.moretv");
		awaitEvent();
		// A definition set after playback began does not change the running source.
		player.setBitRateType("HD");
		assertEquals(SD, source());
		assertEquals("SD|HD,SD", player.getBitTypes());
	}

	@Test
	public void parseFailureIsSentAsMinus10() throws Exception {
		serveCloud("[{\"status\":404}]");
		// each new request asks the cloud, however many failed before it
		for (int i = 0; i < 5; i++) {
			events.clear();
			player.setPlayUrl(PAGE + "&flag=.moretv");
			awaitParse();
			assertEquals(List.of("9,-10,0,0"), events);
		}
		// Each of the five failures reached the cloud under the same Host header.
		assertEquals(5, cloud.requests.stream().filter(r -> r.headers.get("Host").get(0).equals("api.video-service.example")).count());
		assertNull(videoView.mediaPlayer);
		// After a failed parse the parsing flag is cleared, so the next request is not blocked.
		assertFalse(PlayerState.isParsing());
	}

	@Test
	public void rulesOfTheAnswerLeadToThePlayInfo() throws Exception {
		// an empty rule set has nothing to fill in
		serveCloud(PLAY_INFO.replace("\"playFlag\":0", "\"playFlag\":1,\"param\":{}"));
		player.setPlayUrl(PAGE + "&flag=.moretv");
		awaitEvent();
		assertTrue(source().endsWith(URLEncoder.encode(HD, "UTF-8")));
		cloud.stop();
		cloud = null;
		player.stop();
		run(0);

		// a follow-up page is asked with the values of the rules
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/getUrl", ex -> {
			// A follow-up is recognised by its body, "k=v", the value taken from the first
			// answer's rule.
			boolean followUp = new String(ex.getRequestBody().readAllBytes()).equals("k=v");
			// The first answer, playFlag 2, names a follow-up page and one rule with value v.
			byte[] answer = (followUp ? PLAY_INFO : "[{\"playFlag\":2,\"page\":\"p2\",\"param\":{\"k\":{\"rule\":2,\"value\":\"v\"}}}]").getBytes();
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
		try {
			events.clear();
			player.setPlayUrl(PAGE + "&flag=.moretv");
			awaitParse();
			assertEquals(List.of("14,0,0,0"), events);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void directUrlAskedWhileAPageIsParsedStaysPlaying() throws Exception {
		serveCloud(PLAY_INFO);
		player.setPlayUrl(PAGE + "&flag=.moretv");
		// A direct URL sent while the page is still being parsed must not be replaced when the
		// parse finishes.
		player.setPlayUrl("http://vod.example/a.mp4");
		awaitParse();
		assertEquals("http://vod.example/a.mp4", source());
	}

	@Test
	public void seekPauseResumeStopAndClose() {
		player.setPlayUrl("http://vod.example/a.mp4");
		run(100);
		// A seek of 5 s ends with event 15 and the position at 5000 ms.
		player.setSeekTime(5);
		run(0);
		assertEquals("15,0,0,0", events.get(events.size() - 1));
		assertEquals(5000, player.getCurrentTime());

		player.pause();
		assertFalse(videoView.isPlaying());
		player.resume();
		run(0);
		assertTrue(videoView.isPlaying());

		// A window set before stop does not survive it: stop restores the full 1280-wide view at
		// the left edge.
		player.setMediaPlayerWin(640, 360, 320, 180);
		player.stop();
		run(0);
		assertNull(videoView.mediaPlayer);
		assertEquals(1280, window().width);
		assertEquals(0, window().leftMargin);
		assertEquals(1000, player.getCurrentTime());

		player.setPlayUrl("http://vod.example/a.mp4");
		run(100);
		player.close();
		run(0);
		assertNull(videoView.mediaPlayer);
		assertEquals(1000, player.getTotalTime());
	}

	@Test
	public void loadTimerSendsTheRateWhileASeekLoads() throws Exception {
		player.setPlayUrl("http://vod.example/a.mp4");
		run(100);
		// A 3 s seek delay keeps the seek loading long enough for the load timer to report.
		shadowOf(videoView.mediaPlayer).setSeekDelay(3000);
		ShadowTrafficStats.setTotalRxBytes(0);
		player.setSeekTime(5);
		// 300 KiB received since the seek began is reported as a rate of 300 in event 20.
		ShadowTrafficStats.setTotalRxBytes(300 * 1024);
		// Real sleeps let the timer fire; run(0) then delivers its event. The loop gives up after
		// about 5 s.
		for (int i = 0; i < 100 && !events.get(events.size() - 1).startsWith("20,"); i++) {
			Thread.sleep(50);
			run(0);
		}
		assertEquals("20,300,0,0", events.get(events.size() - 1));

		// When the seek completes, event 15 is sent.
		run(3000);
		assertEquals("15,0,0,0", events.get(events.size() - 1));
		ShadowTrafficStats.setTotalRxBytes(600 * 1024);
		// More traffic and 1.3 s after the seek ended produce no new rate event, so the timer has
		// stopped.
		Thread.sleep(1300);
		run(0);
		assertEquals("15,0,0,0", events.get(events.size() - 1));
	}

	@Test
	public void windowAndScreenModesFitTheScreen() {
		player.setPlayUrl("http://vod.example/a.mp4");
		run(100);
		// Arguments are left, top, width, height, applied as the view's margins and size.
		player.setMediaPlayerWin(640, 360, 320, 180);
		run(0);
		assertEquals(List.of(640, 360, 320, 180), List.of(window().leftMargin, window().topMargin, window().width, window().height));

		// full screen keeps the 640x480 video's shape in mode 0
		player.setScreenMode(0);
		player.setMediaPlayerWin(-1, -1, -1, -1);
		run(0);
		// A 640x480 video fitted to 1280x720 is 720 high and 720 × 4 / 3 = 960 wide, centred at
		// (1280 − 960) / 2 = 160.
		assertEquals(List.of(160, 0, 960, 720), List.of(window().leftMargin, window().topMargin, window().width, window().height));
		player.setScreenMode(1);
		player.setMediaPlayerWin(-1, -1, -1, -1);
		run(0);
		// Mode 1 stretches the video to the whole screen.
		assertEquals(List.of(0, 0, 1280, 720), List.of(window().leftMargin, window().topMargin, window().width, window().height));

		player.changeScreenMode(4);
		run(0);
		// Mode 4 gives a full-width band 544 high, centred at (720 − 544) / 2 = 88.
		assertEquals(List.of(0, 88, 1280, 544), List.of(window().leftMargin, window().topMargin, window().width, window().height));
		player.changeScreenMode(2);
		run(0);
		// Mode 2 gives the same shape-keeping size as mode 0.
		assertEquals(List.of(160, 0, 960, 720), List.of(window().leftMargin, window().topMargin, window().width, window().height));
	}

	@Test
	public void volumeOnThePageScale() {
		// The volume is set and read back on the page's own scale, and setVolume reports success.
		assertTrue(player.setVolume(7));
		assertEquals(7, player.getVolume());
		assertTrue(player.setVolume(3));
		assertEquals(3, player.getVolume());
	}
}
