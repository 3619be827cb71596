/*
 * Runnable that stops playback. It rescales the video view to the screen size and stops the video.
 * With the local agent enabled it posts message 1029 to eventHandler if one is set, then resets
 * the agent session.
 */
package com.quadarix.modules.player;

import android.os.Message;
import android.util.Log;

import com.quadarix.modules.ServerConfig;
import com.quadarix.proxy.HttpAgent;

/**
 * 停止播放任务
 */
class StopTask implements Runnable
{
    
    final MoreTVMediaPlayer player;
    
    StopTask(MoreTVMediaPlayer player)
    {
        this.player = player;
    }
    
    @Override
    public void run()
    {
        // playId is read first so the reset targets the session that was playing; a session id of
        // -1 skips the reset.
        String sessionID = player.playId;
        player.videoView.setVideoScale(0, 0, player.screenWidth, player.screenHeight);
        player.videoView.stopVideo();
        if (ServerConfig.isUseLocalAgent())
        {
            if (player.eventHandler != null)
            {
                // A fresh Message with only what set is enough for the handler.
                Message msg = new Message();
                msg.what = 1029;
                Log.i("MoreTVMediaplayer", "Stop  --------------- msg.what : " + msg.what);
                player.eventHandler.sendMessage(msg);
            }
            if (!sessionID.equalsIgnoreCase("-1"))
            {
                HttpAgent.getInstance().sendReset(sessionID);
            }
        }
    }
}
