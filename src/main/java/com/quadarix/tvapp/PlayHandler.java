/*
 * Processes player and agent messages on the looper of the thread that creates it. Only what 1028
 * does reaches the page: arg1 is forwarded as the buffered play time. Codes 1027, 1029 and 1030
 * are only logged. Codes 110 and 120 show long toasts for skipping the opening and the ending.
 */
package com.quadarix.tvapp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.quadarix.modules.player.JsCallBack;

public class PlayHandler extends Handler {
    final MoreTVWebActivity activity;
    public PlayHandler(MoreTVWebActivity activity) {
        super();
        this.activity = activity;
    }

    public void handleMessage(Message msg) {
        Log.i("PlayHandler", "handleMessage  ----- ");
        if(1027 == msg.what){
            Log.i("PlayHandler", "handleMessage 1027 ----- setVisibility(true)");
        }else if(1028 == msg.what){
            Log.i("PlayHandler", "handleMessage 1028 ----- "+msg.arg1+"/"+msg.arg2);
            JsCallBack.onbufferPlayTime(msg.arg1);
        }else if(1029 == msg.what){
            Log.i("PlayHandler", "handleMessage 1029 ----- setVisibility(false)");
        }else if(1030 == msg.what){
            if(null != msg.obj){
                Log.i("PlayHandler", "handleMessage 1030 ----- "+msg.obj.toString());
            }else{
                Log.i("PlayHandler", "handleMessage 1030 ----- msg.obj null! ");
            }
        }
        // These checks sit outside the chain above, so every message is also tested against 110
        // and 120.
        if(110 == msg.what){
            Toast.makeText(MoreTVWebActivity.context, "正在为您跳过片头", Toast.LENGTH_LONG).show();
        }
        if(120 == msg.what){
            Toast.makeText(MoreTVWebActivity.context, "正在为您跳过片尾", Toast.LENGTH_LONG).show();
        }
    }

}
