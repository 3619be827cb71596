/*
 * Command that passes a buffering level to the session's processer field; execute does nothing
 * while that field is null.
 */
package com.quadarix.proxy;

import android.util.Log;

class BufferingAction extends PlayCommand {
    public int level = 0;
    final PlaySession playSession;

    BufferingAction(PlaySession session) {
        super(session);
        playSession = session;
    }

    @Override
    public void execute() {
        if (playSession.processer != null) {
            Log.i("PlaySession", "BufferingAction =======> Execute");
            playSession.processer.buffer(level);
        }
    }

    @Override
    public void setArgs(Object... args) {
        // Only the first argument is read and must be an Integer; an empty call keeps the level at
        // 0.
        if (args.length >= 1) {
            level = (Integer) args[0];
        }
    }
}
