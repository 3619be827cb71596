/*
 * Wraps one HttpServer as a shared instance, binds it to a local port and answers each request it
 * reports through onRequest. onRequest passes the request and the stored Handler to
 * HttpRequestParser.dispatch and sends back its response, or a 404 page when dispatch returns
 * null. start records the bound port in the static port field, which MdnsAdvertiser reads, so the
 * server should be started before that advertiser.
 */
package com.quadarix.cache;

import android.os.Handler;
import android.util.Log;

import com.quadarix.http.HttpRequest;
import com.quadarix.http.HttpResponse2;
import com.quadarix.http.HttpServer;
import com.quadarix.http.RequestListener;

import java.io.IOException;
import java.io.InputStream;

public class HttpServerManager implements RequestListener {

	private HttpServer server = null;
	private static HttpServerManager instance = null;
	/**
	 * Stays 0 until a start succeeds, and keeps its last value after stop.
	 */
	public static int port = 0;
	private String host = "";
	private boolean running = false;
	private Handler handler = null;

	public HttpServerManager() {
		server = new HttpServer();
		server.setListener(this);
	}

	public static synchronized HttpServerManager getInstance() {
		if (instance == null)
			instance = new HttpServerManager();
		return instance;
	}

	public void setHandler(Handler handler){
		this.handler = handler;
	}
	@Override
	public void onRequest(HttpRequest request) {

		Log.i("MoreTV_Server", "HTTPRequest ====>");
		Log.i("MoreTV_Server", request.getDescription());

		// The handler is whatever setHandler stored last, and is null if setHandler was never
		// called.
		HttpResponse2 response = HttpRequestParser.dispatch(request,
				handler);
		if (response != null) {
			Log.i("MoreTV_Server", "HttpResponse ====>");
			Log.i("MoreTV_Server", response.getDescription());
			request.respond(response);
			// The body stream, if there is one, is closed only after respond has returned.
			InputStream stream = response.getStream();
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		} else {
			HttpResponse2 res = new HttpResponse2();
			res.setStatus(404);
			res.setBody("<h1>MoreTV Warnning : 404 File Not Found</h1>");
			request.respond(res);
		}

		Log.i("MoreTV_Server", "httpRequestRecieved end ======================= ");
	}
	
	public boolean start(int startPort) {
		Log.i("MoreTV_Server", "Start At =======>" + startPort);
		// tries startPort and then the four ports below it
		for (int i = 0; i > -5; i--) {
			Log.i("MoreTV_Server", "try open =======>" + startPort + i);
			// If the server is already running, the loop ends at once and start returns true
			// without binding again.
			if (running) {
				Log.i("MoreTV_Server", "already Start At =======> Ip[" + host
						+ "]: port[" + port + "]");
				break;
			} else {
				// Both bind and listen must succeed; a failed listen leaves running false, so the
				// next port is tried.
				running = server.bind(startPort + i);
				if (running)
					running = server.listen();
				if (running) {
					// The port is read back from the server rather than taken from startPort + i.
					port = server.getListeningPort();
					host = "127.0.0.1";
					Log.i("MoreTV_Server", "Start At =======> Ip[" + host
							+ "]: port[" + port + "]... :Success");
					break;
				} else
					Log.i("MoreTV_Server", "Start At =======> Ip[" + host
							+ "]: port[" + port
							+ "]... :Fail then will retry next port");
			}
		}

		return running;
	}

	/**
	 * Leaves port and host unchanged, so getUrl still returns the last address.
	 */
	public void stop() {
		if (running) {
			Log.i("MoreTV_Server", "Stop");
			server.close();
			running = false;
		}
	}
	
	public boolean isRunning(){
		return this.running;
	}
	
	public String getUrl(){
		return "http://" + host + ":" + port + "/";
	}

}
