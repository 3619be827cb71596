/*
 * Runnable that sets the stored path on the player's video view when run, without agent routing,
 * seeking or a load timeout.
 */
package com.quadarix.modules.player;

/**
 * 设置播放地址
 */
class SetVideoPathTask implements Runnable
{
    private final String videoPath;
    
    final MoreTVMediaPlayer player;
    
    SetVideoPathTask(MoreTVMediaPlayer player, String videoPath)
    {
        this.player = player;
        this.videoPath = videoPath;
    }
    
    @Override
    public void run()
    {
        player.videoView.setVideoPath(this.videoPath);
    }
}
