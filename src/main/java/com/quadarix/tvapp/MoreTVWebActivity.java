/*
 * Hosts a fullscreen WebView portal and backs it with native video playback, key tones, loading
 * overlays, live-app launching and cleanup, exposed through the "MORETV" JavaScript interface and
 * the HostCallbacks methods. onCreate wires the views, web settings, JS bridge and player. It then
 * picks the start page from the launch intent: a "page=" data URI, a launcher start carrying
 * "Data"/"ReturnMode" extras, or else a local loading page with an OTA check. The lifecycle
 * methods keep the stopped and paused flags and TvAppStatus in step, and they stop playback when
 * the activity leaves the screen. UI changes asked for by callbacks go through messageHandler
 * codes 1 to 4 or through runnables posted to the progress bars.
 */
package com.quadarix.tvapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadarix.d.HttpServer;
import com.quadarix.modules.DebugLog;
import com.quadarix.modules.ServerConfig;
import com.quadarix.modules.log.UploadLogcatService;
import com.quadarix.modules.ota.CheckUpdateService;
import com.quadarix.modules.player.JsCallBack;
import com.quadarix.modules.player.MoreTVMediaPlayer;
import com.quadarix.modules.player.VideoView;
import com.quadarix.util.ApkUtil;
import com.quadarix.util.DeviceUtils;

import java.io.File;
import java.io.IOException;

public class MoreTVWebActivity extends Activity implements HostCallbacks {

    /**
     * Set in onCreate and read by startLive for package checks and app launching.
     */
    public static Context context = null;

    // Intent
    private Intent logcatIntent = null;

    // web
    WebView webView = null;
    
    JsInterface jsInterface = null;

    /**
     * Static, so it is shared by every instance: true from onPause until the next onResume.
     */
    static boolean paused = false;

    // videoview
    private VideoView videoView = null;

    // ProgressBar
    ProgressBar loadingProgress = null;
    ProgressBar loadingProgress2 = null;

    // show speed
    private TextView speedText = null;
    TextView infoText = null;
    ImageView eyeImage = null;
    ImageView topBackground = null;

    /**
     * Bound to the thread that constructs the activity, which is the main thread.
     */
    Handler uiHandler = new Handler();

    // spool
    private SoundPool soundPool;
    private int moveSoundId;
    private int errorSoundId;
    private int backSoundId;
    private int okSoundId;
    private AssetFileDescriptor moveTone;
    private AssetFileDescriptor errorTone;
    private AssetFileDescriptor backTone;
    private AssetFileDescriptor okTone;

    /**
     * Key codes accepted by keyTone: 1 move, 2 error, 3 ok, 4 back; any other value plays nothing.
     */
    private int moveKey = 1;
    private int errorKey = 2;
    private int okKey = 3;
    private int backKey = 4;

    private MoreTVMediaPlayer player = null;

    // 网络监听
    private NetworkStateReceiver networkReceiver = null;
    private TvStartReceiver tvStartReceiver = null;
    int sdkVersion;

    // 遮罩
    RelativeLayout animationLayout = null;
    /**
     * Defaults until initDisplaySize replaces them with the real display size.
     */
    int displayWidth = 1280;
    int displayHeight = 720;
    //log
    private boolean debug = false;

    /**
     * Intent extras from onCreate; isStartedFromLauncher and the launcher branch read "Data",
     * "ReturnMode", "userid" and "UserID" from here.
     */
    private Bundle launchExtras = null;

    /**
     * User id passed by the launcher, read from "userid" first and then "UserID"; stays null for
     * other launch paths.
     */
    private String launcherUser = null;

    // 接收到的url里的data参数
    Uri dataUri = null;
    /**
     * True between onPause/onStop and the next onStart/onResume; startLive also sets it after
     * launching the live app.
     */
    private boolean stopped = false;
    
