package com.quadarix.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quadarix.d.HttpServer;
import com.quadarix.modules.ServerConfig;
import com.quadarix.modules.log.UploadLogcatService;
import com.quadarix.modules.ota.CheckUpdateService;
import com.quadarix.notice.NoticeService;
import com.quadarix.standin.RemoteStandIn;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MoreTVWebActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Application app;
	RemoteStandIn remote;
	String otaUrl;
	ActivityController<MoreTVWebActivity> controller;
	MoreTVWebActivity activity;
	WebView webView;
	JsInterface moretv;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		remote = new RemoteStandIn(tmp.getRoot(), 0);
		otaUrl = ServerConfig.getOtaUrl();
		ServerConfig.setUrl("OTA_URL", remote.url("/ota?"));
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null && !activity.isFinishing())
			controller.pause().stop().destroy();
		for (int i = 0; i < 100 && !com.quadarix.proxy.HttpAgent.getInstance().isStarted(); i++)
			Thread.sleep(50);
		StartTest.stopServers();
		ServerConfig.setUrl("OTA_URL", otaUrl);
		TvAppStatus.setState(0);
		remote.stop();
	}

	void start(Intent intent) {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (intent != null)
			launcher.fillIn(intent, Intent.FILL_IN_DATA);
		if (intent != null && intent.getExtras() != null)
			launcher.putExtras(intent);
		controller = Robolectric.buildActivity(MoreTVWebActivity.class, launcher).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.mwebview);
		moretv = (JsInterface) shadowOf(webView).getJavascriptInterface("MORETV");
	}

	/** Whether a service of this class was started (or stopped) since the last call, in any order. */
	boolean service(Class<?> c, boolean stopped) {
		boolean found = false;
		for (Intent i; (i = stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService()) != null;)
			found |= i.getComponent().getClassName().equals(c.getName());
		return found;
	}

	String lastUrl() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView).getLastLoadedUrl();
	}

	boolean otaChecked() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (RemoteStandIn.Request r : remote.requests)
				if (r.path.equals("/ota"))
					return true;
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void launcherWithoutExtrasLoadsLoadingPageAndChecksForUpdate() throws Exception {
		start(null);
		assertEquals("file:///android_asset/moretvlocal/loading.html", lastUrl());
		assertEquals(View.VISIBLE, activity.animationLayout.getVisibility());
		assertTrue(otaChecked());
	}

	@Test
	public void launcherExtrasLoadPortalWithReturnModeAndUser() throws Exception {
		app.getSharedPreferences("updateCheck", 0).edit().putBoolean("isUpdate", true).commit();
		Intent extras = new Intent().putExtra("Data", "a=1").putExtra("ReturnMode", 2).putExtra("userid", "u7");
		start(extras);
		assertTrue(lastUrl(), lastUrl().startsWith(ServerConfig.getPortalUrl() + "?a=1&ReturnMode=2&sessionid="));
		assertTrue(service(CheckUpdateService.class, false));
		assertEquals("u7", moretv.getLauncherUserId());
		assertEquals(View.GONE, activity.animationLayout.getVisibility());
		assertTrue(otaChecked());
	}

	@Test
	public void launcherDataHoldingReturnModeIsLoadedAsGiven() {
		start(new Intent().putExtra("Data", "b=2&ReturnMode=3").putExtra("UserID", "u8"));
		assertTrue(lastUrl(), lastUrl().startsWith(ServerConfig.getPortalUrl() + "?b=2&ReturnMode=3&sessionid="));
		assertEquals("u8", moretv.getLauncherUserId());
	}

	@Test
	public void pageDataUriLoadsPortalPage() {
		start(new Intent().setData(Uri.parse("page=detail&sid=9")));
		assertTrue(lastUrl(), lastUrl().startsWith(ServerConfig.getPortalUrl() + "?page=detail&sid=9&sessionid="));
		assertEquals(View.GONE, activity.animationLayout.getVisibility());

		// a page that starts again before it finished leaves no spinner once it finishes
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, "http://a.example/", null);
		client.onPageStarted(webView, "http://b.example/", null);
		client.onPageFinished(webView, "http://b.example/");
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(shown.isShowing());
	}

	@Test
	public void portalPageFinishedHidesOverlayAndStartsNotices() {
		start(null);
		service(NoticeService.class, false);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/other.html");
		assertEquals(View.VISIBLE, activity.animationLayout.getVisibility());
		assertFalse(service(NoticeService.class, false));

		shadowOf(webView).getWebViewClient().onPageFinished(webView, ServerConfig.getPortalUrl() + "index.html");
		assertEquals(View.GONE, activity.animationLayout.getVisibility());
		assertTrue(service(NoticeService.class, false));
	}

	boolean key(int action, int code) {
		Object info = ReflectionHelpers.getField(webView, "mListenerInfo");
		View.OnKeyListener listener = ReflectionHelpers.getField(info, "mOnKeyListener");
		return listener.onKey(webView, code, new KeyEvent(action, code));
	}

	@Test
	public void remoteKeysReachThePageAndHeldKeysRepeat() {
		start(null);
		String down = "javascript:(function(){keydownEvt.keyCode = 20;document.body.dispatchEvent(keydownEvt);})()";
		assertTrue(key(KeyEvent.ACTION_DOWN, 20));
		assertEquals(down, lastUrl());
		key(KeyEvent.ACTION_DOWN, 20);
		key(KeyEvent.ACTION_DOWN, 20);
		webView.loadUrl("none");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(124));
		assertEquals("none", shadowOf(webView).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(down, shadowOf(webView).getLastLoadedUrl());
		webView.loadUrl("none");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(125));
		assertEquals(down, shadowOf(webView).getLastLoadedUrl());

		assertTrue(key(KeyEvent.ACTION_UP, 20));
		assertEquals(down.replace("keydownEvt", "keyupEvt"), lastUrl());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(down.replace("keydownEvt", "keyupEvt"), lastUrl());

		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
		assertTrue(lastUrl().contains("keyupEvt.keyCode = 66;"));

		AudioManager audio = activity.audioManager;
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		shadowOf(audio).setStreamMaxVolume(15);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("javascript:mobilePlayControl(4,5,true)", lastUrl());
		shadowOf(audio).setStreamMaxVolume(100);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 50, 0);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("javascript:mobilePlayControl(4,3,true)", lastUrl());
	}

	@Test
	public void unknownKeysGoToTheActivityAndPausedActivitySwallowsKeys() {
		start(null);
		webView.loadUrl("none");
		assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals("none", lastUrl());
		controller.pause();
		webView.loadUrl("none");
		assertTrue(key(KeyEvent.ACTION_DOWN, 21));
		assertEquals("none", lastUrl());
	}

	@Test
	public void bridgeReportsDeviceAndNetwork() throws Exception {
		ShadowBuild.setModel("Box V818 Pro");
		String serial = Build.SERIAL, display = Build.DISPLAY;
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN1");
		ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "rk30sdk 4.4");
		start(null);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("aa:bb:cc:00:11:22");
		shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.23"));
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

		assertEquals("BoxV818Pro", moretv.getProductModel());
		assertEquals("SN1", moretv.getProductSerial());
		assertEquals("rk30sdk4.4", moretv.getProductVersion());
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
		ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
		assertEquals("http://portal.streambox.example/3rd/nolive_0_2_9/", moretv.getPortalUrl());
		assertEquals("aabbcc001122", moretv.getWifiMac());
		File eth0 = new File("/sys/class/net/eth0/address");
		String mac = eth0.canRead() ? new String(Files.readAllBytes(eth0.toPath())).toUpperCase().substring(0, 17).replace(":", "")
				: "aabbcc001122";
		assertEquals(mac, moretv.getMacAddress());
		assertEquals("192.168.1.23", moretv.getIpAdd());
		assertTrue(moretv.isOnLineNet());

		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(moretv.isOnLineNet());
	}

	@Test
	public void bridgeShowsOverlayProgressAndTopBackground() throws Exception {
		start(null);
		moretv.hideAnimation();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, activity.animationLayout.getVisibility());
		moretv.showAnimation("正在加载");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.animationLayout.getVisibility());
		assertEquals("通用版:" + activity.getAppVersion() + "正在加载", activity.infoText.getText().toString());

		moretv.loadProgress(640, 360, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.loadingProgress2.getVisibility());
		assertEquals(View.INVISIBLE, activity.loadingProgress.getVisibility());
		assertEquals(640f * activity.displayWidth / 1280, activity.loadingProgress2.getX(), 0.5f);
		assertEquals(360f * activity.displayHeight / 720, activity.loadingProgress2.getY(), 0.5f);
		moretv.loadProgress(100, 72, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.loadingProgress.getVisibility());
		assertEquals(72f * activity.displayHeight / 720, activity.loadingProgress.getY(), 0.5f);
		moretv.hideProgress();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, activity.loadingProgress.getVisibility());
		assertEquals(View.INVISIBLE, activity.loadingProgress2.getVisibility());

		moretv.refreshWebViewBackground();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.topBackground.getVisibility());
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, activity.topBackground.getVisibility());
	}

	@Test
	public void bridgeTellsThePageCacheAndRedirect() {
		start(null);
		assertFalse(moretv.getCacheUpdate());
		moretv.setCacheUpdate();
		assertTrue(moretv.getCacheUpdate());
		assertEquals("javascript:SetGoPosition()", lastUrl());
		moretv.setCache();
		assertTrue(moretv.getIsCached());
		moretv.redirectHandler("http://h/a b");
		assertEquals("javascript:redirectHandle('true','http\\u003a\\u002f\\u002fh\\u002fa\\u0020b')", lastUrl());
	}

	@Test
	public void bridgePlaysKeyTonesAndOpensNetworkSettings() {
		start(null);
		Object pool = ReflectionHelpers.getField(activity, "soundPool");
		List<?> played = ReflectionHelpers.getField(shadowOf((android.media.SoundPool) pool), "playedSounds");
		moretv.setKeyTone(3);
		assertEquals(1, played.size());
		moretv.setKeyTone(7);
		assertEquals(1, played.size());

		moretv.setNetWork();
		assertNull(shadowOf(activity).getNextStartedActivity());
		PackageInfo settings = new PackageInfo();
		settings.packageName = "com.android.settings";
		settings.applicationInfo = new android.content.pm.ApplicationInfo();
		settings.applicationInfo.packageName = "com.android.settings";
		shadowOf(app.getPackageManager()).installPackage(settings);
		moretv.setNetWork();
		assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void bridgeDeletesCacheAndDatabaseFilesButKeepsFolders() throws Exception {
		start(null);
		File sub = new File(app.getCacheDir(), "web");
		sub.mkdirs();
		Files.write(new File(sub, "page.html").toPath(), new byte[] { 1 });
		File db = app.getDatabasePath("database");
		db.getParentFile().mkdirs();
		Files.write(db.toPath(), new byte[] { 1 });
		moretv.deleteCache();
		moretv.deleteDatabase();
		assertTrue(sub.isDirectory());
		assertEquals(0, sub.list().length);
		assertFalse(db.exists());
		assertTrue(db.getParentFile().isDirectory());
	}

	@Test
	public void exitStopsLogcatServiceAndServerAndFinishes() throws Exception {
		start(null);
		for (int i = 0; i < 100 && !HttpServer.getInstance().isRunning(); i++)
			Thread.sleep(50);
		moretv.setDebugFlag("0");
		assertFalse(service(UploadLogcatService.class, false));
		moretv.setDebugFlag("1");
		assertTrue(service(UploadLogcatService.class, false));
		moretv.exitApp();
		assertTrue(service(UploadLogcatService.class, true));
		assertFalse(HttpServer.getInstance().isRunning());
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		controller.pause().stop().destroy();
	}

	@Test
	public void pauseTellsThePageStopStopsThePlayerAndAppStateFollows() {
		start(null);
		assertEquals(0, TvAppStatus.getState());
		controller.pause();
		assertEquals("javascript:enterHomeMenu()", lastUrl());
		assertEquals(1, TvAppStatus.getState());
		ReflectionHelpers.setField(moretv.player(), "stopped", false);
		controller.stop();
		assertTrue(ReflectionHelpers.<Boolean>getField(moretv.player(), "stopped"));
		ReflectionHelpers.setField(moretv.player(), "stopped", false);
		controller.restart();
		assertTrue(ReflectionHelpers.<Boolean>getField(moretv.player(), "stopped"));
		controller.resume();
		assertEquals(0, TvAppStatus.getState());
	}

	@Test
	public void networkChangesAndAgentMessagesReachThePage() {
		start(null);
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("javascript:onMoreTVMediaPlayerEvent(16,0,0,0)", lastUrl());
		shadowOf(cm).setActiveNetworkInfo(online);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("javascript:onMoreTVMediaPlayerEvent(16,1,0,0)", lastUrl());

		activity.playHandler.obtainMessage(1028, 42, 7).sendToTarget();
		assertEquals("javascript:bufferPlayTime(42)", lastUrl());
		activity.playHandler.sendEmptyMessage(110);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("正在为您跳过片头", ShadowToast.getTextOfLatestToast());
		activity.playHandler.sendEmptyMessage(120);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("正在为您跳过片尾", ShadowToast.getTextOfLatestToast());
	}
}
