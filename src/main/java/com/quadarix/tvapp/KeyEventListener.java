package com.quadarix.tvapp;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

/**
 * Forwards remote-control keys to the page as synthetic DOM key events; returning true consumes
 * the event.
 */
class KeyEventListener implements View.OnKeyListener {
    final MoreTVWebActivity activity;
    KeyEventListener(MoreTVWebActivity activity) {
        this.activity =activity;
    }

    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean ret = true;
        // While paused every key is consumed and dropped.
        if (MoreTVWebActivity.paused) {
            System.out.println("keyon pause===============================");
            return ret;
        }
        Log.d("MoreTVWebActivity", "onKey : v = " + view + ", keycode = " + keyCode + ", event = " + event);

        // DPAD left, up, right, center and down, plus BACK, ESCAPE and MENU.
        if ((21 == keyCode) ||
                (19 == keyCode) ||
                (22 == keyCode) ||
                (23 == keyCode) ||
                (20 == keyCode) ||
                (4 == keyCode) ||
                (111 == keyCode) ||
                (82 == keyCode)) {
            // ACTION_DOWN. The first down dispatches keydown and sets homeMenuOpen; later downs
            // before the up are deferred 125 ms through pendingTask, and animating drops further
            // downs meanwhile.
            if (0 == event.getAction()) {
                if (activity.animating) {
                    return ret;
                }
                if (activity.homeMenuOpen) {
                    activity.animating = true;
                    activity.pendingTask = new LongKeyRepeatTask(this, keyCode);
                    activity.uiHandler.postDelayed(activity.pendingTask, 125);
                } else {
                    String keydownjs = (new StringBuilder())
                            .append("javascript:(function(){keydownEvt.keyCode = ")
                            .append(keyCode)
                            .append(";document.body.dispatchEvent(keydownEvt);})()")
                            .toString();
                    activity.webView.loadUrl(keydownjs);
                    activity.homeMenuOpen = true;
                }
            } else if (1 == event.getAction()) {
                // ACTION_UP clears both flags and cancels any deferred repeat before dispatching
                // keyup.
                activity.animating = false;
                activity.homeMenuOpen = false;
                activity.uiHandler.removeCallbacks(activity.pendingTask);
                String keyupjs = (new StringBuilder())
                        .append("javascript:(function(){keyupEvt.keyCode = ")
                        .append(keyCode)
                        .append(";document.body.dispatchEvent(keyupEvt);})()")
                        .toString();
                activity.webView.loadUrl(keyupjs);
            } else {
                // Any other action, e.g. ACTION_MULTIPLE, only resets the flags.
                activity.animating = false;
                activity.homeMenuOpen = false;
            }
        } else if ((25 == keyCode) ||
                (24 == keyCode) ||
                (164 == keyCode)) {
            // Volume down, volume up and mute; the level is reported to the page on key up only.
            if (1 == event.getAction()) {
                int currentSound = activity.audioManager.getStreamVolume(3);
                int maxSound = activity.audioManager.getStreamMaxVolume(3);
                Log.i("MoreTVWebActivity",
                        new StringBuilder()
                            .append("KEY_VOLUEM:MaxSound")
                            .append(maxSound)
                            .append(",currentSound")
                            .append(currentSound).toString());
                // Scales the STREAM_MUSIC level for the page: max 15, current 10 gives 5;
                // otherwise round(current / (0.145 * max)), e.g. max 100, current 50 gives 3, full
                // volume about 7.
                if (maxSound <= 15) {
                    Log.i("MoreTVWebActivity", (new StringBuilder()).append("MaxSound=15:").append(currentSound / 2).toString());
                    activity.webView.loadUrl((new StringBuilder()).append("javascript:mobilePlayControl(4,").append(currentSound / 2).append(",true)").toString());
                } else {
                    int sound = (int)((double)currentSound / (0.14500000000000001D * (double)maxSound) + 0.5D);
                    Log.i("MoreTVWebActivity", (new StringBuilder()).append("MaxSound!=15:").append(sound).toString());
                    activity.webView.loadUrl((new StringBuilder()).append("javascript:mobilePlayControl(4,").append(sound).append(",true)").toString());
                }
            }
            // Both down and up of these keys go to the activity's onKeyUp, whose result decides
            // consumption.
            ret = activity.onKeyUp(keyCode, event);
        } else if ((66 == keyCode) &&
                (1 == event.getAction())) {
            // ENTER sends only keyup; its down event reaches the activity's onKeyDown below.
            String enterjs = (new StringBuilder())
                    .append("javascript:(function(){keyupEvt.keyCode = ")
                    .append(keyCode)
                    .append(";document.body.dispatchEvent(keyupEvt);})()")
                    .toString();
            activity.webView.loadUrl(enterjs);
        } else {
            ret = activity.onKeyDown(keyCode, event);
        }
        return ret;
    }
}
