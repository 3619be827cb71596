/*
 * Base for commands queued on a PlaySession; its defaults ignore arguments, never report done and
 * return no result.
 */
package com.quadarix.proxy;

abstract class SessionCommand
{
	final PlaySession session;

    SessionCommand(PlaySession session) {
    	this.session = session;
    }
    public abstract void execute();
    
    public void setArgs(Object ... args)  { }
	public boolean isDone() { return false; }
    public Object getResult() { return null; }	                
}
