/*
 * Queued command that passes one HTTP request to the session's processor and hands the response
 * back to the thread blocked in PlaySession.process. On the first request no processor exists yet.
 * The command then takes the stream type from the curExt parameter, or probes the decoded url when
 * curExt is empty, creates the processor, gives it the SessionId and lets it process the request.
 * setDone sets the flag and notifies under this command's monitor, which is the monitor
 * waitCommand waits on.
 */
package com.quadarix.proxy;

import android.os.Handler;
import android.util.Log;

import com.quadarix.http.HttpRequest;
import com.quadarix.http.HttpResponse2;

import java.net.URLDecoder;

class ProcessCommand extends SessionCommand
{
	final PlaySession playSession_;
    public HttpRequest request_ = null;
    public Handler eventHandler_ = null;
    private HttpResponse2 result_ = null;
    private boolean isDone_ = false;

    ProcessCommand(PlaySession session) {
        super(session);
        playSession_ = session;
    }

    public void execute() {
    	Log.i("PlaySession","Process =======> Execute");
    	if( playSession_.proccesor_ != null ) {
            result_ = playSession_.proccesor_.process(request_, eventHandler_);
            setDone();
        }
    	else if ( request_ != null ) {
    		// Defaults to single-file (1): an ext that is neither empty nor m3u8 keeps this
    		// default, while a probe can also give 0 or -1.
    		int type = 1;
    		String ext = request_.getParam("curExt");
    		if (ext.equals(""))
    		{
    			String curUrl = URLDecoder.decode(request_.getParam("url"));
    			type = playSession_.getSessionType(curUrl);
    		}
    		else if (ext.equalsIgnoreCase("m3u8"))
    			type = 0;
		
    		// A type of -1 leaves the processor null, so result_ stays null, but the command is
    		// still marked done.
    		playSession_.proccesor_ = PlaySession.createProcessor(type);
    		if (playSession_.proccesor_ != null) {                
                String sessionId = request_.getParam("SessionId");
                playSession_.proccesor_.setSessionId(sessionId);
                result_ = playSession_.proccesor_.process(request_, eventHandler_);
    		}
    		
    		setDone();
    	}
    	Log.i("PlaySession","Process =======> Execute end");
    }
          
    public void setArgs(Object... args) {
    	if(args.length >= 2) {
    		request_ = (HttpRequest)args[0];
    		eventHandler_ = (Handler)args[1];
    	}
    }
    
    void setDone() {
    	synchronized( this ) {
        	isDone_ = true;
        	notify();
        }
    }

    public boolean isDone() {
    	return isDone_;
    }
    
    public Object getResult() {
    	return result_;
    }
}