    /**
     * Deletes every file under path, recursing into subdirectories, but leaves the directories
     * themselves, including path, in place. listFiles returns null when path is not a directory or
     * cannot be read, and then nothing happens.
     */
    private void deleteRecursive(String path) {
        File f = new File(path);
        File[] files = f.listFiles();
        if (files == null) {
            return;
        }

        for (int i = 0; i < files.length; i++) {
            File f2 = files[i];
            if (f2.isDirectory()) {
                deleteRecursive(f2.getAbsolutePath());
            } else {
                f2.delete();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void initDisplaySize() {
        // sdkVersion must already be set; onCreate assigns it before calling this method.
        if (sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            displayWidth = this.getWindowManager().getDefaultDisplay()
                    .getWidth();
            displayHeight = this.getWindowManager().getDefaultDisplay()
                    .getHeight();
        } else {
            Point myPoint = new Point();
            this.getWindowManager().getDefaultDisplay().getSize(myPoint);
            displayWidth = myPoint.x;
            displayHeight = myPoint.y;
        }
        // Whatever height the display reports, a 1280 or 1920 width forces the matching 16:9
        // height, so a reported 1280x672 becomes 1280x720.
        if (displayWidth == 1280)
            displayHeight = 720;
        if (displayWidth == 1920)
            displayHeight = 1080;
        Log.i("xxxxxx", "DISPLAY_WIDTH:" + displayWidth + ",DISPLAY_HEIGHT:"
                + displayHeight);
    }

    /**
     * 获取屏幕分辨率
     */
    private Point getDisplaySize() {
        // Only widthPixels and heightPixels make up the result; density, densityDpi and xdpi are
        // just logged.
        DisplayMetrics metric = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metric);

        int width = metric.widthPixels; // 宽度（PX）
        int height = metric.heightPixels; // 高度（PX）
        float density = metric.density; // 密度（0.75 / 1.0 / 1.5）
        int densityDpi = metric.densityDpi; // 密度（120 / 160 / 240）
        float xdpi = metric.xdpi; // xdpi x轴方向上的物理密度(每英寸的dpix)
        Log.i("MoreTVWebActivity", "getDisplaySize : widthPixels = " + width
                + ", heightPixels = " + height + ", density = " + density);

        Log.i("MoreTVWebActivity", "display.height=" + display.getHeight()
                + ", display.width=" + display.getWidth());

        Log.i("MoreTVWebActivity", "densityDpi=" + densityDpi + ", xdpi="
                + xdpi + ", density=" + density);
        return new Point(width, height);
    }

    /**
     * Fixed design size of the web pages; getScale divides by its width.
     */
    public static Point getPageSize() {
        return new Point(1280, 720);
    }

    /**
     * Created in onCreate; receives code 1 with a "note" string from showAnimation, 2 from
     * hideAnimation, 3 from showTop and 4 from hideTop.
     */
    Handler messageHandler = null;

    Runnable pendingTask = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("moretv", "###onCreate");
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main);
        // Published before startLive or any other user can read the static context.
        MoreTVWebActivity.context = this;
        Log.i("MoreTVWebActivity", "animation init start");
        infoText = (TextView) this.findViewById(R.id.infomsg);
        appVersionInfo = "通用版:" + getAppVersion();
        infoText.setText(appVersionInfo);
        eyeImage = (ImageView) this.findViewById(R.id.eye);
        topBackground = (ImageView) this.findViewById(R.id.topbackground);
        topBackground.setVisibility(View.GONE);
        animationLayout = (RelativeLayout) this
                .findViewById(R.id.animationlayout);

        Animation alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.anim);
		// 运行动画

        Thread loadingThread = new AnimationStartThread(this, alphaAnimation);

        // The intro animation is started on its own thread, so onCreate goes on without waiting
        // for it.
        loadingThread.start();

        // Created before player.Init below, which is given this handler.
        playHandler = new PlayHandler(this);

