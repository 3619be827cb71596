/*
 * Queued command that carries a buffering state and rate to the session's processor when the
 * command thread runs it.
 */
package com.quadarix.proxy;

class BufferingCommand extends SessionCommand
{
    final PlaySession playSession_;
    public int state_ = 0;
    public int rate_ = 0;

    BufferingCommand(PlaySession session) {
    	super(session);
    	playSession_ = session;
    }
    
    public void execute() {
        if( playSession_.proccesor_ != null ) 
        	playSession_.proccesor_.updateBuffering(state_, rate_);
    }
    	
    /**
     * Expects two Integers; with fewer arguments both fields keep their values, which start at
     * zero.
     */
    public void setArgs(Object... args) {
        if (args.length >= 2) {            
            state_ = (Integer) args[0];
            rate_ = (Integer) args[1];
        }        
    }
}
