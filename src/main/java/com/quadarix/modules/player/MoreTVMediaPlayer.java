/*
 * Drives one shared video view for a web page: callers set a URL, window, aspect mode, bit type,
 * seek or volume, and each request either updates the static PlayerState or posts a small Runnable
 * onto the view so view work runs on its thread. Page URLs are resolved by a UrlParser on a new
 * thread, which reports back through the callback_ methods, while direct stream URLs are posted
 * straight to the view. The stopped flag, guarded by playerLock, tells the time getters whether
 * the view may be queried; PreparedListener clears it, and close and stop set it. Init must run
 * before any method that touches videoView.
 */
package com.quadarix.modules.player;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.quadarix.modules.DebugLog;
import com.quadarix.modules.ServerConfig;
import com.quadarix.proxy.HttpAgent;
import com.quadarix.tvapp.MoreTVWebActivity;

import java.util.Observable;
import java.util.concurrent.locks.ReentrantLock;

public class MoreTVMediaPlayer extends Observable implements PlayerCallback {
  /**
   * Static so the listener classes share it; it guards the stopped flag between the caller's
   * thread and the view's listener callbacks.
   */
  static ReentrantLock playerLock = new ReentrantLock();
  private static MoreTVMediaPlayer instance = null;
  private AudioManager am;
  /**
   * Only logged in the constructor; nothing here changes it from zero.
   */
  private int volumeValue = 0;
  /**
   * Highest music-stream level, read once in the constructor; setVolume and getVolume scale
   * against it.
   */
  private int maxVolume = 0;
  private UrlParser urlParser = null;

  /**
   * Screen size in pixels used by every layout calculation, 1280x720 until setScreenSize changes
   * it.
   */
  int screenWidth = 1280;
  int screenHeight = 720;

  LoadTimer statsTimer;
  /**
   * True until the view reports prepared; while true the time getters return their fallback
   * instead of asking the view.
   */
  boolean stopped = true;
  /**
   * Random number tied to the local-agent playback URL; StopPlayTask sends it to the agent and
   * sets it back to -1.
   */
  long playSessionId = -1;

  VideoView videoView = null;
  Handler eventHandler = null;

  public MoreTVMediaPlayer() {
    // Reads the activity's static context, so that context must be set before the first
    // getInstance call.
    am = (AudioManager) MoreTVWebActivity.context.getSystemService(Context.AUDIO_SERVICE);
    this.maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    DebugLog.log("MoreTVMediaplayer", "volumevalue:" + this.volumeValue);

    urlParser = new UrlParser(this);

    statsTimer = new LoadTimer();

    // With the local agent on, the agent observes this player and receives the stop notice that
    // StopPlayTask sends.
    if (ServerConfig.isUseLocalAgent()) {
      addObserver(HttpAgent.getInstance());
    }

  }

  /**
   * Synchronized so two threads making the first call cannot build two players.
   */
  public static synchronized MoreTVMediaPlayer getInstance() {
    if (instance == null) {
      instance = new MoreTVMediaPlayer();
    }
    return instance;
  }

  // Widened to package access so the posted player tasks can mark this observable as changed.
  @Override
  protected synchronized void setChanged() {
    super.setChanged();
  }

  public void changeBitType(String bitType, int seektime) {
    // A type the current video does not have leaves the playback as it is.
    String url = PlayerState.getBitTypeUrls().get(bitType);
    if (url == null) {
      return;
    }
    // Restarts the load timer so the switch is timed like a fresh start.
    this.statsTimer.startTimer();
    PlayerState.setPlaying(true);
    PlayerState.setParsing(false);
    DebugLog.log("TAG", "bittype:" + bitType + ",changeBitType->playurl=" + url);
    String bittypes = PlayerState.getBitTypes();
    // Only the part before the first bar is replaced: with "a|b", switching to c stores "c|b"; a
    // string without a bar is left as it is.
    if (bittypes.contains("|")) {
      String[] arys = bittypes.split("\\|");
      PlayerState.setBitTypes(bitType + "|" + arys[1]);
    }
    PlayerState.setBitTypeIndex(PlayerState.getBitTypeIndexes().get(bitType));
    // The seek time is in seconds here; SetPathAndSeekTask turns it into milliseconds and skips
    // the seek when it is 0.
    this.videoView.post(new SetPathAndSeekTask(this, url, seektime));
  }

