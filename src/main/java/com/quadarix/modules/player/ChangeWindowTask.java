/*
 * Applies a window rectangle computed by changeScreenMode to the video view, after logging its
 * four values; it is posted to the view so the resize runs on the view's own thread.
 */
package com.quadarix.modules.player;

import android.util.Log;

class ChangeWindowTask
  implements Runnable
{
  final MoreTVMediaPlayer player;
  private final int left;
  private final int top;
  private final int width;
  private final int height;

  ChangeWindowTask(MoreTVMediaPlayer player, int left, int top, int width, int height)
  {
    this.player = player;
    this.left = left;
    this.top = top;
    this.width = width;
    this.height = height;
  }

  public void run()
  {
    Log.i("MoreTVMediaplayer", "changewin:" + this.left + "," + this.top + "," + this.width + "," + this.height);
    this.player.videoView.setVideoScale(this.left, this.top, this.width, this.height);
  }
}
