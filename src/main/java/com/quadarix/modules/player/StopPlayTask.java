/*
 * Resets the video to full screen and stops playback on the view's thread. With the local agent
 * on, it then sends observers, the agent among them, a task with the session number and segment
 * index 1, and clears the session.
 */
package com.quadarix.modules.player;

import android.util.Log;

import com.quadarix.modules.ServerConfig;
import com.quadarix.proxy.AgentTask;
import com.quadarix.proxy.HttpAgent;

import java.util.Objects;

class StopPlayTask implements Runnable {
  final MoreTVMediaPlayer player;

  StopPlayTask(MoreTVMediaPlayer player) {
    this.player = player;
  }

  public void run() {

    this.player.videoView.setVideoScale(0, 0, this.player.screenWidth, this.player.screenHeight);
    this.player.videoView.stopPlayback();
    if (ServerConfig.isUseLocalAgent()) {
      Log.i("MoreTVMediaplayer", "notifyObservers ====> stop play start");
      AgentTask agentTask = new AgentTask(Objects.requireNonNull(HttpAgent.getInstance()));
      agentTask.segmentIndex = 1;
      // The session number is 0 to 999 or -1, so the int cast keeps it whole.
      agentTask.sessionId = (int) this.player.playSessionId;
      // Without setChanged first, notifyObservers sends nothing; the player widens it to package
      // access for this call.
      this.player.setChanged();
      this.player.notifyObservers(agentTask);
      this.player.playSessionId = -1;
      Log.i("MoreTVMediaplayer", "notifyObservers ====> stop play end");
    }

  }
}
