package com.quadarix.modules.player;

import android.net.TrafficStats;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The player's load timer: started when loading begins (play, bit-type change, seek) and stopped at
 * prepared, seek complete, buffering end and stop. While it runs it sends the page the download
 * rate once a second as event 20 (KB/s).
 */
class LoadTimer {
  private Timer timer = null;
  private long lastRxBytes = 0;

  public synchronized void startTimer() {
    stopTimer();
    // Baseline taken at start, so the first report covers only the first second.
    lastRxBytes = TrafficStats.getTotalRxBytes();
    // Daemon thread, so a running timer does not keep the process alive.
    timer = new Timer("LoadTimer", true);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        reportRate();
      }
    }, 1000, 1000);
  }

  public synchronized void stopTimer() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  private synchronized void reportRate() {
    long rxBytes = TrafficStats.getTotalRxBytes();
    // Counts device-wide received bytes: 3,145,728 bytes in one second gives 3072. Anything under
    // 1 KB/s rounds to 0 and is not sent.
    int rate = (int) ((rxBytes - lastRxBytes) / 1024);
    lastRxBytes = rxBytes;
    // A null timer means stopped, so a tick that waited on the lock while stopTimer ran sends
    // nothing.
    if (timer != null && rate > 0) {
      JsCallBack.onMoreTVMediaPlayerEvent(20, rate, 0, 0);
    }
  }
}
