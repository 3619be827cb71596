package com.quadarix.proxy;

class BufferingCommand extends SessionCommand
{
    final PlaySession playSession_;
    public int midSize_ = 0;
    public int highSize_ = 0;

    BufferingCommand(PlaySession session) {
    	super(session);
    	playSession_ = session;
    }
    
    public void execute() {
        if( playSession_.proccesor_ != null ) 
        	playSession_.proccesor_.updateBuffering(midSize_, highSize_);
    }
    	
    public void setArgs(Object... args) {
        if (args.length >= 2) {            
            midSize_ = (Integer) args[0];
            highSize_ = (Integer) args[1];
        }        
    }
}
