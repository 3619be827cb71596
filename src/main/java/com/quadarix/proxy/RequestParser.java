/*
 * Routes agent HTTP requests and Handler messages to per-session PlaySession objects kept in a
 * static map keyed by session id. Start, stop and buffering each hold the map's lock for the whole
 * operation. They answer with a small OK HTML page only when they acted, and with null otherwise.
 * A play request keeps just one session alive: under the lock it stops and removes every session
 * with another id, then reuses or creates the session for its own id. Only after releasing the
 * lock does it block in PlaySession.process for the response. dispatch offers the same start, stop
 * and buffering actions for Message events and discards their responses.
 */
package com.quadarix.proxy;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quadarix.http.HttpRequest;
import com.quadarix.http.HttpResponse2;
import com.quadarix.proxy.util.IdGenerator;
import com.quadarix.stream.http.HttpUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class RequestParser
{
	/**
	 * Maps session id to PlaySession; every access in this class goes through
	 * synchronized(sessions).
	 */
	static Map sessions = new HashMap();
	
	/**
	 * Handles only requests whose Action parameter is agent, ignoring case; any other request, or
	 * a null request, gives null.
	 */
	public static HttpResponse2 handleRequest(HttpRequest req,Handler eventHandler) {
		if( req != null ) {
			String action = req.getParam("Action");
			if( action.equalsIgnoreCase("agent") ) 
				return getExternData(req,eventHandler);
		}
		return null;
	}

	/**
	 * Forwards state and rate to the session's queue without waiting for them to be applied; an
	 * unknown id gives null.
	 */
	private static HttpResponse2 bufferingAction(String sessionID,int state,int rate,Handler eventHandler) {
		HttpResponse2 ret = null;		
        synchronized (sessions) {
            if (sessions.containsKey(sessionID)) {
                PlaySession session = (PlaySession) sessions.get(sessionID);
                if (session != null) {
                    session.updateBuffering(state, rate);
                    ret = HttpUtil.createHtmlResponse(HttpURLConnection.HTTP_OK,"<h1>Tip : Your Request is OK!</h1>");
                }
            }
        }
		return ret;
	}
	private static HttpResponse2 stopAction(String sessionID,Handler eventHandler) {
		Log.i("RequestParser","=======> StopAction");
		HttpResponse2 ret = null;		
        synchronized (sessions) {
            if (sessions.containsKey(sessionID)) {
                // The session is removed before it is stopped, so a later request with the same id
                // starts a fresh session.
                PlaySession session = (PlaySession) sessions.remove(sessionID);
                if( session != null ) {
                	session.stop();
                	ret = HttpUtil.createHtmlResponse(HttpURLConnection.HTTP_OK,"<h1>Tip : Your Request is OK!</h1>");
                }
            }
        }
		Log.i("RequestParser","<======= StopAction end");
		
		return ret;
	}
	/**
	 * Creates a session only for an unknown id; a repeated start returns null and keeps the
	 * existing session. ext is handed to setSessionId, which stores only the id.
	 */
	private static HttpResponse2 startAction(String sessionID,Handler eventHandler,String ext) {
		Log.i("RequestParser","=======> StartAction");
		HttpResponse2 ret = null;
		
		synchronized( sessions ) {
			if( !sessions.containsKey(sessionID) ) {  
	            // The PlaySession constructor starts its queue thread and waits for it while the
	            // map lock is held.
	            PlaySession session = new PlaySession();
	            session.setSessionId(sessionID,ext);
	            sessions.put(sessionID,session);
	            ret = HttpUtil.createHtmlResponse(HttpURLConnection.HTTP_OK,"<h1>Tip : Your Request is OK!</h1>");
			}
		}
		Log.i("RequestParser","<======= StartAction end ");
		
		return ret;
	}

	private static HttpResponse2 playAction(String sessionID,HttpRequest req,Handler eventHandler) {	
		Log.i("RequestParser","=======> PlayAction");
		PlaySession session = null;		
		HttpResponse2 ret = null;
		// An empty id gives null without touching the map.
		if( !sessionID.equals("") ) {
		    synchronized (sessions) {
		    	// stop and remove all other sessions.
		    	if( sessions.size() > 0 )   {  
		    		Iterator<Entry<String, PlaySession>> i = sessions.entrySet().iterator();
	                while (i.hasNext()) {  
	                	Entry<String, PlaySession> e = i.next();
	                	String sid = e.getKey();
	                	if( !sid.equals(sessionID) ) { // found an old session.
	                		PlaySession s = e.getValue();
	                		if(s!= null)
	                			s.stop();
        					i.remove();// .remove() can remove the content from the map. 
        					//NOTE: don't use map.remove(key),which will cause exception because of modifying the map's content when iterate!!!
	        			}
	                }  
		    	}
		    	
	            if (sessions.containsKey(sessionID)) { // the same session.
	                session = (PlaySession) sessions.get(sessionID);
	            }
	            else {		// this is a new session. 
	                session = new PlaySession();
	                session.setSessionId(sessionID,"");
	                sessions.put(sessionID, session);	                
	            }
		    }
            
            // process is called outside the map lock, so a long request on this session does not
            // hold up other map operations.
            if(session != null) {
	            ret = session.process(req,eventHandler);	                
            }
		}
		Log.i("RequestParser","<======= PlayAction end ");
		
		return ret;
	}

    /**
     * msg.obj must be the session id String. For what 1, arg1 and arg2 carry the buffering state
     * and rate. For a start, arg1 == 1 selects m3u8 and any other value selects singleFile. Other
     * what values are ignored.
     */
    public static void dispatch(Message msg,Handler eventHandler) {
    	if (msg != null) {
            String sessionId = (String)msg.obj;
            if (msg.what == 1) { // buffering
            	bufferingAction(sessionId, msg.arg1, msg.arg2, eventHandler);
            }
            else if (msg.what == 3) { // stop
                stopAction(sessionId, eventHandler);
            }
            else if (msg.what == 0) { // start
            	String ext = "singleFile";
                if (msg.arg1 == 1)
                	ext = "m3u8";
            	Log.i("RequestParser","ext======================= "+ext);
                startAction(sessionId, eventHandler,ext);
            }
        }
    }
    
	/**
	 * Dispatches on PlayAction, ignoring case: start, stop and buffering go to their actions, and
	 * any other value, including an empty one, is handled as a play request. An empty SessionId
	 * gives null.
	 */
	static HttpResponse2 getExternData(HttpRequest req,Handler eventHandler) {
		Log.i("RequestParser","=======> getExternData");
		HttpResponse2 ret = null;
		
		String sessionID = req.getParam("SessionId");
		String playAction = req.getParam("PlayAction");			
		if( !sessionID.equals("") ) {
			if(playAction.equalsIgnoreCase("start")) 
				ret = startAction(sessionID,eventHandler,req.getParam("ext"));
			else if(playAction.equalsIgnoreCase("stop")) 
				ret = stopAction(sessionID,eventHandler);
			else if(playAction.equalsIgnoreCase("buffering")) {
				// For buffering, the parsed rate parameter is passed as the state, and the rate
				// argument is 0.
				int state = IdGenerator.parseRate(req.getParam("rate"));
				int rate = 0;				
				ret = bufferingAction(sessionID,state,rate,eventHandler);
			}
			else 
				ret = playAction(sessionID, req,eventHandler);
		}
		Log.i("RequestParser","<======= getExternData end");
		
		return ret;
	}
}
