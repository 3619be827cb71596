/*
 * Turns remote-control keys into DOM key events in the page by loading javascript: URLs into the
 * activity's WebView. Navigation keys share keyHeld, keyRepeating and pendingTask with the
 * activity, LongKeyRepeatTask and uiHandler to throttle held keys. Volume keys report a scaled
 * level to mobilePlayControl and are then passed to the activity's onKeyUp. Enter sends only keyup
 * on release, and every other key goes to the activity's onKeyDown.
 */
package com.quadarix.tvapp;

import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

class KeyEventListener implements View.OnKeyListener {
    final MoreTVWebActivity activity;
    KeyEventListener(MoreTVWebActivity activity) {
        this.activity =activity;
    }

    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean ret = true;
        // While the activity is paused, every key is consumed and nothing reaches the page.
        if (MoreTVWebActivity.paused) {
            System.out.println("keyon pause===============================");
            return ret;
        }
        Log.d("MoreTVWebActivity", "onKey : v = " + view + ", keycode = " + keyCode + ", event = " + event);

        if ((KeyEvent.KEYCODE_DPAD_LEFT == keyCode) ||
                (KeyEvent.KEYCODE_DPAD_UP == keyCode) ||
                (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) ||
                (KeyEvent.KEYCODE_DPAD_CENTER == keyCode) ||
                (KeyEvent.KEYCODE_DPAD_DOWN == keyCode) ||
                (KeyEvent.KEYCODE_BACK == keyCode) ||
                (KeyEvent.KEYCODE_ESCAPE == keyCode) ||
                (KeyEvent.KEYCODE_MENU == keyCode)) {
            // ACTION_DOWN. The first down dispatches keydown and sets keyHeld; later downs
            // before the up are deferred 125 ms through pendingTask, and keyRepeating drops further
            // downs meanwhile.
            if (KeyEvent.ACTION_DOWN == event.getAction()) {
                if (activity.keyRepeating) {
                    return ret;
                }
                if (activity.keyHeld) {
                    activity.keyRepeating = true;
                    activity.pendingTask = new LongKeyRepeatTask(this, keyCode);
                    activity.uiHandler.postDelayed(activity.pendingTask, 125);
                } else {
                    String keydownjs = "javascript:(function(){keydownEvt.keyCode = " + keyCode
                            + ";document.body.dispatchEvent(keydownEvt);})()";
                    activity.webView.loadUrl(keydownjs);
                    activity.keyHeld = true;
                }
            } else if (KeyEvent.ACTION_UP == event.getAction()) {
                // Release clears both flags and removes the deferred repeat, so it cannot fire
                // after the key is up.
                activity.keyRepeating = false;
                activity.keyHeld = false;
                activity.uiHandler.removeCallbacks(activity.pendingTask);
                String keyupjs = "javascript:(function(){keyupEvt.keyCode = " + keyCode
                        + ";document.body.dispatchEvent(keyupEvt);})()";
                activity.webView.loadUrl(keyupjs);
            } else {
                // Other actions, such as ACTION_MULTIPLE, only reset the flags; no event is sent
                // and pendingTask stays queued.
                activity.keyRepeating = false;
                activity.keyHeld = false;
            }
        } else if ((KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) ||
                (KeyEvent.KEYCODE_VOLUME_UP == keyCode) ||
                (KeyEvent.KEYCODE_VOLUME_MUTE == keyCode)) {
            // The level is reported on release only, but both down and up events go on to onKeyUp.
            if (KeyEvent.ACTION_UP == event.getAction()) {
                int currentSound = activity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxSound = activity.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                Log.i("MoreTVWebActivity",
                        "KEY_VOLUEM:MaxSound" + maxSound + ",currentSound" + currentSound);
                // Both branches map full volume to about 7. For max 15 and current 10 the level is
                // 10/2 = 5. For max 100 and current 50 it is 50/14.5 + 0.5 = 3.95, which truncates
                // to 3.
                if (maxSound <= 15) {
                    Log.i("MoreTVWebActivity", "MaxSound=15:" + currentSound / 2);
                    activity.webView.loadUrl("javascript:mobilePlayControl(4," + currentSound / 2 + ",true)");
                } else {
                    int sound = (int)((double)currentSound / (0.14500000000000001D * (double)maxSound) + 0.5D);
                    Log.i("MoreTVWebActivity", "MaxSound!=15:" + sound);
                    activity.webView.loadUrl("javascript:mobilePlayControl(4," + sound + ",true)");
                }
            }
            ret = activity.onKeyUp(keyCode, event);
        } else if ((KeyEvent.KEYCODE_ENTER == keyCode) &&
                (KeyEvent.ACTION_UP == event.getAction())) {
            String enterjs = "javascript:(function(){keyupEvt.keyCode = " + keyCode
                    + ";document.body.dispatchEvent(keyupEvt);})()";
            activity.webView.loadUrl(enterjs);
        } else {
            ret = activity.onKeyDown(keyCode, event);
        }
        return ret;
    }
}
