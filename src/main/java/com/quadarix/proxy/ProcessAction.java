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

    final PlaySession session2;

    ProcessAction(PlaySession session) {
        super(session);
        session2 = session;
    }

    @Override
    public void execute() {
        Log.i("PlaySession", "Process =======> Execute");
        if (session2.proccesor_ != null) {
            result = session2.proccesor_.process(request, handler);
            synchronized (this) {
                done = true;
                this.notify();
            }
        } else if (request != null) {
            int type = 1;
            String ext = request.getParameter("curExt");
            if (ext.equals("")) {
                String url = request.getParameter("url");
                url = URLDecoder.decode(url);
                type = session2.getSessionType(url);
            } else if (ext.equalsIgnoreCase("m3u8")) {
                type = 0;
            }
            session2.proccesor_ = PlaySession.createProcessor(type);
            if (session2.proccesor_ != null) {
                String sessionId = request.getParameter("SessionId");
                session2.proccesor_.setSessionId(sessionId);
                result = session2.proccesor_.process(request, handler);
            }

            synchronized (this) {
                done = true;
                this.notify();
            }
        }

        Log.i("PlaySession", "Process =======> Execute end");

    }

    @Override
    public void setArgs(Object... args) {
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
