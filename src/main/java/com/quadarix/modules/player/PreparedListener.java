/*
 * When the view reports prepared, clears stopped so the time getters read the view, starts
 * playback, applies any seek set while parsing and reports event 14 to the page.
 */
package com.quadarix.modules.player;

import android.media.MediaPlayer;
import android.util.Log;

class PreparedListener implements MediaPlayer.OnPreparedListener {
  final MoreTVMediaPlayer player;

  PreparedListener(MoreTVMediaPlayer player) {
    this.player = player;
  }

  public void onPrepared(MediaPlayer mediaPlayer) {
    Log.i("VView->onprepared", "prepared");
    MoreTVMediaPlayer.playerLock.lock();
    this.player.stopped = false;
    MoreTVMediaPlayer.playerLock.unlock();
    this.player.videoView.start();
    if (PlayerState.isSeekPending()) {
      this.player.videoView.seekTo(PlayerState.getSeekTime() * 1000);
      PlayerState.setSeekPending(false);
      JsCallBack.onMoreTVMediaPlayerEvent(14, 0, 0, 0);
    } else {
      // Loading ends here only without a pending seek, so the timer stops; with a pending seek it
      // is left running.
      this.player.statsTimer.stopTimer();
      JsCallBack.onMoreTVMediaPlayerEvent(14, 0, 0, 0);
    }
  }
}
