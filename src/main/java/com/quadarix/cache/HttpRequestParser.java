/*
 * Routes requests from the embedded HTTP server to handlers and builds each HttpResponse2. A
 * request with no query parameters is served as a file from the app's assets. Otherwise the Action
 * parameter, matched case-insensitively, picks a handler, but only while TvAppStatus reports 0;
 * any other status answers every parameterized request with 200 and a status -1 body. Handlers
 * post work to the given Handler, call WebViewBridge or other static services, or, for proxy,
 * stream a remote resource through ProxyInputStream. A null result from any path becomes a 404
 * page. Heartbeat and GetToken share the static workerThread: the first of them starts an
 * IdleWatcher, and later ones wake it with notify.
 */
package com.quadarix.cache;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

import com.quadarix.http.HttpRequest;
import com.quadarix.http.HttpResponse2;
import com.quadarix.mobile.MobileStatus;
import com.quadarix.mobile.WebViewBridge;
import com.quadarix.modules.ConfigStore;
import com.quadarix.modules.ota.DeviceIdentity;
import com.quadarix.modules.player.MoreTVMediaPlayer;
import com.quadarix.tvapp.TvAppStatus;
import com.quadarix.urlAgent.PlayUrlResolver;
import com.quadarix.util.ContextUtil;
import com.quadarix.util.JsonEncoder;
import com.quadarix.util.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestParser {
	private static HashMap requestCache = new HashMap();
	public static ArrayList pendingRequests = new ArrayList();
	/**
	 * Created by the first heartbeat or GetToken request and reused afterwards; later calls notify
	 * it while holding its monitor, which wakes it if it is waiting on itself.
	 */
	private static IdleWatcher workerThread;

	public static HttpResponse2 dispatch(HttpRequest request, Handler eventHandler){
		HttpResponse2 response = null;
		// No query parameters means a static asset request, so the path alone selects the file,
		// e.g. /app.js opens the asset app.js.
		if(request.getParams().size() == 0){
			String url = request.getPath();
			if(url != null) response = getLocalResource(url);
		}
		else{			
			// A missing or unrecognised Action matches no branch, so response stays null and the
			// request ends as 404.
			String action = request.getParam("Action");
			if(TvAppStatus.getStatus() == 0){
				System.out.println("receive request:" + action);
				if(action != null && action.equalsIgnoreCase("heartbeat")){ //心跳
					response = handleHeartbeat(request, eventHandler);
				}else if(action != null && action.equalsIgnoreCase("ping")){ //Ping类消息
					response = handlePing(request, eventHandler);
				}else if (action != null && action.equalsIgnoreCase("pushplay")) {// 推送播放
					response = handlePushPlay(request, eventHandler);
				}else if (action != null && action.equalsIgnoreCase("playControl")) {// 播放控制
					response = handlePlayControl(request, eventHandler);
				}else if(action != null && action.equalsIgnoreCase("proxy")){ //代理服务
					response = handleProxy(request);
				}else if(action != null && action.equalsIgnoreCase("play")){ //处理播放请求
					response = handlePlay(request, eventHandler);
				}else if(action != null && action.equalsIgnoreCase("keydown")){ //处理按键消息
					response = handleKey(request, eventHandler);
				}else if(action != null && action.equalsIgnoreCase("toPlay")){
					response = handleToPlay(request, eventHandler);
				}else if(action != null && action.equalsIgnoreCase("GetPairCode")){
					response = handlePairCode(request, eventHandler);
				}else if(action != null && action.equalsIgnoreCase("GetToken")){
					response = handleGetToken(request, eventHandler);
				}else if(action != null && action.equalsIgnoreCase("toconnection")){//自动连接协议
					response = handleToConnection(request, eventHandler);
				}else if(action != null && action.equalsIgnoreCase("setup")){
					response = handleSetup(request, eventHandler);
				}else if(action != null && action.equalsIgnoreCase("urlParser")){
					response = handleUrlParser(request, eventHandler);
				}
			}
			else{	//TvApp状态非0时返回status -1
				response = new HttpResponse2();
				response.setStatusCode(200);
				response.setBody("{\"status\":-1}");
			}
		}		
		// Handlers return null for missing required parameters or failed lookups, and this single
		// fallback turns all of those into 404.
		if(response == null){
			response = new HttpResponse2();
			response.setStatusCode(404);
			response.setBody("<h1>MoreTV Warnning : 404 File Not Found</h1>");
		}
		return response;
	}
	
/**
 * WebServer处理播放请求
 */
	static HttpResponse2 handlePlay(HttpRequest request, Handler eventHandler){
		//判断url还是sid
		String url = request.getParam("url");
		HttpResponse2 response = null;
		// A non-empty url wins over sid; if neither is usable the method returns null and dispatch
		// sends 404.
		if(url != null && url != ""){ //url播放流程
			Log.i("MoreTV_HttpRequestParser","DealPlayRequest: url[" + url + "]");
			// Message what 2 carries the url as obj. Without a Handler the request is still
			// acknowledged with 200.
			if(eventHandler != null)eventHandler.sendMessage(eventHandler.obtainMessage(2, url));
			response = new HttpResponse2();
			response.setStatusCode(200);
			response.setBody("<h1>MoreTV Tip : Your Request is OK!</h1>");
		}else{ //sid播放流程
			String sid = request.getParam("sid");
			if(sid != null && sid != ""){
				Log.i("MoreTV_HttpRequestParser","DealPlayRequest: sid[" + sid + "]");
				// Message what 1 carries the sid as obj, so the receiver can tell it from the url
				// case.
				if(eventHandler != null)eventHandler.sendMessage(eventHandler.obtainMessage(1, sid));
				response = new HttpResponse2();
				response.setStatusCode(200);
				response.setBody("<h1>MoreTV Tip : Your Request is OK!</h1>");
			}
		}		
		return response;
	}

	/**
	 * WebServer控制遥控器
	 */
	static HttpResponse2 handleKey(HttpRequest request, Handler eventHandler){
		String key = request.getParam("key");
		HttpResponse2 response = null;
		// Message what 3 carries the key string; a missing key returns null and becomes 404.
		if(key != null && key != ""){
			Log.i("MoreTV_HttpRequestParser","DealKeyRequest: key[" + key + "]");
			if(eventHandler != null)eventHandler.sendMessage(eventHandler.obtainMessage(3, key));
			response = new HttpResponse2();
			response.setStatusCode(200);
			response.setBody("<h1>MoreTV Tip : Your Request is OK!</h1>");
		}
		return response;
	}

	/**
	 * Opens a file from the app's assets for streaming and returns null on a null name, no
	 * Context, or any open failure; the failure is printed, not thrown.
	 */
	static InputStream openLocalStream(String resName){
		Context context = ContextUtil.getContext();

		InputStream is = null;
		if (resName != null && context != null) {
			try {
				// Asset paths are relative, so one leading slash from the request path is dropped,
				// e.g. /css/a.css opens css/a.css.
				if (resName.startsWith("/")) {
					resName = resName.substring(1);
				}
				is = context.getResources().getAssets().open(resName, AssetManager.ACCESS_STREAMING);
			} catch (Exception e) { 				
				e.printStackTrace();
			}
		}
		if (is == null) {
			Log.i("MoreTV_HttpRequestParser","getLocalResourcesStream -------- NULL");
		}
		return is;
	}

	/**
	 * Opens the remote resource with ProxyInputStream and returns a response whose body is that
	 * stream, copying its content type and, for non-chunked content, its length and some headers.
	 * An IllegalArgumentException yields null and so a 404.
	 */
	static HttpResponse2 handleProxy(HttpRequest request){
		String strUrl = request.getParam("url");
		// The target arrives URL-encoded inside the url parameter and is decoded with the platform
		// default charset.
		strUrl = URLDecoder.decode(strUrl);
		Log.i("MoreTV_HttpRequestParser","getNetData: url[" + strUrl + "]");
		
		// The client's range start is sent upstream as an open-ended Range header, so playback can
		// resume mid-file.
		long start_range = request.getRangeStart();
		HttpResponse2 response = new HttpResponse2();
		try {
			ProxyInputStream mis = new ProxyInputStream();
			String vflag = request.getParam("vflag");
			// vflag=m3u8 forces playlist handling instead of sniffing the first bytes of the body.
			if(vflag != null && vflag.equalsIgnoreCase("m3u8"))
				mis.setPlaylistMode(0);
	    	if(mis.open(strUrl, start_range, null)){
	    		response.reset();	    		
	    		response.setServer("Linux/2.6.34-g4150423-dirty MoreTV-HTTP/1.0");
	    		response.setContentType(mis.getContentType());
	    		response.setStream(mis);
	    		
	    		// Chunked upstream content has no known length, so it is relayed chunked with 200
	    		// and no Content-Length.
	    		if(mis.isChunked()){
	    			response.setTransferEncoding("chunked");
	    			response.setStatusCode(200);
	    		}
	    		else{
		    		// Any range bound in the request makes the answer 206 Partial Content; only a
		    		// request with no range gets 200.
		    		if(request.getRangeStart() == 0 && request.getRangeEnd() == 0) response.setStatusCode(200);
		    		else response.setStatusCode(206);
		    		
		    		String connection = mis.getHeader("Connection");
		    		if(connection != null && connection != "") response.setConnection(connection);
		    		
		    		String acceptRanges = mis.getHeader("Accept-Ranges");
		    		if(acceptRanges != null && acceptRanges !="") response.addHeader("Accept-Ranges", acceptRanges);
		    		
		    		// Upstream reports only the bytes after start_range, so the start is added
		    		// back, e.g. start 1000 with 9000 remaining upstream gives 10000.
		    		response.setContentLength(mis.getContentLength() + request.getRangeStart());
	    		}
	    	}
	    	else{
	    		// On failure the proxy's code becomes the HTTP status. It can be an upstream error
	    		// code or one of the negative codes open sets locally.
	    		response.setStatusCode(mis.getResponseCode());
	    		response.setBody("<h1>MoreTV Warnning : " + mis.getResponseCode() + " File Not Found</h1>");
	    		Log.i("MoreTV_HttpRequestParser","MoreTV_InputStream.Open: [" + mis.getResponseCode() + "]");
	    	}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			response = null;
		}
		return response;
	}

	/**
	 * WebServer返回本地资源文件
	 */
	static HttpResponse2 getLocalResource(String resName) {
		InputStream is = openLocalStream(resName);
		if(is == null){
			Log.i("MoreTV_HttpRequestParser","getLocalResourcesStream -------- NULL");
			return null;
		}
		HttpResponse2 response = new HttpResponse2();
		try {
			// The asset stream's available() count is used as the body length; if it throws, this
			// method sets no length.
			response.setContentLength(is.available());
		} catch (IOException e) {
			e.printStackTrace();
		}
		response.setStream(is);
		response.setStatusCode(200);
		
		// Names with no known suffix get null here, and then no content type is set.
		String mimeType = getMimeType(resName);
		if(mimeType != null){
			response.setContentType(mimeType);
		}
		
		return response;
	}

	/**
	 * Picks a MIME type only from the end of the name; the suffix test does not check for a dot,
	 * and any other ending returns null.
	 */
	static String getMimeType(String url) {
		String mimeType = null;
		if(url.endsWith("png") || url.endsWith("jpg")) mimeType = "image/png";
		else if(url.endsWith("mp4") || url.endsWith("flv") || url.endsWith("ts") || url.endsWith("lzp")) mimeType = "application/octet-stream";
		else if(url.endsWith("js")) mimeType = "application/x-javascript"; 
		else if(url.endsWith("css")) mimeType = "text/css";
		return mimeType;
	}
	
	/**
	 * Sends a play request to the web view from the sid, type, episodeSid and optional time
	 * parameters. A missing sid makes decode throw; the catch then returns null, which becomes
	 * 404.
	 */
	static HttpResponse2 handleToPlay(HttpRequest request, Handler eventHandler){
		Log.i("MoreTV_HttpRequestParser","DealToPlayRequest");
		HttpResponse2 response = null;

		String sid;
		try {
			sid = URLDecoder.decode(request.getParam("sid"), "utf-8");
		    String type = request.getParam("type");
		    String time = request.getParam("time");
		    String episodeSid = request.getParam("episodeSid");
		    Log.i("moretv Httpserver", "sid=============" + sid);
		    System.out.println("["+time+"]");

			// Without a time parameter the three-argument Play is used; otherwise the time string
			// goes through as a fourth argument.
			if (time == null || time =="") {
				WebViewBridge.Play(sid,type,episodeSid);
			} else {
				WebViewBridge.Play(sid,type,episodeSid,time);
			} 
		    response = new HttpResponse2();
		    response.setStatusCode(200);
		    response.setBody("<h1>MoreTV Tip : Your Request is OK!</h1>");
		} catch (Exception e) {	
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Answers every ping with 200 and a fixed JSON-like body, without checking any parameter.
	 */
	static HttpResponse2 handlePing(HttpRequest request, Handler eventHandler){
		HttpResponse2 response = new HttpResponse2();
		response.setStatusCode(200);
		response.setBody("{\"result\":ok}");
		return response;
	}

	/**
	 * Overwrites metadata.second and metadata.totalSecond, and only when those keys already exist,
	 * with the player's current and total times divided by 1000, e.g. 65000 becomes 65. Input that
	 * is not valid JSON, or that has no metadata object, is returned unchanged.
	 */
	private static String addPlayMetadata(String str) {
		try {
			JSONObject jsonObj = new JSONObject(str);
			if(jsonObj.has("metadata")){
				MoreTVMediaPlayer mediaPlayer = MoreTVMediaPlayer.getInstance();
				JSONObject metadata = jsonObj.getJSONObject("metadata");
				if(metadata.has("second")){
					metadata.put("second", mediaPlayer.getCurrentTime()/1000);
				}
				if(metadata.has("totalSecond")){
					metadata.put("totalSecond",  mediaPlayer.getTotalTime()/1000);
				}
				str = jsonObj.toString();
			}
		} catch (JSONException e) {

		}
		return str;
	}
	
	
	/*
	 * 获取TV配对码。*/
	private static HttpResponse2 handlePairCode(HttpRequest request,
			Handler eventHandler) {
		HttpResponse2 response = new HttpResponse2();
		// Each call makes a new random UUID and returns it as JSON under code; this method keeps
		// no copy of it.
		String  mToken = UUID.randomUUID().toString();
		Map<String,String> result = new HashMap<String,String>();
		result.put("code", mToken);
		response.setStatusCode(200);
		response.setBody(JsonEncoder.encode(result));
		return response;
	}

	/**
	 * Issues a new random token and stores it in MobileStatus with the current time as last
	 * heartbeat, so each call replaces the previous token. Returns the token and the TV user id as
	 * JSON, then wakes or starts the shared watcher thread.
	 */
	private static HttpResponse2 handleGetToken(HttpRequest request, Handler eventHandler) {
		String mloginInfo = request.getParam("loginInfo");
		Log.i("moretv GetToken--mloginInfo", "mloginInfo=============" + mloginInfo);
		// loginInfo is optional and is only used to notify the web view that a client connected.
		if (mloginInfo != null) {
			WebViewBridge.connectToTVAppRemind(mloginInfo);
		}
		String token = java.util.UUID.randomUUID().toString();
		MobileStatus.setToken(token);
		MobileStatus.setLastHeartbeat(System.currentTimeMillis());
		Map<String,String> result = new HashMap<String,String>();
		result.put("token", token);
		result.put("tvUid", UserInfo.tvUserId);		
		HttpResponse2 response = new HttpResponse2();
		response.setStatusCode(200);
		response.setBody(JsonEncoder.encode(result));
		// Same wake-or-start step as the heartbeat handler, so a fresh token also refreshes the
		// watcher.
		if (workerThread != null) {
			synchronized (workerThread) {
				workerThread.notify();
			}
		} else {
			workerThread = new IdleWatcher();
			workerThread.start();
		}
		return response;
	}
	
	/*
	 * 仅连接协议使用
	 */
	private static HttpResponse2 handleToConnection(HttpRequest request,
			Handler eventHandler) {
		// Reports status ok, the TV user id and the device version as JSON. Unlike GetToken it
		// issues no token and does not touch the heartbeat time.
		HttpResponse2 response = new HttpResponse2();
		String mloginInfo = request.getParam("loginInfo");
		Log.i("moretv GetToken--mloginInfo", "mloginInfo=============" + mloginInfo);
		if (mloginInfo != null) {
			WebViewBridge.connectToTVAppRemind(mloginInfo);
		}
		response.setStatusCode(200);
		Map<String, String> result = new HashMap<String,String>();
		String tvuid = UserInfo.tvUserId;
		String productVesion = DeviceIdentity.getVersion();
		result.put("status", "ok");
		result.put("tvuid", tvuid);
		result.put("version", productVesion);
		response.setBody(JsonEncoder.encode(result));
		return response;
	}

	private static HttpResponse2 handlePushPlay(HttpRequest request, Handler eventHandler)
	{
		// Forwards a push-play request only when pSid, sSid and contentType are all non-empty;
		// otherwise the body reads Request Err but the status is still 200. If decoding pSid
		// throws, the exception is caught and the response goes back without a status set here.
		HttpResponse2 response = new HttpResponse2();
		Log.i("MoreTV_HttpRequestParser","DealPushPlay");
		try {
			String pSid = URLDecoder.decode(request.getParam("pSid"), "utf-8");
			String sSid = request.getParam("sSid");		
			String contentType = request.getParam("contentType");
			if (pSid != null && pSid != "" && sSid != null && sSid != "" && contentType != null && contentType != "") {
				WebViewBridge.pushPlay(pSid, sSid, contentType);
				response.setBody("<h1>MoreTV Tip : Your Request is OK!</h1>");
			} else {
				response.setBody("Request Err");
			}		    
			response.setStatusCode(200);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
	
	private static HttpResponse2 handlePlayControl(HttpRequest request, Handler eventHandler)
	{
		HttpResponse2 response = new HttpResponse2();
		String operate = request.getParam("operate");
		String param = request.getParam("param");
		// A missing or empty param is passed on as an empty string, so mobilePlayControl always
		// gets a non-null argument.
		if(operate != null && operate !="")
		{
			if(param == null || param == "")
			{				
				WebViewBridge.mobilePlayControl(operate, "");
			}else{
				WebViewBridge.mobilePlayControl(operate, param);
			}					
		} else {
			response.setBody("Request Err");
		}
		return response;
	}
	
	/**
	 * Records the heartbeat time and wakes or starts the watcher thread, then returns the mobile
	 * status JSON with live playback times patched in.
	 */
	private static HttpResponse2 handleHeartbeat(HttpRequest request, Handler eventHandler){	
		MobileStatus.setLastHeartbeat(System.currentTimeMillis());
			if(workerThread != null){
				synchronized(workerThread){
					workerThread.notify();
				}
			}else{
				workerThread = new IdleWatcher();
				workerThread.start();
			}		
		// A token is created only when none is set, so a token issued by GetToken survives later
		// heartbeats.
		if(MobileStatus.getToken().equals("")){
			String token = UUID.randomUUID().toString();
			MobileStatus.setToken(token);
		}
		HttpResponse2 response = new HttpResponse2();
		response.setStatusCode(200);
		String result = MobileStatus.getInfo();
		// With no status info the client gets status -1, which is then passed through
		// addPlayMetadata unchanged because it has no metadata key.
		if(result == null) result = "{\"status\":-1}";
		result = addPlayMetadata(result);
		response.setBody(result);
		return response;
	}

	/**
	 * Changes only keys that ConfigStore recognises. Type BOOL goes to setUseLocalAgent and is
	 * true only for the value true in any case, false for anything else; other types are stored as
	 * strings. The reply is 200 whether or not anything changed.
	 */
	private static HttpResponse2 handleSetup(HttpRequest request, Handler eventHandler){
		String itemName = request.getParam("itemName");
		String itemType = request.getParam("itemType");
		String itemValue = request.getParam("itemValue");		
		if(itemName.length() > 0 && itemValue.length() > 0 && itemType.length() > 0){ 
			if(ConfigStore.isKnownKey(itemName)){					
				if(itemType.equalsIgnoreCase("BOOL")){
					if(itemValue.equalsIgnoreCase("true")) ConfigStore.setUseLocalAgent(itemName , true);
					else ConfigStore.setUseLocalAgent(itemName, false);
				}else{
					ConfigStore.setConfig(itemName, itemValue);
				}
			}
		}
		HttpResponse2 response = new HttpResponse2();
		response.setStatusCode(200);
		response.setBody("<h1>MoreTV Tip : Your Request is OK!</h1>");		
		return response;
	}
	
	/**
	 * Passes the page and SessionId parameters and the Handler to PlayUrlResolver. A resolved URL
	 * answers 302 with it as Location; null answers 404 with no body.
	 */
	private static HttpResponse2 handleUrlParser(HttpRequest request, Handler eventHandler){
		String page = request.getParam("page");
		String Sequence = System.currentTimeMillis() + "";
		String sourceUrl = request.getParam("SessionId");	
		
		HttpResponse2 response = new HttpResponse2();
		PlayUrlResolver urlResolver = PlayUrlResolver.getInstance();
		String preurl = urlResolver.resolve(page,sourceUrl,eventHandler);
		if(preurl == null){
			response.setStatusCode(404);
			return response;
		}

		response.setStatusCode(302);
		response.putHeader("Location",preurl);
		return response;
	}
}