  public void changeScreenMode(int screenmode) {
    Log.i("MoreTVMediaplayer", "changeScreenMode->screenmode:" + screenmode);
    int width = this.screenWidth;
    int height = this.screenHeight;
    float changeScale = 1.0F;

    // Mode 0 follows the video's own aspect, or the screen's while the video size is still 0; 1
    // uses the screen aspect; 2, 3 and 4 force 4:3, 16:9 and 2.35:1. Any other value keeps 1.0, a
    // square box.
    switch (screenmode) {
      case 0:
        Log.i("MoreTVMediaplayer", "videoweidht:" + this.videoView.getVideoWidth() + ",videoheight:" + this.videoView.getVideoHeight());
        if ((this.videoView.getVideoWidth() == 0) || (this.videoView.getVideoHeight() == 0)) {
          changeScale = (float) this.screenWidth / this.screenHeight;
        } else {
          changeScale = (float) this.videoView.getVideoWidth() / this.videoView.getVideoHeight();
        }
        break;
      case 1:
        changeScale = (float) this.screenWidth / this.screenHeight;
        break;
      case 2:
        changeScale = 4.0F / 3.0F;
        break;
      case 3:
        changeScale = 16.0F / 9.0F;
        break;
      case 4:
        changeScale = 2.35F;
        break;
    }

    // Fits a box of the chosen aspect inside the screen. On 1280x720 with 4:3, 720*1.333 = 960
    // fits, so width is 960; 1280*0.75 = 960 is over 720, so height stays 720.
    if (this.screenWidth - this.screenHeight * changeScale >= 0.0F) {
      width = (int) (this.screenHeight * changeScale);
    } else {
      width = this.screenWidth;
    }
    if (this.screenHeight - this.screenWidth * (1.0F / changeScale) >= 0.0F) {
      height = (int) (1.0F / changeScale * this.screenWidth);
    } else {
      height = this.screenHeight;
    }

    // Centres the box: the 4:3 example gives left (1280-960)/2 = 160 and top 0.
    int left = (this.screenWidth - width) / 2;
    int top = (this.screenHeight - height) / 2;
    this.videoView.post(new ChangeWindowTask(this, left, top, width, height));
  }


  /**
   * Sets stopped under the lock first, so the time getters stop asking the view. The full-screen
   * reset is only posted and runs later, while stopPlayback is called at once on the caller's
   * thread.
   */
  public void close() {
    playerLock.lock();
    this.stopped = true;
    playerLock.unlock();
    this.videoView.post(new ResetScaleTask(this));
    this.videoView.stopPlayback();
  }

  public void Init(VideoView videoView, Handler eventHandler) {
    this.eventHandler = eventHandler;
    Init(videoView);
  }

  /**
   * Every later method that touches videoView needs a non-null view here; with null, no listeners
   * are attached.
   */
  public void Init(VideoView videoView) {
    this.videoView = videoView;
    if (this.videoView != null) {
      this.videoView.setOnPreparedListener(new PreparedListener(this));
      this.videoView.setOnCompletionListener(new CompletionListener(this));
      this.videoView.setOnBufferingUpdateListener(new BufferingUpdateListener(this));
      this.videoView.setOnInfoListener(new InfoListener(this));
      this.videoView.setOnSeekCompleteListener(new SeekCompleteListener(this));
      this.videoView.setOnErrorListener(new ErrorListener(this));
    }
  }

  public String getBitTypes() {
    return PlayerState.getBitTypes();
  }

  public String getBiteType() {
    return PlayerState.getBitType();
  }