        Intent intent = getIntent();
        System.out.println("intentaction:" + intent.getAction());
        launchExtras = intent.getExtras();
        dataUri = intent.getData();

        sdkVersion = Build.VERSION.SDK_INT;
        stopped = false;
        
        videoView = (VideoView) this.findViewById(R.id.vv);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        speedText = (TextView) this.findViewById(R.id.speedtext);

        webView = (WebView) findViewById(R.id.mwebview);

        jsInterface = new JsInterface(this,webView,this);
        // Registered before any loadUrl call, so page scripts can reach MORETV from the first
        // page.
        webView.addJavascriptInterface(jsInterface, "MORETV");

        loadingProgress = (ProgressBar) findViewById(R.id.loading);
        loadingProgress.setVisibility(View.INVISIBLE);
        loadingProgress2 = (ProgressBar) findViewById(R.id.loading2);
        loadingProgress2.setVisibility(View.INVISIBLE);

        // web缓存
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // 5 MB limit for the application cache: 1024 * 1024 * 5 = 5,242,880 bytes.
        long MAX_CACHE_SIZE_IN_BYTES = 1024 * 1024 * 5;
        webSettings.setAppCacheMaxSize(MAX_CACHE_SIZE_IN_BYTES);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(getApplicationContext().getDatabasePath("database").getAbsolutePath());

        webView.setWebViewClient(new WebViewClient());
        // Initial zoom in percent from getScale, e.g. 150 on a 1920-wide display, so the 1280-wide
        // page fills the screen.
        webView.setInitialScale(getScale());
        webView.setBackgroundColor(1);
        webView.requestFocus();
        // Replaces the plain WebViewClient set above, so PageLoadClient is the client in effect.
        webView.setWebViewClient(new PageLoadClient(this));

        chromeClient = new MoreTVChromeClient();

        webView.setWebChromeClient(chromeClient);

        JsCallBack.setWebView(webView);
        webController = new JsBridge(this, webView);
        messageHandler = new UiMessageHandler(this);

        // Starts the server thread before any page load below.
        startBackgroundLoad();

        // Deep-link start: the raw data string becomes the portal query, and a millisecond
        // sessionid makes each load URL distinct.
        if (dataUri != null && dataUri.toString().startsWith("page=")) {// over
                                                                        // schema
                                                                        // start
            if (animationLayout.getVisibility() == View.VISIBLE)
                animationLayout.setVisibility(View.GONE);
            webView.loadUrl(ServerConfig.getPortalUrl() + "?"
                    + getIntent().getData().toString() + "&sessionid="
                    + System.currentTimeMillis());
        } else if (isStartedFromLauncher()) {
            // Launcher start: the update service is started, and a saved isUpdate flag in
            // "updateCheck" also triggers the forced OTA check thread.
            Intent startUpdateService = new Intent();
            startUpdateService.setClass(this, CheckUpdateService.class);
            startService(startUpdateService);
            SharedPreferences setting = getSharedPreferences("updateCheck", Context.MODE_PRIVATE);
            boolean isUpdate = setting.getBoolean("isUpdate", false);
            if (isUpdate) {
                new ForceOtaCheckThread(this).start();
            }
            if (animationLayout.getVisibility() == View.VISIBLE)
                animationLayout.setVisibility(View.GONE);
            // Not null here, because isStartedFromLauncher returned true only when "Data" exists.
            String data = launchExtras.getString("Data");
            String urstring = null;
            // When Data lacks ReturnMode, the int extra is appended, and getInt gives 0 if that
            // key is absent. With Data "a=1" and ReturnMode 2, the query becomes
            // "?a=1&ReturnMode=2&sessionid=<millis>".
            if (!data.contains("ReturnMode")) {
                urstring = "?" + data + "&ReturnMode="
                        + launchExtras.getInt("ReturnMode") + "&sessionid="
                        + System.currentTimeMillis();
                Log.i("MoreTVWebActivity", "Data111111------------>" + urstring);
            } else {
                urstring = "?" + data + "&sessionid="
                        + System.currentTimeMillis();
                Log.i("MoreTVWebActivity", "Data222222------------>" + urstring);
            }
            webView.loadUrl(ServerConfig.getPortalUrl() + urstring);
            if (launchExtras.getString("userid") != null) {
                launcherUser = launchExtras.getString("userid");
                Log.i("MoreTVWebActivity", "launcherUserId------------>"
                        + launcherUser);
            } else if (launchExtras.getString("UserID") != null) {
              launcherUser = launchExtras.getString("UserID");
              Log.i("MoreTVWebActivity", "launcherUserId------------>"
                      + launcherUser);
          }
        } else {
            // Any other start stops the update service, shows the bundled loading page and runs
            // the OTA check thread.
            Intent startUpdateService = new Intent();
            startUpdateService.setClass(this, CheckUpdateService.class);
            stopService(startUpdateService);
            webView.loadUrl("file:///android_asset/moretvlocal/loading.html");
            new OtaCheckThread(this).start();
        }

