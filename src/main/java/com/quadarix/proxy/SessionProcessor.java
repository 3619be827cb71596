/*
 * Per-session stream handler that the command thread drives with requests, stop calls and
 * buffering updates.
 */
package com.quadarix.proxy;

import android.os.Handler;

import com.quadarix.http.HttpRequest;
import com.quadarix.http.HttpResponse2;

public interface SessionProcessor 
{	
	HttpResponse2 process(HttpRequest req,Handler eventHandler);
	void stop();
	void updateBuffering(int state,int rate);
	void setSessionId(String sessionID);
}
