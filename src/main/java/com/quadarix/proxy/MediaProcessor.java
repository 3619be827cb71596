/*
 * Contract for a per-session media handler: init with a session id, answer proxied requests, set
 * buffering, stop.
 */
package com.quadarix.proxy;

import android.os.Handler;

import com.quadarix.http.HttpRequest;
import com.quadarix.http.HttpResponse2;

public interface MediaProcessor {

    public HttpResponse2 process(HttpRequest httpRequest, Handler handler);

    public void stop();

    public void buffer(int ms);

    public void init(String sessionId);

}
