package com.quadarix.util;

import static com.quadarix.modules.ota.UpdateManagerTest.installer;
import static com.quadarix.modules.ota.UpdateManagerTest.moretv;
import static com.quadarix.modules.ota.UpdateManagerTest.startApp;
import static com.quadarix.modules.ota.UpdateManagerTest.stopApp;
import static com.quadarix.modules.ota.UpdateManagerTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import com.quadarix.standin.RemoteStandIn;
import com.quadarix.tvapp.MoreTVWebActivity;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** MORETV.startLive(): launch the installed live app, or offer to download and install it (stand-in on port 80). */
@RunWith(RobolectricTestRunner.class)
public class LiveAppTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Serves tmp's files by path and records each request; stopped in tearDown.
	 */
	RemoteStandIn server;
	ActivityController<MoreTVWebActivity> controller;
	Context app = RuntimeEnvironment.getApplication();
	/**
	 * Looper of the "startLive" thread, set by startLive and quit in tearDown.
	 */
	Looper dialogLooper;

	@Before
	public void setUp() throws Exception {
		server = new RemoteStandIn(tmp.getRoot(), 80);
		controller = startApp(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// Spins until installer() yields null, so each test starts with no install intent pending.
		while (installer() != null)
			;
	}

	@After
	public void tearDown() {
		// Null when a test never opened the dialog.
		if (dialogLooper != null)
			dialogLooper.quit();
		stopApp(controller);
		server.stop();
	}

	/** Asks for the live app and returns the dialog, shown on the "startLive" thread's own looper. */
	AlertDialog startLive() throws Exception {
		// Kept so the wait below can tell a new dialog from one left by an earlier call.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		moretv(controller).startLive();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		// The last looper whose thread is named "startLive" wins; click posts to this looper.
		for (Looper l : ShadowLooper.getAllLoopers())
			if (l.getThread().getName().equals("startLive"))
				dialogLooper = l;
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks a button on the dialog's thread and waits until its listener has run. */
	void click(AlertDialog dlg, int which) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// Posting to the dialog's looper runs the click on the thread that owns the dialog.
		Handler h = new Handler(dialogLooper);
		h.post(() -> {
			dlg.getButton(which).performClick();
			// Posted from inside the click's own message, so the countdown runs after any messages
			// the click queued before it.
			h.post(done::countDown);
		});
		// Fails the test if the listener has not finished within ten seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void notInstalled_tryDownloadsTheLiveAppAndStartsItsInstaller() throws Exception {
		byte[] apk = new byte[70000];
		// One nonzero byte means the copy check below compares content, not just length.
		apk[5] = 9;
		Files.write(new File(tmp.getRoot(), "eagletv.apk").toPath(), apk);
		new File(tmp.getRoot(), "data").mkdirs();
		Files.write(new File(tmp.getRoot(), "data/version.json").toPath(),
				"{\"version\":\"12\",\"name\":\"live\",\"download\":\"http://live.update-host.example/eagletv.apk\"}".getBytes("UTF-8"));

		AlertDialog dlg = startLive();
		assertEquals("尝试一下", dlg.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		click(dlg, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> new File(app.getFilesDir(), "eagletv.apk").exists());
		Intent[] install = new Intent[1];
		waitFor(() -> (install[0] = installer()) != null);
		assertEquals("file://" + new File(app.getFilesDir(), "eagletv.apk"), install[0].getDataString());
		assertArrayEquals(apk, Files.readAllBytes(new File(app.getFilesDir(), "eagletv.apk").toPath()));
	}

	@Test
	public void laterCloses_andAVersionFileThatCantBeHadStartsNoDownload() throws Exception {
		AlertDialog dlg = startLive();
		// The negative button only closes the dialog and starts nothing.
		assertEquals("下次再试", dlg.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		click(dlg, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dlg.isShowing());
		// Quit here because the next startLive call overwrites dialogLooper, and tearDown quits
		// only the last one.
		dialogLooper.quit();

		dlg = startLive();
		click(dlg, AlertDialog.BUTTON_POSITIVE);
		assertEquals("/data/version.json", server.requests.get(server.requests.size() - 1).path);
		// Gives any download started in the background time to leave a temporary file.
		Thread.sleep(300);
		assertFalse(new File(app.getFilesDir(), "eagletv.tmp").exists());
		assertNull(installer());
	}

	@Test
	public void installedLiveAppIsStartedByItsServiceAction() throws Exception {
		PackageInfo live = new PackageInfo();
		live.packageName = "com.eagletv.live";
		live.versionCode = 12;
		live.applicationInfo = new ApplicationInfo();
		live.applicationInfo.packageName = live.packageName;
		// Version 12 matches the version the download test's version.json offers.
		shadowOf(app.getPackageManager()).installPackage(live);
		ComponentName main = new ComponentName(live.packageName, "com.eagletv.live.MainActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// A launcher filter lets the package manager resolve a main activity for the package.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

		moretv(controller).startLive();
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// The live app is started with its own service action, not ACTION_MAIN.
		assertEquals("eagletv.service.action", started[0].getAction());
	}
}