  /**
   * Position in milliseconds; the flag check and the view read happen under one lock hold. A
   * stopped player, 0 or a negative value all come back as 1000.
   */
  public int getCurrentTime() {
    playerLock.lock();
    int ctime = 0;
    try {
      if (!this.stopped) {
        ctime = this.videoView.getCurrentPosition();
      }
    } finally {
      playerLock.unlock();
    }
    if (ctime <= 0) {
      ctime = 1000;
    }
    return ctime;
  }

  /**
   * Duration in milliseconds with the same lock and the same 1000 fallback as getCurrentTime.
   */
  public int getTotalTime() {
    playerLock.lock();
    int ttime = 0;
    try {
      if (!this.stopped) {
        ttime = this.videoView.getDuration();
      }
    } finally {
      playerLock.unlock();
    }
    if (ttime <= 0) {
      ttime = 1000;
    }
    return ttime;
  }

  public int getVolume() {
    // Inverse of setVolume's scale with rounding: for maxVolume 15, stream 8 gives 8 / 2 + 0.5 = 4.
    double scale = (this.maxVolume == 15) ? 2.0 : this.maxVolume * 0.145;
    // For other maxima the scale is maxVolume*0.145: with max 20, stream level 10 gives 10/2.9 +
    // 0.5 = 3.9, truncated to 3.
    int volbase = (int) ((am.getStreamVolume(AudioManager.STREAM_MUSIC) * 1.0 / scale) + 0.5);
    Log.i("getVolume", "MaxSound:" + this.maxVolume + ",volumevalue" + volbase);
    return volbase;
  }

  /**
   * Called on the caller's thread directly, unlike resume, which is posted.
   */
  public void pause() {
    this.videoView.pause();
  }

  /**
   * Has no body; playback begins when a path is posted and PreparedListener calls start.
   */
  public void play() {
  }

  public void resume() {
    this.videoView.post(new StartVideoTask(this));
  }

  public void setBitRate(int bt) {
    PlayerState.setBitRate(bt);
  }

  public void setBitRateType(String bt) {
    PlayerState.setBitRateType(bt);
  }

  /**
   * Stores the requested window in PlayerState before any layout is done. Width and height of -1
   * mean full screen; other values are page coordinates on a 1280x720 base.
   */
  public void setMediaPlayerWin(int x, int y, int width, int height) {
    System.out.println("@@@@@@@@@@@x" + x + "," + y + "," + width + "," + height);
    PlayerState.setWinX(x);
    PlayerState.setWinY(y);
    PlayerState.setWinWidth(width);
    PlayerState.setWinHeight(height);
    playerLock.lock();
    try {
      if ((width == -1) && (height == -1)) {
        if ((PlayerState.getScreenMode() == 0) && (this.videoView.getVideoWidth() != 0) && (this.videoView.getVideoHeight() != 0)) {
          float left = 0.0F;
          float top = 0.0F;
          int pixswidth = 0;
          int pixsheight = 0;
          // Fits the video's own aspect: a 1920x800 video on 1280x720 gives 720*2.4 = 1728, over
          // 1280, so width is 1280; height is 1280*800/1920 = 533, so top is (720-533)/2 = 93.
          if (this.screenWidth - this.screenHeight * ((float) this.videoView.getVideoWidth() / this.videoView.getVideoHeight()) >= 0.0F) {
            pixswidth = (int) (this.screenHeight * ((float) this.videoView.getVideoWidth() / this.videoView.getVideoHeight()));
          } else {
            pixswidth = this.screenWidth;
          }
          if (this.screenHeight - this.screenWidth * ((float) this.videoView.getVideoHeight() / this.videoView.getVideoWidth()) >= 0.0F) {
            pixsheight = (int) (this.screenWidth * ((float) this.videoView.getVideoHeight() / this.videoView.getVideoWidth()));
          } else {
            pixsheight = this.screenHeight;
          }
          left = (this.screenWidth - pixswidth) / 2;
          top = (this.screenHeight - pixsheight) / 2;
          this.videoView.post(new SetScaleTask(this, (int) left, (int) top, pixswidth, pixsheight));
        } else {
          // Mode other than 0, or a video size not yet known, fills the whole screen.
          this.videoView.post(new ResetScaleTask(this));
        }
      } else {
        // Scales from the 1280x720 base to the real screen: on 1920x1080, x = 640 becomes 960 and
        // width 640 becomes 960.
        int left = (int) (x * (this.screenWidth * 1.0D / 1280.0D));
        int top = (int) (y * (this.screenHeight * 1.0D / 720.0D));
        int xwidth = (int) (width * (this.screenWidth * 1.0D / 1280.0D));
        int yHeight = (int) (height * (this.screenHeight * 1.0D / 720.0D));
        this.videoView.post(new ScaleTask(this, left, top, xwidth, yHeight));
      }
    } finally {
      playerLock.unlock();
    }
  }

