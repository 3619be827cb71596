/*
 * Runnable that starts loading a video. Without the local agent it gives the raw URL to the video
 * view. With the agent it opens a new session, announces it and plays through the agent's URL
 * instead. It then seeks to a start offset given in seconds and calls loadTimer.startTimeout(30).
 */
package com.quadarix.modules.player;

import android.util.Log;

import com.quadarix.modules.ServerConfig;
import com.quadarix.proxy.HttpAgent;
import com.quadarix.util.FileUtil;

import java.net.URLEncoder;

/**
 * Task来接受播放
 */
class PlayStartTask implements Runnable
{
    final MoreTVMediaPlayer player;
    
    private final String url;
    private final String extension;
    private final int seekPosition;
    
    PlayStartTask(MoreTVMediaPlayer player, String url, String extension, int seekPosition)
    {
        this.player = player;
        this.url = url;
        this.extension = extension;
        this.seekPosition = seekPosition;
    }
    
    @Override
    public void run()
    {
        Log.i("video_url 0 :", url);
        String video_url = url;
        if (!ServerConfig.isUseLocalAgent())
        {
            player.videoView.setVideoPath(video_url);
        }
        else
        {
            if (ServerConfig.isUseLocalAgent())
            {
                /*本地代理流程*/
                String baseUrl;
                // playId joins the URL's id with the current millisecond time, so repeated starts
                // of one URL get distinct ids; StopTask later reads it to reset the session.
                player.playId = FileUtil.getUrlId(video_url) + System.currentTimeMillis() + "";
                Log.i("MoreTVMediaplayer", "UpdateState ====> playStart");
                // The agent is told about the new session before the playback URL that names it is
                // built.
                HttpAgent.getInstance().sendNotice(player.playId);
                Log.i("MoreTVMediaplayer", "UpdateState ====> playStart end");
                
                // Query suffix for the agent URL. curExt is added only for a non-empty extension,
                // e.g. extension mp4 gives &SessionId=<id>&curExt=mp4&url=<encoded url>.
                baseUrl = "&SessionId=" + player.playId + "&url=" + URLEncoder.encode(video_url);
                if ((extension != null) && (!extension.equals("")))
                {
                    baseUrl = "&SessionId=" + player.playId + "&curExt=" + extension + "&url=" + URLEncoder.encode(video_url);
                }
                video_url = HttpAgent.getInstance().getUrl() + baseUrl;
            }
            Log.i("video_url 1 :", video_url);
            player.videoView.setVideoPath(video_url);
        }
        if (seekPosition != 0)
        {
            // seekPosition is in seconds and seekTo takes milliseconds, so 90 becomes 90000; zero
            // skips the seek.
            player.videoView.seekTo(seekPosition * 1000);
        }
        player.loadTimer.startTimeout(30L);
    }
}
