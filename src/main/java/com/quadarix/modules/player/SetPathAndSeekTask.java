/*
 * Loads a new bit type's URL on the view's thread and seeks when seektime, in seconds, is not 0,
 * then restarts the load timer.
 */
package com.quadarix.modules.player;

class SetPathAndSeekTask
  implements Runnable
{
  final MoreTVMediaPlayer player;
  private final String url;
  private final int seektime;

  SetPathAndSeekTask(MoreTVMediaPlayer player, String url, int seektime)
  {
    this.player = player;
    this.url = url;
    this.seektime = seektime;
  }

  public void run()
  {
    this.player.videoView.setVideoPath(this.url);
    if (this.seektime != 0) {
      this.player.videoView.seekTo(this.seektime * 1000);
    }
    this.player.statsTimer.startTimer();
  }
}
