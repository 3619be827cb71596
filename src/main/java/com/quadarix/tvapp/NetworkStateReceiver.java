/*
 * Broadcast receiver that checks connectivity through DeviceUtils on each broadcast and reports it
 * through JsCallBack.onMoreTVMediaPlayerEvent as event 16. The second argument is 0 when offline
 * and 1 when online.
 */
package com.quadarix.tvapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadarix.modules.DebugLog;
import com.quadarix.modules.player.JsCallBack;
import com.quadarix.util.DeviceUtils;

public class NetworkStateReceiver extends BroadcastReceiver {
    public NetworkStateReceiver(){
    }

    @Override
                 public void onReceive(Context context, Intent intent) {
    DebugLog.log("onrecive", "enter onrecive");

    if (!DeviceUtils.isOnLineNet())
    {
        DebugLog.log("netchange", "net not on");
        JsCallBack.onMoreTVMediaPlayerEvent(16, 0, 0, 0);
    }

    if (DeviceUtils.isOnLineNet())
    {
        DebugLog.log("netchange", "net on"); 
        JsCallBack.onMoreTVMediaPlayerEvent(16, 1, 0, 0);
    } 
}

}
