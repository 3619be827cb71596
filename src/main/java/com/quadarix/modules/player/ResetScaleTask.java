/*
 * Restores the video to the full screen, reading the screen size when it runs.
 */
package com.quadarix.modules.player;

class ResetScaleTask
  implements Runnable
{
  final MoreTVMediaPlayer player;

  ResetScaleTask(MoreTVMediaPlayer player)
  {
    this.player = player;
  }

  public void run()
  {
    this.player.videoView.setVideoScale(0, 0, this.player.screenWidth, this.player.screenHeight);
  }
}
