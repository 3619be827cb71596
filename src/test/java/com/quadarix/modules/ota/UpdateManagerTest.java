/*
 * Drives the over-the-air update flow end to end under Robolectric. Each test starts
 * MoreTVWebActivity and points the OTA URL at a RemoteStandIn rooted in a temporary folder. It
 * writes the JSON answer the check should get, then calls the UpdateManager taken from the page's
 * MORETV interface or clicks the dialogs it raises. Several pieces of static state outlive a test:
 * UpdateManager.donotUpdate, the OTA URL in ServerConfig, ShadowProcess kill records and the
 * HttpServer and HttpAgent singletons. For that reason setUp resets them and tearDown restores
 * them. The helpers need an order: start() before any check, answer() before checkAndGetDialog(),
 * and an idle main looper after each UI step so that posted dialogs and page calls run.
 */
package com.quadarix.modules.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quadarix.d.HttpServer;
import com.quadarix.modules.ServerConfig;
import com.quadarix.proxy.HttpAgent;
import com.quadarix.standin.RemoteStandIn;
import com.quadarix.tvapp.JsInterface;
import com.quadarix.tvapp.MoreTVWebActivity;
import com.quadarix.tvapp.R;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** OTA through the page's MORETV.ota() and the activity's own start-up checks; the OTA server is the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

	/**
	 * A fresh directory per test holds the served APK and the update answer file, so no test sees
	 * another's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	RemoteStandIn server;
	ActivityController<MoreTVWebActivity> controller;
	WebView webView;
	UpdateManager ota;
	Context app = RuntimeEnvironment.getApplication();
	/**
	 * 150000 seeded random bytes act as the APK; their MD5 is the hash the good answers advertise.
	 */
	byte[] apk = new byte[150000];
	/**
	 * Content length the plain server announces; with 0, com.sun.net.httpserver sends a chunked
	 * body with no length.
	 */
	long plainLength = apk.length;
	com.sun.net.httpserver.HttpServer plain;
	/**
	 * A latch at count 0 lets the plain server send its body at once; cancelStopsTheNativeDownload
	 * swaps in a count of 1 to hold the body after 10000 bytes.
	 */
	CountDownLatch gate = new CountDownLatch(0);
	String apkHash;
	/**
	 * Read when the test object is built, before setUp redirects the URL, so tearDown can put the
	 * real one back.
	 */
	String otaUrl = ServerConfig.getOtaUrl();

	@Before
	public void setUp() throws Exception {
		// The answer file and TvApp.apk are written under the same folder this server is given.
		server = new RemoteStandIn(tmp.getRoot(), 0);
		// The trailing '?' is part of the URL; the first test checks that the request query then
		// starts with version=.
		ServerConfig.setUrl("OTA_URL", server.url("/upgrade/Service/upgrade?"));
		// Static flag: the periodic-check test leaves it true by choosing the neutral button, so
		// it is reset on both sides of each test.
		UpdateManager.donotUpdate = false;
		// Clears kill records so that wasKilled reflects only this test's exit or install.
		ShadowProcess.clearKilledProcesses();
		ApkDownloader.setDownloading(true);
		// Seed 7 gives the same bytes, and so the same hash, on every run.
		new Random(7).nextBytes(apk);
		Files.write(new File(tmp.getRoot(), "TvApp.apk").toPath(), apk);
		// Formatting the positive BigInteger with %032x left-pads the 16-byte digest to 32
		// lower-case hex digits. A digest starting with byte 0x0a still gives "0a…" rather than
		// "a…".
		apkHash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
		// The default answer offers no update, so the start-up check inside start() raises no
		// update dialog.
		write("{\"isUpdate\":\"0\"}");
	}

	@After
	public void tearDown() throws Exception {
		// The activity and its servers go down first, then the OTA server, so no port or singleton
		// stays live for the next test.
		stopApp(controller);
		server.stop();
		ServerConfig.setUrl("OTA_URL", otaUrl);
		UpdateManager.donotUpdate = false;
		// Only tests that called plainServer() set this field.
		if (plain != null)
			plain.stop(0);
	}

	/** Starts the main activity as given, waits for its servers and its start-up OTA check. */
	public static ActivityController<MoreTVWebActivity> startApp(Intent intent) throws Exception {
		// setup() takes the activity through create, start, resume and visible.
		ActivityController<MoreTVWebActivity> c = Robolectric.buildActivity(MoreTVWebActivity.class, intent).setup();
		// Both servers start off the main thread, so the loop polls until each reports running.
		waitFor(() -> HttpServer.getInstance().isRunning() && HttpAgent.getInstance().isStarted());
		// The activity's own OTA check runs on a thread. Joining it here keeps that check's
		// request and dialog out of what the test then does.
		joinCheckThreads();
		return c;
	}

	/** Ends the activity and the two servers its start thread opened. */
	public static void stopApp(ActivityController<MoreTVWebActivity> c) {
		if (c == null)
			return;
		// The lifecycle has to be unwound in this order; destroy straight after resume is not a
		// valid transition for the controller.
		c.pause().stop().destroy();
		HttpServer.getInstance().stop();
		HttpAgent agent = HttpAgent.getInstance();
		((com.quadarix.http.HttpServer) ReflectionHelpers.getField(agent, "server")).stop();
		ReflectionHelpers.setField(agent, "started", false);
	}

	/**
	 * Returns the object registered under "MORETV" on the web view, which is the same object the
	 * page calls from JavaScript.
	 */
	public static JsInterface moretv(ActivityController<MoreTVWebActivity> c) {
		WebView view = c.get().findViewById(R.id.mwebview);
		return (JsInterface) shadowOf(view).getJavascriptInterface("MORETV");
	}

	void start(Intent intent) throws Exception {
		controller = startApp(intent);
		webView = controller.get().findViewById(R.id.mwebview);
		// The test drives the same UpdateManager instance the page would reach through
		// MORETV.ota().
		ota = moretv(controller).ota();
	}

	void start() throws Exception {
		// The launcher intent carries no extras here; the periodic-check test adds some to get the
		// start-up prompt.
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// Dropping the start-up check's request lets each test read its own check as
		// requests.get(0).
		server.requests.clear();
	}

	/**
	 * Waits up to 10 s for each live thread whose class name ends in OtaCheckThread. It then idles
	 * the main looper so anything those threads posted runs.
	 */
	static void joinCheckThreads() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getSimpleName().endsWith("OtaCheckThread"))
				t.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void write(String answer) throws Exception {
		// The relative path matches the path of the OTA URL set in setUp.
		File f = new File(tmp.getRoot(), "upgrade/Service/upgrade");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), answer.getBytes("UTF-8"));
	}

	void answer(int type, String hash, String filePath) throws Exception {
		answer("2.0.1", type, hash, filePath);
	}

	void answer(String version, int type, String hash, String filePath) throws Exception {
		// The JSON is built by concatenation with no escaping, so the values must not contain
		// quotes. The hash is sent in upper case, and the first test still expects
		// OtaInfo.getFileHash() to equal the lower-case apkHash.
		write("{\"isUpdate\":\"1\",\"apkVersion\":\"" + version + "\",\"filePath\":\"" + filePath
				+ "\",\"description\":\"fixes\",\"updateType\":\"" + type + "\",\"fileHash\":\"" + hash.toUpperCase() + "\"}");
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		boolean met = false;
		// The condition is tried before the first sleep; at most 500 tries 20 ms apart, about 10
		// s, with the main looper idled between tries so posted work can make it true.
		for (int i = 0; i < 500 && !(met = condition.call()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", met);
	}

	File file(String name) {
		// The app's files directory, where the download lands as TvApp.apk or, while partial,
		// tempTvApp.apk.
		return new File(app.getFilesDir(), name);
	}

	String lastUrl() {
		// The manager reports to the page by loading javascript: URLs, so the last loaded URL is
		// the latest report.
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The installer intent started since the last call, or null. */
	public static Intent installer() {
		// Drains the queue of started activities; intents of other types are consumed and lost,
		// and once an installer is returned a second call finds null unless another was started.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			if ("application/vnd.android.package-archive".equals(i.getType()))
				return i;
		return null;
	}

	AlertDialog checkAndGetDialog() {
		// If no new dialog was shown, getLatestAlertDialog returns the earlier one, so the tests
		// compare identity to tell "no dialog".
		ota.check();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void click(AlertDialog dlg, int which) {
		// Idling after the click runs whatever the button's handler posted.
		dlg.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void checkSendsDeviceAndOffersUpdate_noRemindKeepsThatVersionQuiet() throws Exception {
		start();
		answer(0, apkHash, server.url("/TvApp.apk"));
		AlertDialog dlg = checkAndGetDialog();

		// Index 0 is this test's own check, because start() cleared the earlier requests.
		String query = server.requests.get(0).query;
		assertTrue(query, query.startsWith("version=" + OtaInfo.getVersion() + "&mac=" + OtaInfo.getMac() + "&series="
				+ ServerConfig.getSerialNumber() + "&ProductModel="));
		for (String p : new String[] { "&ProductSerial=", "&ProductVersion=", "&WifiMac=" })
			assertTrue(query, query.contains(p));
		// getOtaInfo joins status, version and description with dashes; this answer gives 1, 2.0.1
		// and fixes.
		assertEquals("1-2.0.1-fixes", ota.getOtaInfo());
		assertEquals(ServerConfig.getSerialNumber() + "_1.0", ota.getAppVersion());
		assertEquals(apkHash, OtaInfo.getFileHash());

		assertTrue(dlg.isShowing());
		assertEquals("有新版本，可更新至：2.0.1", shadowOf(dlg).getTitle());
		assertEquals("立即更新", dlg.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("暂不更新", dlg.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		assertEquals("不再提醒", dlg.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// The negative button is the never-remind choice for this version.
		click(dlg, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dlg.isShowing());

		// The same answer for the same version shows no new dialog, so the earlier dialog is
		// returned.
		assertSame(dlg, checkAndGetDialog());
		// A newer version, 2.0.2, is offered again despite the earlier refusal.
		answer("2.0.2", 0, apkHash, server.url("/TvApp.apk"));
		assertNotSame(dlg, checkAndGetDialog());
	}

	@Test
	public void forcedUpdateOffersOnlyUpdateOrExit() throws Exception {
		start();
		// updateType 1 marks the update as forced.
		answer(1, apkHash, server.url("/TvApp.apk"));
		AlertDialog dlg = checkAndGetDialog();
		assertEquals("立即更新", dlg.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("退出应用", dlg.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals(View.GONE, dlg.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		assertFalse(shadowOf(dlg).isCancelable());
		// On a forced update the negative button exits the app, which the shadow records as a kill
		// of this process.
		click(dlg, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void serverErrorGivesStatusMinusOneAndNoDialog() throws Exception {
		start();
		// Without the answer file the check gets an error response.
		new File(tmp.getRoot(), "upgrade/Service/upgrade").delete();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		assertSame(before, checkAndGetDialog());
		assertTrue(ota.getOtaInfo(), ota.getOtaInfo().startsWith("-1-"));
	}

	@Test
	public void updateNowDownloadsWithProgressAndStartsInstaller() throws Exception {
		start();
		answer(0, apkHash, server.url("/TvApp.apk"));
		// The positive button starts the native download, which swaps the offer for a progress
		// dialog.
		click(checkAndGetDialog(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("正在更新...", shadowOf(progress).getMessage());
		assertEquals("取消升级", progress.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

		// The install path ends by killing the process, so the kill marks the end of the download
		// and install.
		waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(progress.isShowing());
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progress)).getProgress());
		assertEquals("100%", ((TextView) progress.findViewById(R.id.progress_percent)).getText().toString());
		assertArrayEquals(apk, Files.readAllBytes(file("TvApp.apk").toPath()));
		// The installer is pointed at the downloaded file in the files directory.
		assertEquals("file://" + file("TvApp.apk"), installer().getDataString());
	}

	@Test
	public void wrongHashDeletesApkAndTellsPage() throws Exception {
		start();
		// A hash that cannot match the APK makes verification fail after the download.
		answer(0, "00000000000000000000000000000000", server.url("/TvApp.apk"));
		click(checkAndGetDialog(), AlertDialog.BUTTON_POSITIVE);
		// Status -1 is how the page learns of the failed download.
		waitFor(() -> "javascript:downloadProgress(-1)".equals(lastUrl()));
		assertFalse(file("TvApp.apk").exists());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(null, installer());

		// A wrong APK left from before: the page's update() drops it and is told so.
		Files.write(file("TvApp.apk").toPath(), new byte[] { 1, 2, 3 });
		ota.update();
		waitFor(() -> "javascript:downloadProgress(-1)".equals(lastUrl()));
		assertFalse(file("TvApp.apk").exists());
	}

	@Test
	public void pageDownloadThenInstall() throws Exception {
		start();
		answer(0, apkHash, server.url("/TvApp.apk"));
		checkAndGetDialog();
		// update() from the page downloads without any dialog and reports progress through
		// javascript: URLs.
		ota.update();
		waitFor(() -> "javascript:downloadProgress(100)".equals(lastUrl()));
		assertArrayEquals(apk, Files.readAllBytes(file("TvApp.apk").toPath()));
		// The temporary name is gone once the download is complete.
		assertFalse(file("tempTvApp.apk").exists());

		// With a verified APK already present, update() tells the page unUpdate() and starts the
		// installer straight away.
		ota.update();
		assertEquals("javascript:unUpdate()", lastUrl());
		assertEquals("file://" + file("TvApp.apk"), installer().getDataString());
		ota.installApk();
		assertNotNull(installer());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void pageDownloadResumesFromTempFileWithRange() throws Exception {
		start();
		answer(0, apkHash, server.url("/TvApp.apk"));
		checkAndGetDialog();
		// A 40000-byte partial file stands in for an interrupted download.
		Files.write(file("tempTvApp.apk").toPath(), Arrays.copyOf(apk, 40000));
		ota.update();
		waitFor(() -> "javascript:downloadProgress(100)".equals(lastUrl()));
		// Resuming asks for the bytes after those held: 40000 bytes cover offsets 0 to 39999, so
		// the Range is bytes=40000-.
		assertEquals("bytes=40000-", server.requests.get(server.requests.size() - 1).headers.get("Range").get(0));
		assertArrayEquals(apk, Files.readAllBytes(file("TvApp.apk").toPath()));
	}

	@Test
	public void pauseThenCancelThenFreshDownloadCompletes() throws Exception {
		start();
		answer(0, apkHash, server.url("/TvApp.apk"));
		checkAndGetDialog();
		Files.write(file("tempTvApp.apk").toPath(), Arrays.copyOf(apk, 40000));
		// Cancel after pause removes the partial file, so the next update() starts from zero.
		ota.updatePause();
		ota.updateCancel();
		assertFalse(file("tempTvApp.apk").exists());
		ota.update();
		waitFor(() -> "javascript:downloadProgress(100)".equals(lastUrl()));
		assertArrayEquals(apk, Files.readAllBytes(file("TvApp.apk").toPath()));
	}

	/** A server that ignores Range: always 200 with the whole APK (plainLength 0: no length), held after 10000 bytes until gate opens. */
	String plainServer() throws Exception {
		// Port 0 takes any free port; the real one is read back for the returned URL.
		plain = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
		plain.createContext("/", ex -> {
			ex.sendResponseHeaders(200, plainLength);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(apk, 0, 10000);
				out.flush();
				// Waits at most 10 s; if the latch never opens, the rest of the body is still sent
				// after the timeout.
				gate.await(10, TimeUnit.SECONDS);
				out.write(apk, 10000, apk.length - 10000);
			} catch (InterruptedException e) {
			}
		});
		plain.start();
		return "http://127.0.0.1:" + plain.getAddress().getPort() + "/TvApp.apk";
	}

	@Test
	public void resumeFromServerIgnoringRangeStillGivesWholeApk() throws Exception {
		start();
		answer(0, apkHash, plainServer());
		checkAndGetDialog();
		// This server answers 200 with the whole body despite the Range header, so the 40000 bytes
		// on disk must be replaced, not appended to.
		Files.write(file("tempTvApp.apk").toPath(), Arrays.copyOf(apk, 40000));
		ota.update();
		waitFor(() -> "javascript:downloadProgress(100)".equals(lastUrl()));
		assertArrayEquals(apk, Files.readAllBytes(file("TvApp.apk").toPath()));
	}

	@Test
	public void updateNowClosesTheDialogOnAFailedDownload_andInstallsOneSentWithoutLength() throws Exception {
		start();
		// A path with no file behind it makes the download fail.
		answer(0, apkHash, server.url("/missing.apk"));
		click(checkAndGetDialog(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> "javascript:downloadProgress(-1)".equals(lastUrl()));
		assertFalse(progress.isShowing());

		// From here the plain server sends a chunked body with no length, yet the install must
		// still happen.
		plainLength = 0;
		answer(0, apkHash, plainServer());
		click(checkAndGetDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
		assertArrayEquals(apk, Files.readAllBytes(file("TvApp.apk").toPath()));
	}

	@Test
	public void cancelStopsTheNativeDownload() throws Exception {
		// Count 1 holds the plain server after its first 10000 bytes until countDown.
		gate = new CountDownLatch(1);
		start();
		answer(0, apkHash, plainServer());
		click(checkAndGetDialog(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		ProgressBar bar = progress.findViewById(R.id.progress);
		// Any progress shows that the first 10000 bytes have arrived.
		waitFor(() -> bar.getProgress() > 0);
		click(progress, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(progress.isShowing());
		// Releasing the server lets its handler finish, so the download thread can end.
		gate.countDown();
		// Joining the thread named downApkRunnable makes sure it has stopped before the file is
		// checked.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("downApkRunnable"))
				t.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		// The file must stay short of the full APK, which shows the cancel took effect.
		assertTrue(file("TvApp.apk").length() < apk.length);
		assertEquals(null, installer());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void periodicCheckMarksUpdate_nextLauncherStartAsks_laterStopsChecks() throws Exception {
		// The answer must be in place before the service's first check runs.
		answer(0, apkHash, server.url("/TvApp.apk"));
		ServiceController<CheckUpdateService> service = Robolectric.buildService(CheckUpdateService.class).create();
		// The service records an offered update as isUpdate in the updateCheck preferences.
		waitFor(() -> app.getSharedPreferences("updateCheck", 0).getBoolean("isUpdate", false));
		assertTrue(server.requests.get(0).query.contains("&series=" + ServerConfig.getSerialNumber()));

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// With these extras the launch counts as a launcher start and brings up the recorded
		// offer.
		launcher.putExtra("Data", "page=home").putExtra("ReturnMode", 0);
		start(launcher);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有新版本，可更新至：2.0.1", shadowOf(dlg).getTitle());
		// The neutral button postpones: it sets donotUpdate and clears the stored flag.
		click(dlg, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(UpdateManager.donotUpdate);
		assertFalse(app.getSharedPreferences("updateCheck", 0).getBoolean("isUpdate", true));

		service.startCommand(0, 1);
		int asked = server.requests.size();
		// Once donotUpdate is set, a direct run of UpdateCheckTask sends no request, so the count
		// stays the same.
		new UpdateCheckTask(service.get()).run();
		assertEquals(asked, server.requests.size());
		service.destroy();
	}
}