        // The player comes from the JS interface, so jsInterface must be created before this line.
        player = jsInterface.player();

        webView.setOnKeyListener(new KeyEventListener(this));

        // Both receivers are unregistered in onDestroy, which has to stay paired with these
        // registrations.
        networkReceiver = new NetworkStateReceiver();
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter1);

        tvStartReceiver = new TvStartReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eagletv.live");
        registerReceiver(tvStartReceiver, filter);

        // 初始化屏幕宽和高
        initDisplaySize();
        // 视频预设
        player.Init(videoView,playHandler);
        player.setScreenSize(displayWidth, displayHeight);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Up to 10 simultaneous streams on the music stream; it must exist before sondReady loads
        // the tones into it.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        sondReady();
    }

    @Override
    protected void onStart() {
        stopped = false;
        System.out.println("onStart");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        System.out.println("onRestart");
        // Stops any playback left from before the activity was stopped, before it is shown again.
        if (jsInterface != null)
            jsInterface.player().stop();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        System.out.println("onResume");
        stopped = false;
        paused = false;
        TvAppStatus.setState(0);
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        System.out.println("onPostResume");
        super.onPostResume();
    }

    @Override
    protected void onPause() {
        System.out.println("onPause");
        stopped = true;
        paused = true;
        if (jsInterface != null)
        webView.loadUrl("javascript:enterHomeMenu()");
        // 1 marks the app as paused; onResume sets 0.
        TvAppStatus.setState(1);
        super.onPause();
    }

    @Override
    protected void onStop() {
        System.out.println("onStop");
        stopped = true;
        super.onStop();
        if (jsInterface != null)
            jsInterface.player().stop();
    }

    @Override
    protected void onDestroy() {
        System.out.println("onDestroy");
        unregisterReceiver(networkReceiver);
        unregisterReceiver(tvStartReceiver);
        // The local server is stopped only when DeviceUtils.isOnLineNet() is true; otherwise it is
        // left as it is.
        if (DeviceUtils.isOnLineNet()) {
            if (HttpServer.getInstance().isRunning()) {
                System.out.println("stop moretv_server");
                HttpServer.getInstance().stop();
            }
        }
        super.onDestroy();
    }

    @Override
    public void startLive() {
       System.out.println("start live");
       // bstartlive keeps a second call from running while a launch is in progress; it is reset at
       // the end of this method.
       if(bstartlive){
           System.out.println("bstartlive start11111");	   
       }else{
           bstartlive=true;
           // When the activity is stopped, the flag is cleared and nothing is launched.
           if(stopped){
              System.out.println("bstartlive start13333311");
              bstartlive=false;
           }else if (!stopped) {
              System.out.println("app not started");
              if(ApkUtil.isAppInstalled(MoreTVWebActivity.context,"com.eagletv.live")){//已安装
                 stopped=true;
                 // Stays 0 when the package lookup fails, which sends control down the
                 // direct-launch path below.
                 int verCode=0;
          	    try {
       		         verCode = context.getPackageManager().getPackageInfo(
                              "com.eagletv.live", 0).versionCode;
        	    } catch (PackageManager.NameNotFoundException e) {
       		        e.printStackTrace();
        	    }
                  // Version codes up to 11 have their main activity started directly; newer ones
                  // are started by StartLiveServiceTask on a new thread.
                  if(verCode<=11)
  			        ApkUtil.launchApp(context, "com.eagletv.live", "com.eagletv.live.MainActivity");
                  else{
                	  System.out.println("start live ---------------------- ");
                	  new Thread(new StartLiveServiceTask(this),"startLive").start();
                   }
          }else{
                 // The dialog needs a looper on the calling thread: Looper.prepare throws if that
                 // thread already has one, and Looper.loop blocks until the looper quits, so the
                 // reset below waits until then.
                 Looper.prepare();           
                 AlertDialog.Builder builder = new AlertDialog.Builder(MoreTVWebActivity.this);
                 builder.setTitle("提示：需下载并安装第三方应用");
                 builder.setMessage("MoreTV推荐＂小鹰直播＂，频道中所有服务均来自于第三方的小鹰团队");
                 builder.setPositiveButton("尝试一下", new UpdateConfirmListener(this));
                builder.setNegativeButton("下次再试", new UpdateCancelListener(this));
                builder.show();    
                Looper.loop();
              }
           }
            bstartlive=false;	   
        }  	
    }
    
    @Override
    public void hideTop() {
        System.out.println("set webviewbackground hide");
        messageHandler.sendEmptyMessage(4);
    }

    @Override
    public void showTop() {
        System.out.println("set webviewbackground show");
        messageHandler.sendEmptyMessage(3);
    }

    @Override
    public void hideAnimation() {
        messageHandler.sendEmptyMessage(2);
    }

    // show tips
    @Override
    public void showAnimation(String tips) {
        // The tip text travels in the message bundle under "note" with what = 1 for
        // messageHandler.
        Message msg1 = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("note", tips);
        msg1.setData(bundle);
        msg1.what = 1;
        messageHandler.sendMessage(msg1);
    }

    @Override
    public void hideProgress() {
        // Both hide tasks are posted to the views, so they run on the UI thread whatever thread
        // called this method.
        loadingProgress.post(new HideVideoViewTask(this));
        loadingProgress2.post(new HideOverlayTask(this));
    }

    @Override
    public void loadProgress(float x, float y, int isMovie) {
        // 1 positions loadingProgress, 2 positions loadingProgress2; any other value does nothing.
        if (isMovie == 1) {
            loadingProgress
                    .post(new ViewPositionTask(this, x, y));
        } else if (isMovie == 2) {
            loadingProgress2
                    .post(new OverlayPositionTask(this, x, y));
        }
    }

    AudioManager audioManager;

    // 按键音初始化
    public void sondReady() {
        // All four tones load inside one try, so an IOException on one file skips the ones after
        // it and leaves their sound ids at 0.
        try {
            moveTone = getResources().getAssets().openFd("tone/move.wav");
            errorTone = getResources().getAssets().openFd("tone/error.wav");
            backTone = getResources().getAssets().openFd("tone/back.wav");
            okTone = getResources().getAssets().openFd("tone/ok.wav");
            moveSoundId = soundPool.load(moveTone, 0);
            errorSoundId = soundPool.load(errorTone, 0);
            backSoundId = soundPool.load(backTone, 0);
            okSoundId = soundPool.load(okTone, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void keyTone(int key) {
        // Plays at full left and right volume, priority 0, no loop, normal rate.
        if (key == moveKey)
            soundPool.play(moveSoundId, 1, 1, 0, 0, 1);
        else if (key == errorKey)
            soundPool.play(errorSoundId, 1, 1, 0, 0, 1);
        else if (key == backKey)
            soundPool.play(backSoundId, 1, 1, 0, 0, 1);
        else if (key == okKey)
            soundPool.play(okSoundId, 1, 1, 0, 0, 1);
    }

    @Override
    public String launcherUserId() {
        return launcherUser;
    }

    @Override
    public void setDebug(String debugFlag) {
        System.out.println("debugFlag------------------->" + debugFlag);
        // Only "1" starts the logcat upload service; the intent is kept so doCleanUp can stop that
        // service.
        if(debugFlag.equals("1"))
          {
            logcatIntent = new Intent();
            logcatIntent.setClass(this, UploadLogcatService.class);
            startService(logcatIntent);
        }
    }

    @Override
    public void deleteDatabase() {
        // Clears the parent of the "database" path, the same databases folder given to the WebView
        // in onCreate, deleting its files but not its folders.
        deleteRecursive(getApplicationContext().getDatabasePath("database")
                .getParentFile()
                .getAbsolutePath());
    }

    @Override
    public void deleteCache() {
        DebugLog.log("MoretvActivity", "delete cache");
        deleteRecursive(this.getApplicationContext().getCacheDir().getAbsolutePath());
    }
    
    /**
     * Stops the logcat service if one was started, stops the local server when the device is
     * online, then finishes the activity.
     */
    public void doCleanUp() {
        System.out.println("doCleanUp");
        
        if(logcatIntent != null){
            System.out.println("stopService");
            this.stopService(logcatIntent);
        }
        
        // 停掉本地服务
        if (DeviceUtils.isOnLineNet()) {
            HttpServer serverTask = HttpServer.getInstance();
            if (serverTask.isRunning()) {
                serverTask.stop();
            }
        }
        finish();
        // The process is killed only on the local loading-page path, that is when the app was
        // neither started by the launcher nor by a data URI.
        if (!isStartedFromLauncher() && dataUri == null) {
            DebugLog.log("MoreTVWebActivity", "KILL APP");
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public void exit() {
        DebugLog.log("exit", "exit the app");
        doCleanUp();
    }

    public boolean getDebug() {
        return debug;
    }

    public String getAppVersion() {
        String versionName = "";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keeps the text after the first underscore, so "std_3.0.1" gives "3.0.1"; a name without
        // an underscore is returned whole, and "" is returned if the lookup fails.
        return versionName.contains("_") ? versionName.split("_")[1] : versionName;
    }

    // 缩放比例
    public int getScale() {
        Point mDisplaySize = getDisplaySize();
        Point mPageSize = getPageSize();

        // Integer percent of the display width over the 1280 page width: 1920 gives 150, 1280
        // gives 100, 1366 gives 106 after truncation.
        int scaleTemp = (mDisplaySize.x * 100) / mPageSize.x;

        Log.i("MoreTVWebActivity", "scale:" + scaleTemp);
        return scaleTemp;
    }

    public String getPortalUrl() {
        return ServerConfig.getPortalUrl();
    }

    void startBackgroundLoad() {
        Thread t = new ServerStartThread(this);
        t.start();
    }

    public boolean isStartedFromLauncher() {
        // True only when a "Data" extra exists and either it contains the text "ReturnMode" or a
        // separate "ReturnMode" extra is present.
        if (launchExtras != null && launchExtras.getString("Data") != null) {
            return launchExtras.getString("Data").contains("ReturnMode")
                    || launchExtras.containsKey("ReturnMode");
        }
        return false;
    }
    
    boolean keyRepeating = false;
    boolean keyHeld = false;
    Handler playHandler = null;
    boolean bstartlive=false;

    private JsBridge webController;
    private MoreTVChromeClient chromeClient = null;
    String appVersionInfo = "";
    /**
     * Created when the activity object is built, before onCreate runs.
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceInitCallback(this);

}
