/*
 * Starts playback of a resolved stream URL on the view's thread. It plays the URL directly, or
 * with the local agent on, through the agent's URL with a new random session number and the
 * encoded stream URL as a parameter. Then it restarts the load timer.
 */
package com.quadarix.modules.player;

import android.util.Log;

import com.quadarix.modules.ServerConfig;
import com.quadarix.proxy.HttpAgent;

import java.net.URLEncoder;

class PlayUrlTask
  implements Runnable
{
  final MoreTVMediaPlayer player;
  private final String playurl;

  PlayUrlTask(MoreTVMediaPlayer player, String playurl)
  {
    this.player = player;
    this.playurl = playurl;
  }

  public void run()
  {
    Log.i("video_url 0 :", this.playurl);
    if (!ServerConfig.isUseLocalAgent()) {
        this.player.videoView.setVideoPath(this.playurl);
    } else {
        // The session number is 0 to 999; StopPlayTask later sends it back to the agent.
        this.player.playSessionId = ((long)(1000.0 * Math.random()));
        String videoUrl = HttpAgent.getInstance().getUrl() + "&SessionId=" + this.player.playSessionId + "&url=";
        String encodeUrl = URLEncoder.encode(this.playurl);
        videoUrl = videoUrl + encodeUrl;
        Log.i("video_url 1 :", videoUrl);
        this.player.videoView.setVideoPath(videoUrl);
    }
    this.player.statsTimer.startTimer();
  }
}
