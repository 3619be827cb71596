/*
 * Periodic TimerTask that refreshes the player's traffic rate text and passes it as an integer to
 * loadTimer, also sending event 20 when the text is non-empty; empty text reports rate 0.
 */
package com.quadarix.modules.player;

import java.util.TimerTask;

/**
 * 网速更新
 */
class PlayTimerTask extends TimerTask
{
    final MoreTVMediaPlayer player;
    
    PlayTimerTask(MoreTVMediaPlayer player)
    {
        this.player = player;
    }
    
    @Override
    public void run()
    {
        player.updateTrafficRate();
        if (player.rateText.equals(""))
        {
            player.loadTimer.updateRate(0);
        }
        else
        {
            // Thousands separators are removed before parsing, e.g. "1,234" becomes 1234, and the
            // cleaned text is written back to rateText.
            if (player.rateText.contains(","))
            {
                player.rateText = player.rateText.replace(",", "");
            }
            int rate = Integer.parseInt(player.rateText);
            player.loadTimer.updateRate(rate);
            JsCallBack.onMoreTVMediaPlayerEvent(20, rate, 0, 0);
        }
    }
}
