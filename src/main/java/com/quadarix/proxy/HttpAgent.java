/*
 * Runs a singleton local HTTP server that receives the player's proxied requests and sends control
 * messages towards the app's Handler. Each incoming request is logged and handed, together with
 * the Handler, to RequestParser. Its response is sent, sent as a 404 page, or not sent at all. The
 * send methods build android Message objects that dispatch forwards through RequestParser, but
 * only after start has succeeded. Until start succeeds, getUrl has no usable host or port, so
 * M3u8Processer.setSessionId must run after it. Observer updates carrying a stopped AgentTask turn
 * into a reset for that session.
 */
package com.quadarix.proxy;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quadarix.http.HttpRequest;
import com.quadarix.http.HttpResponse2;
import com.quadarix.http.HttpServer;
import com.quadarix.http.RequestListener;
import com.quadarix.stream.http.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;

public class HttpAgent implements RequestListener, Observer {
    private static HttpAgent instance = null;
    /**
     * Number of consecutive ports start tries before it gives up.
     */
    private static int maxPortTries = 20;
    private HttpServer server = null;
    private String host = "";
    private int port = 0;
    private boolean started = false;
    /**
     * Null until setHandler is called; it is passed on every request and every dispatched message.
     */
    private Handler handler = null;

    private HttpAgent() {
        server = new HttpServer("HttpAgent");
        server.setListener(this);
    }

    /**
     * Created lazily; synchronized, so threads racing on the first call still share one instance.
     */
    public static synchronized HttpAgent getInstance() {
        if (instance == null)
            instance = new HttpAgent();
        return instance;
    }

    /**
     * Messages sent before start succeeds are not queued. They are only logged and then dropped.
     */
    private void dispatch(Message msg) {
        if (started)
            RequestParser.dispatch(msg, handler);
        else
            Log.i("HttpAgent", " Err Server Not Start! =======>");
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void handleRequest(HttpRequest req) {
        Log.i("HttpAgent", "Local HTTPRequest =======>" + Thread.currentThread().getId());
        Log.i("HttpAgent", req.describe());
        // A null result means RequestParser produced nothing for this request; the else branch
        // below answers it with a 404 page.
        HttpResponse2 res = RequestParser.handleRequest(req, handler);
        if (null != res) {
            Log.i("HttpAgent", "Local HttpResponse =======>");
            Log.i("HttpAgent", res.describe());
            // A response whose status equals HttpUtil.defaultStatus is never sent, so the request
            // is left unanswered.
            if (res.getStatus() != HttpUtil.defaultStatus) {
                req.respond(res);
                // The body stream is closed once respond has returned. For the proxy's own
                // streams, closing detaches them from their segment list, so later reads return
                // -1.
                InputStream stream = res.getStream();
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.i("HttpAgent", "this Request is not need response! =======>");
            }
        } else
            req.respond(HttpUtil.createHtmlResponse(404,
                    "<h1>Warnning : 404 File Not Found</h1>"));
        Log.i("HttpAgent", "httpRequestRecieved end  =======>  " + Thread.currentThread().getId());
    }

    // the player notifies an AgentTask with segmentIndex 1 when it stops: end that session
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof AgentTask && ((AgentTask) data).segmentIndex == 1)
            sendReset(String.valueOf(((AgentTask) data).sessionId));
    }

    /**
     * Control messages carry the session id as obj and are told apart by what and arg1: notice is
     * what 0 and reset is what 3.
     */
    public void sendNotice(String sessionId) {
        Message msg = new Message();
        msg.what = 0;
        msg.obj = sessionId;
        getInstance().dispatch(msg);
    }

    public void sendReset(String sessionId) {
        Message msg = new Message();
        msg.what = 3;
        msg.obj = sessionId;
        getInstance().dispatch(msg);
    }

    /**
     * Play and command messages share what 1. Play sets arg1 to 1 with the rate in arg2, while
     * sendCommand below sets arg1 to 2 and arg2 to 0.
     */
    public void sendPlayMessage(String sessionId, int rate) {
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = 1;
        msg.arg2 = rate;
        msg.obj = sessionId;
        getInstance().dispatch(msg);
    }

    public void sendCommand(String sessionId) {
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = 2;
        msg.arg2 = 0;
        msg.obj = sessionId;
        getInstance().dispatch(msg);
    }

    /**
     * Tries ports portTry, portTry+1 and so on, stopping at the first one where both server.start
     * and startThreads succeed. For example, portTry 8080 with 20 tries covers 8080 through 8099.
     * If the server is already started, the loop breaks at once and true is returned.
     */
    public boolean start(int portTry) {
        Log.i("HttpAgent", "Start At =======>" + portTry);
        for (int i = 0; i < maxPortTries; ++i) {
            Log.i("HttpAgent", "try open =======>" + portTry + i);
            if (started) {
                Log.i("HttpAgent", "already Start At =======> Ip[" + host + "]: port[" + port + "]");
                break;
            }
            started = server.start(portTry + i);
            if (started) {
                started = server.startThreads();
            }
            if (started) {
                // The port is read back from the server, and host is set only on success. Before
                // that, both keep their empty and zero defaults.
                port = server.getPort();
                host = "127.0.0.1";
                Log.i("HttpAgent", "Start At =======> Ip[" + host + "]: port[" + port + "]... :Success");
                break;
            } else
                Log.i("HttpAgent", "Start At =======> Ip[" + host + "]: port[" + port + "]... :Fail then will retry next port");
        }
        return started;
    }

    public boolean isStarted() {
        return started;
    }

    public String getUrl() {
        return "http://" + host + ":" + port + "/?Action=agent";
    }
}
