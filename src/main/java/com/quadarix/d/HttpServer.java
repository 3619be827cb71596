/*
 * Wraps the library HTTP server as a process-wide instance that answers each request through
 * RequestDispatcher. start binds a port, stepping downward on failure, and records the port and
 * loopback host that getUrl reports. handleRequest is the library callback; it logs the request,
 * sends the dispatcher's response and closes any body stream. The Handler given to setHandler is
 * passed on so that actions can post messages to it.
 */
package com.quadarix.d;

import android.os.Handler;
import android.util.Log;

import com.quadarix.http.HttpRequest;
import com.quadarix.http.HttpResponse2;
import com.quadarix.http.RequestListener;
import com.quadarix.http.StatusLine;

import java.io.IOException;
import java.io.InputStream;

// 封装 HTTP 服务器, 将请求交由 RequestDispatcher 处理并输出应答
public class HttpServer implements RequestListener {
	
	private static HttpServer instance = null;
	
	/**
	 * Static but written through this.port in start, so the bound port is shared by every
	 * instance; it stays 0 until a start succeeds.
	 */
	public static int port = 0;
	
	/**
	 * start tries the requested port and the 19 ports below it.
	 */
	private static int portRetryLimit = 20;
	
	private com.quadarix.http.HttpServer server = null;
	
	private String host = "";
	
	private boolean running = false;
	
	private Handler handler = null;
	
	public HttpServer() {
		// Registering this object as listener routes incoming requests to handleRequest.
		server = new com.quadarix.http.HttpServer("MoreTV_Server");
		server.addRequestListener(this);
	}
	
	public synchronized static HttpServer getInstance() {
		if (instance == null)
			instance = new HttpServer();
		return instance;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void handleRequest(HttpRequest request){
		Log.i("MoreTV_Server","HTTPRequest ====>");
		Log.i("MoreTV_Server",request.getRequestText());
		
		HttpResponse2 httpResponse = RequestDispatcher.dispatch(request, handler);
		
		if (httpResponse != null)
		{
			Log.i("MoreTV_Server","HttpResponse ====>");
			Log.i("MoreTV_Server",httpResponse.getResponseText());
			request.sendResponse(httpResponse);
			// The body stream, such as a proxy or asset stream, is closed once sendResponse
			// returns.
			InputStream inputStream = httpResponse.getContentInputStream();
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			HttpResponse2 httpResponseTmp = new HttpResponse2();
			httpResponseTmp.setStatusCode(StatusLine.NOT_FOUND);
			httpResponseTmp.setContent("<h1>MoreTV Warnning : 404 File Not Found</h1>");
			request.sendResponse(httpResponseTmp);
		}
		
		Log.i("MoreTV_Server","httpRequestRecieved end ======================= ");
	}
	
	/**
	 * Tries port, port-1 and so on down to port-19; for example start(8080) tries 8080, then 8079,
	 * and stops after 8061. If already running it returns true at once.
	 */
	public boolean start(int port) {
		Log.i("MoreTV_Server","Start At =======>" + port);
		for(int i=0; i>-portRetryLimit; i--)
		{
			Log.i("MoreTV_Server","try open =======>" + port + i);
			
			if(running) {
				Log.i("MoreTV_Server","already Start At =======> Ip[" + this.host + "]: port[" + this.port + "]");
				break;
			}
			
			// Both open and start must succeed; a port that opens but fails to start counts as a
			// failed try.
			running = server.open(port + i);
			if (running) {
				running = server.start();
			}
			if(running){
				
				this.port = server.getPort();
				host = "127.0.0.1";
				
				Log.i("MoreTV_Server","Start At =======> Ip[" + host + "]: port[" + this.port + "]... :Success");
				break;
			} else {
				Log.i("MoreTV_Server","Start At =======> Ip[" + host + "]: port[" + this.port + "]... :Fail then will retry next port");
			}
		}
		
		return running;
	}
	
	public void stop() {
		if (running) {
			Log.i("MoreTV_Server","Stop");
			server.stop();
			running = false;
		}
	}
	
	public boolean isRunning() {
		return running;
	}
	
	/**
	 * Before a successful start this gives an empty host and port 0.
	 */
	public String getUrl() {
		return "http://" + this.host + ":" + this.port + "/";
	}
}