  /**
   * Called when the parser fails; clears both state flags and any pending seek, with -1 as the
   * seek time for none.
   */
  public void callback_parseErr() {
    PlayerState.setParsing(false);
    PlayerState.setPlaying(false);
    PlayerState.setSeekPending(false);
    PlayerState.setSeekTime(-1);
  }

  /**
   * The file type is not used.
   */
  public void callback_setPlayUrl(String url, String playurl, String fileType) {
    callback_setPlayUrl(url, playurl);
  }

  /**
   * The parser reports the page URL it resolved together with the stream URL. If that page is
   * still current, the stream is posted to the view; if the page changed meanwhile, the result is
   * dropped and the parser restarts on the newest page URL.
   */
  public void callback_setPlayUrl(String url, String playurl) {
    DebugLog.log("MoreTVMediaplayer", "callback_setPlayUrl");
    PlayerState.setRetryCount(0);
    if (url.equals(PlayerState.getPageUrl())) {
      DebugLog.log("MoreTVMediaplayer", "callback_setPlayUrl->url=pageurl");
      PlayerState.setPlaying(true);
      PlayerState.setParsing(false);
      DebugLog.log("TAG", "callback_setPlayUrl->playurl=" + playurl);
      this.videoView.post(new PlayUrlTask(this, playurl));
    } else if ((!url.equals(PlayerState.getPageUrl())) && (url != "")) {
      DebugLog.log("MoreTVMediaplayer", "callback_setPlayUrl->url!=pageurl");
      this.urlParser.setSourceUrl(PlayerState.getPageUrl());
      this.urlParser.setFetcherFlag(false);
      // Each parse gets a new Thread, but they all run the same UrlParser instance.
      new Thread(this.urlParser, "callback_setPlayUrl").start();
      PlayerState.setParsing(true);
    }
  }

  /**
   * If a page URL is still set, parsing restarts on it; otherwise every flag is cleared, as on a
   * parse error.
   */
  public void callback_stopParse() {
    DebugLog.log("MoreTVMediaplayer", "callback_stopParse");
    if (PlayerState.getPageUrl() != "") {
      DebugLog.log("MoreTVMediaplayer", "callback_stopParse->pageurl !=''");
      PlayerState.setParsing(true);
      this.urlParser.setFetcherFlag(false);
      this.urlParser.setSourceUrl(PlayerState.getPageUrl());
      new Thread(this.urlParser, "callback_stopParse").start();
    } else {
      PlayerState.setParsing(false);
      PlayerState.setPlaying(false);
      PlayerState.setSeekPending(false);
      PlayerState.setSeekTime(-1);
    }
  }

