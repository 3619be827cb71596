/*
 * Exposes device queries, host actions and module objects to page script through one object per
 * page. The constructor registers the player singleton with JsCallBack before any module is built.
 * isCached is static and so shared by every instance, while cacheUpdate belongs to this instance;
 * this class only ever sets either to true. Progress show and hide run one at a time under a
 * static lock. WebView work is posted to the view's thread through RedirectTask and
 * ScrollPositionTask, startLive runs on a fresh thread, and refreshWebViewBackground hides the top
 * layer 200 ms later from a Timer thread.
 */
package com.quadarix.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.WebView;

import com.quadarix.modules.player.JsCallBack;
import com.quadarix.modules.player.MoreTVMediaPlayer;
import com.quadarix.modules.log.LogUploader;
import com.quadarix.modules.ota.UpdateManager;
import com.quadarix.modules.speedtest.SpeedTestController;
import com.quadarix.mobile.MobileBridge;
import com.quadarix.modules.ServerConfig;
import com.quadarix.util.ProductInfo;
import com.quadarix.util.IpAddressUtil;
import com.quadarix.util.DeviceUtils;
import com.quadarix.util.UserInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Timer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bridge between page script and the host; most calls delegate to HostCallbacks or return the module
 * objects built in the constructor.
 */
public class JsInterface {
    /**
     * Set only by setCache and never cleared in this class, so once any instance sets it every
     * instance reports true.
     */
    public static boolean isCached = false;
    /**
     * Static, so loadProgress and hideProgress calls from any instance and any calling thread
     * never overlap.
     */
    private static ReentrantLock progressLock = new ReentrantLock();
    /**
     * Replaced by a new Timer on every refreshWebViewBackground call.
     */
    private Timer refreshTimer;
    /**
     * Turned on by setCacheUpdate and read back by getCacheUpdate; nothing here turns it off.
     */
    private boolean cacheUpdate = false;

    private LogUploader logger;
    private DeviceUtils networkUtil;
    private MoreTVMediaPlayer player;
    private UpdateManager otaManager;
    private UserInfo userInfo;
    private SpeedTestController speedTester;
    private MobileBridge mobilePlayer;

    final HostCallbacks host;
    WebView webView;

    public JsInterface(Activity activity, WebView view, HostCallbacks host) {
        webView = view;

        // The same player instance is handed to JsCallBack and returned by player().
        player = MoreTVMediaPlayer.getInstance();
        JsCallBack.setMedia(player);

        logger = new LogUploader();
        userInfo = new UserInfo();
        otaManager = new UpdateManager(activity, view);
        networkUtil = new DeviceUtils();
        this.host = host;
        mobilePlayer = new MobileBridge(view, activity);
        speedTester = new SpeedTestController(view);
    }

    /**
     * Reads the whole file in 1024-char chunks and appends only the count each read returned, so a
     * short last chunk adds no stale characters.
     */
    private String readFile(String file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        StringBuffer stringBuffer = new StringBuffer(1000);
        char[] buf = new char[1024];
        int ch = 0;
        while((ch = reader.read(buf)) != -1){
            stringBuffer.append(String.valueOf(buf, 0, ch));
        }
        reader.close();
        return stringBuffer.toString();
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
        return cacheUpdate;
    }

    public String getIpAdd()
    {
        String ipAdd = IpAddressUtil.getIpAddress(MoreTVWebActivity.context);
        if (ipAdd.equals("0.0.0.0")) {
            ipAdd = DeviceUtils.getLocalIpAddress();
        }
        return ipAdd;
    }

    public boolean getIsCached() {
        return isCached;
    }

    public String getLauncherUserId() {
        return host.launcherUserId();
    }

    /**
     * The Ethernet address file gives text such as "aa:bb:cc:dd:ee:ff\n", which becomes
     * "AA:BB:CC:DD:EE:FF" after upper-casing and cutting to 17 chars, then "AABBCCDDEEFF". Only an
     * IOException switches to the Wi-Fi MAC.
     */
    public String getMacAddress() {
        String macSerial = "";
        try {
            String str = readFile("/sys/class/net/eth0/address");
            macSerial = str.toUpperCase()
                           .substring(0, 17)
                           .replace(":", "");
        } catch (IOException e) {
            macSerial = getWifiMac();
        }
        return macSerial;
    }

    public String getPortalUrl()
    {
        return ServerConfig.getPortalUrl();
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

    public String getWifiMac() {
        return DeviceUtils.getWifiMac();
    }

    public void hideAnimation() {
        host.hideAnimation();
    }

    public void hideProgress() {
        progressLock.lock();
        try {
            host.hideProgress();
        } finally {
            progressLock.unlock();
        }
    }

    /**
     * Returns true only when an active network exists and reports itself available; having no
     * active network gives false.
     */
    public boolean isOnLineNet() {
        boolean isonline = false;
        ConnectivityManager con = (ConnectivityManager)MoreTVWebActivity.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo tvNetInfo = con.getActiveNetworkInfo();
        if ((tvNetInfo != null) && (tvNetInfo.isAvailable())) {
           isonline = true;
        }
        return isonline;
    }

    public void loadProgress(float x, float y, int isMovie) {
        progressLock.lock();
        try {
            host.loadProgress(x, y, isMovie);
        } finally {
            progressLock.unlock();
        }
    }

    public LogUploader log() {
        return logger;
    }

    public MobileBridge mobilePlay() {
        return mobilePlayer;
    }

    public DeviceUtils netWork() {
        return networkUtil;
    }

    public UpdateManager ota() {
        return otaManager;
    }

    public MoreTVMediaPlayer player() {
        return player;
    }

    public void redirectHandler(String s) {
        // Runs RedirectTask on the WebView's thread, so script may call this from any thread.
        webView.post(new RedirectTask(this, s));
    }

    /**
     * Shows the top layer now, and HideTopTask runs on the Timer's own thread after 200 ms.
     */
    public void refreshWebViewBackground() {
        host.showTop();
        refreshTimer = new Timer();
        refreshTimer.schedule(new HideTopTask(this), 200);
    }

    /**
     * Only "on" turns notices on; "off" and any other text both turn them off.
     */
    public void setAppMsgSwitch(String msgSwitch) {
        Log.i("JAVASCRIPT", msgSwitch);
        if (msgSwitch.equals("on")) {
            userInfo.setNoticeFlag(true);
        } else if (msgSwitch.equals("off")) {
            userInfo.setNoticeFlag(false);
        } else {
            userInfo.setNoticeFlag(false);
        }
    }

    public void setCache() {
        isCached = true;
    }

    /**
     * The flag is set before ScrollPositionTask is posted, so that task already sees it as true.
     */
    public void setCacheUpdate() {
        cacheUpdate = true;
        webView.post(new ScrollPositionTask(this));
        return;
    }

    public void setDebugFlag(String s) {
        host.setDebug(s);
    }

    public void setKeyTone(int i) {
        host.keyTone(i);
    }

    /**
     * Opens the wireless settings screen only when the settings package is installed; otherwise
     * nothing happens.
     */
    public void setNetWork() {
        boolean flag = DeviceUtils.checkAppExist("com.android.settings");
        if (flag)
            MoreTVWebActivity.context.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
    }

    public void showAnimation(String s) {
        host.showAnimation(s);
    }

    public void startLive() {
        // Each call starts a new thread, so the caller returns without waiting for LiveStartTask.
        Thread live = new Thread(new LiveStartTask(this), "startLive");
        live.start();
    }

    public SpeedTestController testSpeed() {
        return speedTester;
    }

    public UserInfo uid() {
        return userInfo;
    }
}
