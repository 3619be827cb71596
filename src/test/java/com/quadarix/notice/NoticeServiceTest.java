/*
 * Exercises NoticeService, which polls user/Service/getMessagesNew on the RemoteStandIn and shows
 * each returned message as a custom toast. The first test sets the user id and message switch
 * through the page's MORETV interface in a running MoreTVWebActivity, then creates the service. It
 * checks the poll query, each toast's text, number, icon and gravity, and the pacing between
 * toasts. It then turns the switch off and destroys the service. The second test runs
 * NoticePollTask directly to show that no request goes out without a user id and that an empty
 * list shows nothing. setUp resets the static UserInfo fields because the tests share them.
 */
package com.quadarix.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadarix.standin.RemoteStandIn;
import com.quadarix.tvapp.JsInterface;
import com.quadarix.tvapp.MoreTVWebActivity;
import com.quadarix.tvapp.R;
import com.quadarix.tvapp.StartTest;
import com.quadarix.util.UserInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.TimerTask;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoticeServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	RemoteStandIn remote;
	File messages;

	@Before
	public void setUp() throws Exception {
		// the messages URL is a constant: its host maps to 127.0.0.1 in the tests' hosts file
		remote = new RemoteStandIn(tmp.getRoot(), 80);
		messages = new File(tmp.getRoot(), "user/Service/getMessagesNew");
		messages.getParentFile().mkdirs();
		UserInfo.tvUserId = null;
		UserInfo.noticeflag = false;
	}

	@After
	public void tearDown() {
		remote.stop();
	}

	/**
	 * Set by polls() to the query string of the last matching request it counted.
	 */
	String lastPoll;

	/**
	 * Counts only requests to the messages path; any other request the server recorded is ignored.
	 */
	int polls() {
		int n = 0;
		for (RemoteStandIn.Request r : remote.requests)
			if (r.path.equals("/user/Service/getMessagesNew")) {
				n++;
				lastPoll = r.query;
			}
		return n;
	}

	/**
	 * Sleeps 20 ms and idles the main looper on each pass, so posted toasts get shown, until the
	 * toast count is reached or ms have passed; it never fails on its own, so callers assert
	 * afterwards.
	 */
	void waitFor(int toasts, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end
				&& ShadowToast.shownToastCount() < toasts;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void pageSetsUserAndSwitchAndEachNoticeShowsAsTopToastTwoSecondsApart() throws Exception {
		Files.write(messages.toPath(), ("{\"data\":[{\"type\":2,\"content\":\"维护通知\",\"createTime\":\"12-13\"},"
				+ "{\"type\":1,\"content\":\"new\",\"createTime\":\"12-14\"}]}").getBytes("UTF-8"));
		Intent launcher = new Intent(Intent.ACTION_MAIN).setClassName("com.quadarix.tvapp", MoreTVWebActivity.class.getName());
		ActivityController<MoreTVWebActivity> controller = Robolectric.buildActivity(MoreTVWebActivity.class, launcher).setup();
		MoreTVWebActivity activity = controller.get();
		JsInterface moretv = (JsInterface) shadowOf((android.webkit.WebView) activity.findViewById(R.id.mwebview))
				.getJavascriptInterface("MORETV");
		moretv.uid().setTvUserId("u1");
		moretv.setAppMsgSwitch("on");

		ServiceController<NoticeService> service = Robolectric.buildService(NoticeService.class).create();
		waitFor(1, 5000);
		assertEquals(1, polls());
		// The poll carries the user id set through the page, followed by a token parameter.
		assertTrue(lastPoll, lastPoll.endsWith("uid=u1&token=xx"));
		Toast first = ShadowToast.getLatestToast();
		View view = first.getView();
		// The first toast shows the first item in the list: a leading space, the content, a space,
		// then the createTime.
		assertEquals(" 维护通知 12-13", ((TextView) view.findViewById(R.id.text)).getText().toString());
		assertEquals("1", ((TextView) view.findViewById(R.id.notenum)).getText().toString());
		// Type 2 selects the notice_sys icon; the type 1 message below selects notice_mobile.
		assertEquals(R.drawable.notice_sys,
				shadowOf(((ImageView) view.findViewById(R.id.noticetype)).getDrawable()).getCreatedFromResId());
		assertEquals(Gravity.TOP, first.getGravity());
		// No second toast within 1 s, but one within the following 3 s, so the gap between toasts
		// is between 1 and 4 s.
		waitFor(2, 1000);
		assertEquals(1, ShadowToast.shownToastCount());
		waitFor(2, 3000);
		View second = ShadowToast.getLatestToast().getView();
		assertEquals(" new 12-14", ((TextView) second.findViewById(R.id.text)).getText().toString());
		assertEquals(R.drawable.notice_mobile,
				shadowOf(((ImageView) second.findViewById(R.id.noticetype)).getDrawable()).getCreatedFromResId());

		// any value but "on" turns the switch off: the next poll asks nothing
		moretv.setAppMsgSwitch("yes");
		// Runs one poll on the test thread; with the switch off, the request count stays at 1.
		new NoticePollTask(service.get()).run();
		assertEquals(1, polls());

		service.destroy();
		// Timer.schedule throws IllegalStateException once the timer is cancelled, so reaching
		// fail means destroy left the timer running.
		try {
			service.get().noticeTimer.schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
			fail("timer still running");
		} catch (IllegalStateException cancelled) {
		}
		// Shuts down the activity and the servers and app state it started, so later tests begin
		// from scratch.
		controller.pause().stop().destroy();
		StartTest.stopServers();
		com.quadarix.tvapp.TvAppStatus.setState(0);
	}

	@Test
	public void noUserAsksNothingAndEmptyListShowsNothing() throws Exception {
		NoticeService service = Robolectric.buildService(NoticeService.class).get();
		// With the switch on, only the missing user id can keep the task from sending a request.
		UserInfo.noticeflag = true;
		new NoticePollTask(service).run();
		assertEquals(0, polls());

		Files.write(messages.toPath(), "{\"data\":[]}".getBytes("UTF-8"));
		// A fresh UserInfo instance still sets the user id the task reads.
		new UserInfo().setTvUserId("u2");
		new NoticePollTask(service).run();
		assertEquals(1, polls());
		// The reply's empty data array must produce no toast, even after the looper is drained.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
