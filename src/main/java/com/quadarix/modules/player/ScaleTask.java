/*
 * Applies a rectangle that setMediaPlayerWin scaled from 1280x720 page coordinates to screen
 * pixels; posted so the resize runs on the view's thread.
 */
package com.quadarix.modules.player;

class ScaleTask
  implements Runnable
{
  final MoreTVMediaPlayer player;
  private final int left;
  private final int top;
  private final int xwidth;
  private final int yHeight;

  ScaleTask(MoreTVMediaPlayer player, int left, int top, int xwidth, int yHeight)
  {
    this.player = player;
    this.left = left;
    this.top = top;
    this.xwidth = xwidth;
    this.yHeight = yHeight;
  }

  public void run()
  {
    this.player.videoView.setVideoScale(this.left, this.top, this.xwidth, this.yHeight);
  }
}
