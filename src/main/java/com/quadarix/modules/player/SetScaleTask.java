/*
 * Applies the letterboxed rectangle that setMediaPlayerWin fits to the video's own aspect in
 * full-screen mode 0, on the view's thread.
 */
package com.quadarix.modules.player;

class SetScaleTask
  implements Runnable
{
  final MoreTVMediaPlayer player;
  private final int left;
  private final int top;
  private final int pixswidth;
  private final int pixsheight;

  SetScaleTask(MoreTVMediaPlayer player, int left, int top, int pixswidth, int pixsheight)
  {
    this.player = player;
    this.left = left;
    this.top = top;
    this.pixswidth = pixswidth;
    this.pixsheight = pixsheight;
  }

  public void run()
  {
    this.player.videoView.setVideoScale(this.left, this.top, this.pixswidth, this.pixsheight);
  }
}
