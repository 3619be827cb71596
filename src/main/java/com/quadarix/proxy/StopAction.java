package com.quadarix.proxy;

import android.util.Log;

class StopAction extends PlayCommand {

    final PlaySession session3;

    StopAction(PlaySession session) {
        super(session);
        session3 = session;
    }

    @Override
    public void execute() {
        if (session3.proccesor_ != null) {
            Log.i("PlaySession", "StopAction =======> Execute");
            session3.proccesor_.stop();
        }
    }

}
