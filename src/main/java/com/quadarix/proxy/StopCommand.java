/*
 * Queued command that tells the installed processor to stop when the session's command thread runs
 * it; it does nothing if no processor has been created yet.
 */
package com.quadarix.proxy;

import android.util.Log;

class StopCommand extends SessionCommand
{
    final PlaySession playSession_;

    StopCommand(PlaySession session) {
        super(session);
        playSession_ = session;
    }

    public void execute() {
        if (playSession_.proccesor_ != null) {
        	Log.i("PlaySession","StopAction =======> Execute");
            playSession_.proccesor_.stop();
        }    	
    }
}
