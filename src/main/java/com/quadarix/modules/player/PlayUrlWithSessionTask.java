/*
 * Runnable that loads a URL into the video view. When the local agent is enabled it routes the URL
 * through the agent under the current playId. It then calls loadTimer.startTimeout(30).
 */
package com.quadarix.modules.player;

import android.util.Log;

import com.quadarix.modules.ServerConfig;
import com.quadarix.proxy.HttpAgent;

import java.net.URLEncoder;

/**
 * 播放
 */
class PlayUrlWithSessionTask implements Runnable
{
    final MoreTVMediaPlayer player;
    
    private final String url;
    private final String extension;
    
    PlayUrlWithSessionTask(MoreTVMediaPlayer player, String url, String extension)
    {
        this.player = player;
        this.url = url;
        this.extension = extension;
        
    }
    
    @Override
    public void run()
    {
        Log.i("video_url 0 :", url);
        // No session is created or announced here; the last playId set by a start task is reused.
        if (ServerConfig.isUseLocalAgent())
        {
            /*本地代理流程*/
            String baseUrl = "&SessionId=" + player.playId + "&url=" + URLEncoder.encode(url);
            // curExt is inserted only for a non-empty extension, e.g. ts gives
            // &SessionId=<id>&curExt=ts&url=<encoded url>.
            if ((extension != null) && (!extension.equals("")))
            {
                baseUrl = "&SessionId=" + player.playId + "&curExt=" + extension + "&url=" + URLEncoder.encode(url);
            }
            String video_url = HttpAgent.getInstance().getUrl() + baseUrl;
            Log.i("video_url 1 :", video_url);
            player.videoView.setVideoPath(video_url);
        }
        else
        {
            player.videoView.setVideoPath(url);
        }
        player.loadTimer.startTimeout(30L);
    }
}
