/*
 * Command that stops the session's processor once one has been created; when there is none,
 * execute does nothing.
 */
package com.quadarix.proxy;

import android.util.Log;

class StopAction extends PlayCommand {

    final PlaySession playSession;

    StopAction(PlaySession session) {
        super(session);
        playSession = session;
    }

    @Override
    public void execute() {
        if (playSession.proccesor_ != null) {
            Log.i("PlaySession", "StopAction =======> Execute");
            playSession.proccesor_.stop();
        }
    }

}
