/*
 * Checks that stopping the media player closes its session in the HttpAgent singleton. The test
 * opens session 42 over the agent's HTTP port, gives that id to the player, stops it, drains the
 * main looper and then probes the agent again. While a session is open, the agent answers a second
 * start with 404, so a 200 after the stop shows the session was removed. tearDown stops the
 * agent's server and clears its started flag through reflection, so the next test can start the
 * singleton again.
 */
package com.quadarix.modules.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.quadarix.proxy.HttpAgent;
import com.quadarix.tvapp.MoreTVWebActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The player's stop tells the stream agent (its observer) to end the player's session. */
@RunWith(RobolectricTestRunner.class)
public class PlayerStopEndsAgentSessionTest {

	/**
	 * Only the status code matters here; the response body is never read.
	 */
	static int get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		int code = conn.getResponseCode();
		conn.disconnect();
		return code;
	}

	@After
	public void tearDown() {
		((com.quadarix.http.HttpServer) ReflectionHelpers.getField(HttpAgent.getInstance(), "server")).stop();
		ReflectionHelpers.setField(HttpAgent.getInstance(), "started", false);
	}

	@Test
	public void stopEndsTheSession() throws Exception {
		MoreTVWebActivity.context = RuntimeEnvironment.getApplication();
		MoreTVMediaPlayer player = MoreTVMediaPlayer.getInstance();
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		VideoView videoView = new VideoView(screen);
		screen.setContentView(videoView); // the view posts its tasks once it is on a window
		player.Init(videoView);
		HttpAgent.getInstance().start(0);
		String start = HttpAgent.getInstance().getUrl() + "&SessionId=42&PlayAction=start";
		assertEquals(200, get(start));
		assertEquals(404, get(start)); // the session is open

		player.playSessionId = 42;
		player.stop();
		// Runs whatever stop left queued on the main looper, so its effects are in place before
		// the checks below.
		shadowOf(Looper.getMainLooper()).idle();

		// The player's session id must be reset to -1 once it no longer holds a session.
		assertEquals(-1, player.playSessionId);
		assertEquals(200, get(start)); // the session had ended
		// Closes the session that the previous start reopened, so no open session 42 is left in
		// the agent for later tests.
		assertEquals(200, get(HttpAgent.getInstance().getUrl() + "&SessionId=42&PlayAction=stop"));
	}
}