  /**
   * URLs carrying the flag marker are page URLs: the marker and the service prefix are removed,
   * and what remains becomes the page URL that the parser resolves.
   */
  public void setPlayUrl(String url) {
    DebugLog.log("MoreTVMediaplayer", "setPlayUrl-->url:" + url);
    String newurl = "";
    if (url.contains("&flag=.moretv")) {
      newurl = url.replace("&flag=.moretv", "").replace("http://api.quadarix.com.cn/url?page=", "").trim();
      PlayerState.setPageUrl(newurl);
      DebugLog.log("MoreTVMediaplayer", "setPlayUrl->pageurl:" + newurl);
      // With no parse running, one starts now. Otherwise only the fetcher flag and the page URL
      // change, so when the running parse reports back, callback_setPlayUrl sees a different page
      // and starts a parse for this one.
      if (!PlayerState.isParsing()) {
        DebugLog.log("MoreTVMediaplayer", "setPlayUrl->isParsing:FALSE");
        this.urlParser.setFetcherFlag(false);
        this.urlParser.setSourceUrl(newurl);
        new Thread(this.urlParser, "setPlayUrl").start();
        PlayerState.setParsing(true);
        PlayerState.setPlaying(false);
      } else {
        DebugLog.log("MoreTVMediaplayer", "setPlayUrl->isParsing:TRUE");
        this.urlParser.setFetcherFlag(true);
        PlayerState.setPageUrl(newurl);
      }
    } else {
      // Any other URL is a stream played directly; clearing the page URL means a parse result that
      // arrives later no longer matches it.
      if (url.contains("http://api.quadarix.com.cn/url?page=")) {
        url = url.replace("http://api.quadarix.com.cn/url?page=", "").trim();
      }
      this.urlParser.setFetcherFlag(true);
      PlayerState.setPageUrl("");
      PlayerState.setPlaying(true);
      PlayerState.setParsing(false);
      this.videoView.post(new SetVideoPathTask(this, url));
    }
  }

  public void setScreenMode(int mode) {
    PlayerState.setScreenMode(mode);
  }

  /**
   * The posted scale tasks read these fields when they run, not when they are posted.
   */
  public void setScreenSize(int width, int height) {
    this.screenWidth = width;
    this.screenHeight = height;
  }

  /**
   * The time is in seconds. While playing, the seek happens now and the timer restarts; while
   * parsing, it is kept as pending for PreparedListener; in any other state it is ignored.
   */
  public void setSeekTime(int time) {
    Log.i("MoreTVMediaplayer", "setSeekTime -----------   lzpSeek");
    if (PlayerState.isPlaying()) {
      DebugLog.log("MoreTVMediaplayer", "setSeekTime->isPALYING,time=" + time);
      this.statsTimer.startTimer();
      PlayerState.setSeekTime(time);
      this.videoView.seekTo(time * 1000);
    } else if (PlayerState.isParsing()) {
      DebugLog.log("MoreTVMediaplayer", "setSeekTime->isParsing");
      PlayerState.setSeekPending(true);
      PlayerState.setSeekTime(time);
    }
    Log.i("MoreTVMediaplayer", "setSeekTime end -----------");
  }

  /**
   * With max 15 the value is doubled, so 7 gives 14; otherwise it is volval*0.145*max truncated,
   * so with max 20, 5 gives 14.5 and then 14. Returns whether the stream now reports exactly that
   * level.
   */
  public boolean setVolume(int volval) {
    int setvolume = volval;
    if (this.maxVolume == 15) {
      setvolume *= 2;
    } else {
      setvolume = (int) (volval * 0.145 * this.maxVolume);
    }

    Log.i("setVolume", "MaxSound:" + this.maxVolume + ",voluem" + volval + ",setv" + setvolume);
    am.setStreamVolume(AudioManager.STREAM_MUSIC, setvolume, 0);
    return this.am.getStreamVolume(AudioManager.STREAM_MUSIC) == setvolume;
  }

  /**
   * While parsing, stopping only changes flags and touches no view. Otherwise the player is marked
   * stopped and the view work is posted; both paths clear the current URL and the retry count.
   */
  public void stop() {
    DebugLog.log("MoreTVMediaplayer", "stop play");
    this.statsTimer.stopTimer();
    if (PlayerState.isParsing()) {
      this.urlParser.setFetcherFlag(true);
      PlayerState.setPageUrl("");
      PlayerState.setSeekPending(false);
      PlayerState.setParsing(false);
      PlayerState.setPlaying(false);
    } else {
      playerLock.lock();
      this.stopped = true;
      playerLock.unlock();
      this.videoView.post(new StopPlayTask(this));
      PlayerState.setPlaying(false);
      PlayerState.setParsing(false);
      PlayerState.setSeekPending(false);
    }
    PlayerState.setCurrentUrl("");
    PlayerState.setRetryCount(0);
  }

}
