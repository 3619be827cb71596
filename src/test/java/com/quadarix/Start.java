package com.quadarix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.quadarix.standin.RemoteStandIn;
import com.quadarix.tvapp.MoreTVWebActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host that starts the program the way a TV does: the main activity from the launcher intent, with
 * MyApplication. It keeps the main looper turning (on the wall clock), prints each URL the WebView is
 * given, and keeps the servers on 12580 and 12581 open until it is stopped, or for
 * -Dstart.seconds=N seconds. The remote servers the code names are the stand-in on 127.0.0.1:80 (the
 * test hosts file maps their names there), serving the files of -Dstart.files=DIR (default target/standin).
 *
 * mvn test -Dtest=Start -Dstart.seconds=N [-Dstart.files=DIR]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.PrintingWebView.class)
public class Start {

	@Implements(WebView.class)
	public static class PrintingWebView extends ShadowWebView {
		@Implementation
		@Override
		protected void loadUrl(String url) {
			System.out.println("WebView <- " + url);
			super.loadUrl(url);
		}
	}

	@Test
	public void start() throws Exception {
		// 0, or no property at all, means run until the process is killed.
		long seconds = Long.getLong("start.seconds", 0);
		File files = new File(System.getProperty("start.files", "target/standin"));
		files.mkdirs();
		// Port 80 matches the hosts-file mapping of the remote names to 127.0.0.1.
		RemoteStandIn remote = new RemoteStandIn(files, 80);
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup() drives the activity through create, start, resume and visible, as a real launch
		// does.
		Robolectric.buildActivity(MoreTVWebActivity.class, launcher).setup();
		System.out.println("Started; phone server http://127.0.0.1:12580/?Action=ping, agent http://127.0.0.1:12581/?Action=agent"
				+ (seconds > 0 ? "; stopping in " + seconds + " s" : "; stop with Ctrl-C"));
		long begin = System.currentTimeMillis();
		long last = begin;
		while (seconds <= 0 || System.currentTimeMillis() - begin < seconds * 1000) {
			long now = System.currentTimeMillis();
			// Advances the main looper by exactly the wall time since the last turn, so posted
			// delays fire at about real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			// Keeps the loop from spinning; delayed messages may fire up to about 20 ms late.
			Thread.sleep(20);
		}
		remote.stop();
	}
}
