/*
 * Resumes playback by calling start from the view's thread.
 */
package com.quadarix.modules.player;

class StartVideoTask
  implements Runnable
{
  final MoreTVMediaPlayer player;

  StartVideoTask(MoreTVMediaPlayer player)
  {
    this.player = player;
  }

  public void run()
  {
    this.player.videoView.start();
  }
}
