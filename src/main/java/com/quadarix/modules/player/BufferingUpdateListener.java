/*
 * Receives buffering-progress callbacks for a player, keeping a reference to it, but ignores the
 * reported percentage.
 */
package com.quadarix.modules.player;

import android.media.MediaPlayer;

/**
 * 数据更新
 */
class BufferingUpdateListener implements MediaPlayer.OnBufferingUpdateListener
{
    final MoreTVMediaPlayer player;
    
    BufferingUpdateListener(MoreTVMediaPlayer player)
    {
        this.player = player;
    }
    
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
    }
}
