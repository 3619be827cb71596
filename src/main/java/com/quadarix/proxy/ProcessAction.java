/*
 * Command that routes one proxied HTTP request to the session's processor, creating that processor
 * on first use. The response is stored in result, then done is set and notify is called while
 * holding this object's lock, so a thread waiting on it can check isDone and read getResult.
 */
package com.quadarix.proxy;

import android.os.Handler;
import android.util.Log;

import com.quadarix.http.HttpRequest;
import com.quadarix.http.HttpResponse2;

import java.net.URLDecoder;

class ProcessAction extends PlayCommand {
    public HttpRequest request = null;
    public Handler handler = null;
    private HttpResponse2 result = null;

    private boolean done = false;

    final PlaySession playSession;

    ProcessAction(PlaySession session) {
        super(session);
        playSession = session;
    }

    @Override
    public void execute() {
        Log.i("PlaySession", "Process =======> Execute");
        if (playSession.proccesor_ != null) {
            result = playSession.proccesor_.process(request, handler);
            synchronized (this) {
                done = true;
                this.notify();
            }
        } else if (request != null) {
            // With no processor yet the type defaults to 1; an empty curExt lets the session
            // classify the decoded url, and an m3u8 extension forces type 0.
            int type = 1;
            String ext = request.getParameter("curExt");
            if (ext.equals("")) {
                String url = request.getParameter("url");
                url = URLDecoder.decode(url);
                type = playSession.getSessionType(url);
            } else if (ext.equalsIgnoreCase("m3u8")) {
                type = 0;
            }
            // The new processor is stored on the session so that later requests reuse it.
            playSession.proccesor_ = PlaySession.createProcessor(type);
            if (playSession.proccesor_ != null) {
                String sessionId = request.getParameter("SessionId");
                playSession.proccesor_.setSessionId(sessionId);
                result = playSession.proccesor_.process(request, handler);
            }

            // done is set even when no processor could be created, in which case the result stays
            // null.
            synchronized (this) {
                done = true;
                this.notify();
            }
        }

        Log.i("PlaySession", "Process =======> Execute end");

    }

    @Override
    public void setArgs(Object... args) {
        // Expects the HttpRequest, then the Handler; with fewer than two arguments both keep their
        // values.
        if (args.length >= 2) {
            request = (HttpRequest) args[0];
            handler = (Handler) args[1];
        }
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public Object getResult() {
        return result;
    }

}
