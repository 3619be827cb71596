/*
 * Gathers device details and helper modules behind one object and forwards UI requests to a
 * HostCallbacks implementation. The helpers are built or fetched once in the constructor, and the
 * accessors return those same instances. Some requests reach the host indirectly: through tasks
 * posted to the WebView, through a Timer, or through a new thread. isCached and uiLock are static,
 * so every instance shares them.
 */
package com.quadarix.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.webkit.WebView;

import com.quadarix.mobile.WebViewBridge;
import com.quadarix.modules.AppConfig;
import com.quadarix.modules.log.LogUploader;
import com.quadarix.modules.ota.OtaUpdater;
import com.quadarix.modules.player.JsCallBack;
import com.quadarix.modules.player.MoreTVMediaPlayer;
import com.quadarix.modules.speedtest.SpeedTestController;
import com.quadarix.util.DeviceUtils;
import com.quadarix.util.IpUtil;
import com.quadarix.util.ProductInfo;
import com.quadarix.util.UserInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Timer;
import java.util.concurrent.locks.ReentrantLock;

public class WebBridge {
	/**
	 * Because this field is static, the flag set by setCache is seen by every instance; no shown
	 * code sets it back to false.
	 */
	public static boolean isCached = false;
	private UserInfo uidInfo;
	private LogUploader logger;
	private OtaUpdater otaManager;
	private MoreTVMediaPlayer player;
	private WebViewBridge mobilePlayer;
	private DeviceUtils netWorkUtil;
	private SpeedTestController speedTester;
	private Timer hideTopTimer;
	/**
	 * One lock for all instances, held around host.loadProgress and host.hideProgress so those two
	 * calls never run at the same time on different threads.
	 */
	private static ReentrantLock uiLock = new ReentrantLock();
	private boolean cacheUpdated = false;
	final HostCallbacks host;
	WebView webView;

	/**
	 * get file contents
	 * 
	 * @param fileName
	 *            absolute file name
	 * @return contents of file
	 * @throws java.io.IOException
	 */
	private String readFile(String fileName) throws java.io.IOException {

		// Reads in chunks of 1024 characters until read returns -1, then returns the whole text,
		// including any trailing newline.
		StringBuffer strSB = new StringBuffer(1000);
		BufferedReader br = new BufferedReader(new FileReader(fileName));
		int ch;
		char[] tmp = new char[1024];

		while ((ch = br.read(tmp)) != -1) {
			strSB.append(String.valueOf(tmp, 0, ch));

		}
		br.close();
		return strSB.toString();
	}

	/**
	 * The OTA updater, the mobile player bridge and the speed tester each receive the same WebView
	 * that is stored in webView.
	 */
	public WebBridge(Activity activity, WebView wv, HostCallbacks host) {
		webView = wv;
		player = MoreTVMediaPlayer.getInstance();
		JsCallBack.setMedia(player);
		logger = new LogUploader();
		uidInfo = new UserInfo();
		otaManager = new OtaUpdater(activity, wv);
		netWorkUtil = new DeviceUtils();
		this.host = host;
		mobilePlayer = new WebViewBridge(wv);
		speedTester = new SpeedTestController(wv);
	}

	public void deleteCache() {
		host.deleteCache();
	}

	public void deleteDatabase() {
		host.deleteDatabase();
	}

	public void exitApp() {
		host.exit();
	}

	public boolean getCacheUpdate() {
		return cacheUpdated;
	}

	public String getIpAdd() {
		String ipAdd = IpUtil.getIpAddress(MoreTVWebActivity.context);
		return ipAdd.equals("0.0.0.0") ? DeviceUtils.getLocalIpAddress() : ipAdd;
	}

	public boolean getIsCached() {
		return isCached;
	}

	public String getLauncherUserId() {
		return host.launcherUserId();
	}

	public String getMacAddress() {
		String macAddress = null;
		try {
			// The sysfs file holds the address as colon-separated hex followed by a newline. For
			// example, 00:1a:2b:3c:4d:5e is uppercased, cut to its 17 address characters and
			// stripped of colons, giving 001A2B3C4D5E.
			macAddress = readFile("/sys/class/net/eth0/address").toUpperCase().substring(0, 17).replace(":", "");
		} catch (IOException e) {
			// This branch runs only when reading the file throws an IOException. It falls back to
			// the Wi-Fi MAC, and returns the fixed AABBCCDDEEFF when the service, the connection
			// info or the address is null.
			WifiManager wifi = (WifiManager) MoreTVWebActivity.context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = (wifi == null ? null : wifi.getConnectionInfo());
			macAddress = (null == info ? null : info.getMacAddress());
			if (macAddress == null) {
				macAddress = "AABBCCDDEEFF";
			}
		}
		return macAddress;

	}

	public String getPortalUrl() {
		return AppConfig.getPortalUrl();
	}

	public String getProductModel() {
		return ProductInfo.getProductModel();
	}

	public String getProductSerial() {
		return ProductInfo.getProductSerial();
	}

	public String getProductVersion() {
		return ProductInfo.getProductVersion();
	}

	public void hideAnimation() {
		host.hideAnimation();
	}

	public void hideProgress() {
		uiLock.lock();
		try {
			host.hideProgress();
		} finally {
			uiLock.unlock();
		}
	}

	public boolean isOnLineNet() {

		ConnectivityManager connectMgr = (ConnectivityManager) MoreTVWebActivity.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
		// Returns false both when there is no active network and when the active network reports
		// that it is unavailable.
		return (networkInfo != null && networkInfo.isAvailable()) ? true : false;

	}

	public void loadProgress(float x, float y, int size) {
		uiLock.lock();
		try {
			host.loadProgress(x, y, size);
		} finally {
			uiLock.unlock();
		}
	}

	public LogUploader log() {
		return logger;
	}

	public WebViewBridge mobilePlay() {
		return mobilePlayer;
	}

	public DeviceUtils netWork() {
		return netWorkUtil;
	}

	public OtaUpdater ota() {
		return otaManager;
	}

	public MoreTVMediaPlayer player() {
		return player;
	}

	public void redirectHandler() {
		webView.post(new RedirectTask(this));
	}

	public void refreshWebViewBackground() {
		host.showTop();
		// Each call creates a new Timer and overwrites the field. HideTopTask then calls
		// host.hideTop on that timer's thread 200 ms later, so the top is shown only briefly.
		hideTopTimer = new Timer();
		hideTopTimer.schedule(new HideTopTask(this), 200);
	}

	public void setCache() {
		isCached = true;
	}

	public void setCacheUpdate() {
		// The flag is set before the post, so by the time SetGoPosition runs on the page,
		// getCacheUpdate already returns true.
		cacheUpdated = true;
		webView.post(new ScrollPositionTask(this));
	}

	public void setDebugFlag(String gofto) {
		host.setDebug(gofto);
	}

	public void setKeyTone(int level) {
		host.keyTone(level);
	}

	public void setNetWork() {
		// If the settings package is not installed, this method does nothing and the caller gets
		// no error.
		if (DeviceUtils.checkAppExist("com.android.settings")) {
			Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			MoreTVWebActivity.context.startActivity(intent);
		}
	}

	public void showAnimation(String animation) {
		host.showAnimation(animation);
	}

	public void startLive() {

		// Runs LiveStartTask on a new thread named startLive, so the caller does not wait for
		// host.startLive to run.
		new Thread(new LiveStartTask(this), "startLive").start();
	}

	public SpeedTestController testSpeed() {
		return speedTester;
	}

	public UserInfo uid() {
		return uidInfo;
	}

}
