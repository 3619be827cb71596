package com.quadarix.proxy;

import android.util.Log;

class BufferingAction extends PlayCommand {
    public int level = 0;
    final PlaySession session4;

    BufferingAction(PlaySession session) {
        super(session);
        session4 = session;
    }

    @Override
    public void execute() {
        if (session4.processer != null) {
            Log.i("PlaySession", "BufferingAction =======> Execute");
            session4.processer.buffer(level);
        }
    }

    @Override
    public void setArgs(Object... args) {
        if (args.length >= 1) {
            level = (Integer) args[0];
        }
    }
}
