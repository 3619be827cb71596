/*
 * Routes requests from the embedded HTTP server either to bundled assets, when a request has no
 * query parameters, or to a handler chosen by the Action parameter. Handlers build an
 * HttpResponse2 directly, post a message to the caller's Android Handler, or call MobileBridge,
 * MobileState, ServerConfig and UrlAgent. A handler that returns null ends up as a 404 page from
 * dispatch. Heartbeat and token requests share the static watchdog thread and the token and
 * heartbeat time kept in MobileState, so a phone session lasts only while heartbeats keep
 * arriving.
 */
package com.quadarix.d;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import com.quadarix.cache.ProxyInputStream;
import com.quadarix.http.HttpRequest;
import com.quadarix.http.HttpResponse2;
import com.quadarix.http.StatusLine;
import com.quadarix.mobile.MobileBridge;
import com.quadarix.mobile.MobileState;
import com.quadarix.modules.ServerConfig;
import com.quadarix.modules.ota.OtaInfo;
import com.quadarix.modules.player.MoreTVMediaPlayer;
import com.quadarix.tvapp.MyApplication;
import com.quadarix.tvapp.TvAppStatus;
import com.quadarix.urlAgent.UrlAgent;
import com.quadarix.util.JsonUtil;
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

public class RequestDispatcher
{	
	// 缓存
	private static HashMap cache = new HashMap();

	public static ArrayList requestLog = new ArrayList();
	
	
	/**
	 * Created by the first heartbeat or token request and reused afterwards; later requests only
	 * call notify on it so that it rechecks the heartbeat time early.
	 */
	private static SessionWatchdog watchdog;
	
	
	/********************************************************************************
	 * 										   处理请求
	 ********************************************************************************/	
	static HttpResponse2 serveNetData(HttpRequest httpRequest)
	{
		// Proxies the remote resource named by the url parameter through a ProxyInputStream,
		// starting at the request's range start; the stream becomes the response body and
		// HttpServer closes it after sending.
		HttpResponse2 httpResponse = null;
		String url = httpRequest.getParameterValue("url");

		// The one-argument decode uses the platform default charset.
		url = URLDecoder.decode(url);
        
		Log.i("MoreTV_HttpRequestParser","getNetData: url[" + url + "]");

		long rangeFrom = httpRequest.getRangeFrom();
		
		try
		{
			ProxyInputStream inputStream = new ProxyInputStream();
			
			String vFlag = httpRequest.getParameterValue("vflag");
			// Only the value m3u8, in any case, turns on playlist mode; any other or missing vflag
			// leaves the stream's default.
			if (vFlag != null && vFlag.equalsIgnoreCase("m3u8")) {
				inputStream.setPlaylistMode(0);
			}
			if (inputStream.open(url, rangeFrom, null)) {
				httpResponse = new HttpResponse2();
				httpResponse.reset();
				httpResponse.setServer("Linux/2.6.34-g4150423-dirty MoreTV-HTTP/1.0");
				httpResponse.setContentType(inputStream.getContentType());
				httpResponse.setContentInputStream(inputStream);
				// A chunked upstream body has no known length, so it is sent as 200 with chunked
				// encoding and no range handling.
				if(inputStream.isChunked()){
					httpResponse.setTransferEncoding("chunked");
					httpResponse.setStatusCode(StatusLine.OK);
				}
				else{
					// Both range bounds at zero means no range was asked for, giving 200; a
					// request whose range starts at 1000 gets 206 instead.
					if(httpRequest.getRangeFrom() == 0 && httpRequest.getRangeTo() == 0){
						httpResponse.setStatusCode(StatusLine.OK);
					}else{
						httpResponse.setStatusCode(StatusLine.PARTIAL_CONTENT);
					}
					// Connection and Accept-Ranges are copied from the upstream response only when
					// it sent them.
					String connection = inputStream.getHeader("Connection");
					if(connection != null && connection != ""){
						httpResponse.setConnection(connection);
					}
					String acceptRanges = inputStream.getHeader("Accept-Ranges");
					if(acceptRanges != null && acceptRanges != ""){
						httpResponse.setHeader("Accept-Ranges",acceptRanges);
					}
					httpResponse.setContentLength(inputStream.getContentLength());
				}
			}
			else
			{
				// On open failure the upstream status code is reused for the error page, and the
				// stream is closed here because no response will own it.
				httpResponse = new HttpResponse2();
				httpResponse.setStatusCode(inputStream.getResponseCode());
				httpResponse.setContent("<h1>MoreTV Warnning : " + inputStream.getResponseCode() + " File Not Found</h1>");
				Log.i("MoreTV_HttpRequestParser","MoreTV_InputStream.Open: [" + inputStream.getResponseCode() + "]");
				inputStream.close();
			}
		}
		catch (IllegalArgumentException e)
		{
			// An IllegalArgumentException raised inside the try yields null, which dispatch turns
			// into a 404.
			e.printStackTrace();
			httpResponse = null;
		}
		
		return httpResponse;
	}

		
	
	
	/********************************************************************************
	 *                                      请求分发
	 ********************************************************************************/
	public static HttpResponse2 dispatch(HttpRequest httpRequest, Handler handler)
	{
		// The Action value is compared case-insensitively, so Action=PING reaches pingRequest.
		HttpResponse2 httpResponse = null;
		
		if (httpRequest.getParameterList().size() == 0)
		{
			String fileName = httpRequest.getPath();
			if (fileName != null)
			{
				httpResponse = serveLocalResource(fileName);
			}
		}
		else
		{
			String action = httpRequest.getParameterValue("Action");

			// While TvAppStatus reports any state other than 0, no action runs and every
			// parameterized request gets the idle status JSON with status -1.
			if (TvAppStatus.getState() == 0) {
				System.out.println("receive request:" + action);
				if (action != null && action.equalsIgnoreCase("heartbeat"))
						
					httpResponse = heartbeatRequest(httpRequest, handler);
				else if (action != null && action.equalsIgnoreCase("ping"))	
					httpResponse = pingRequest(httpRequest, handler);
				else if (action != null && action.equalsIgnoreCase("pushplay"))
					httpResponse = pushPlayRequest(httpRequest, handler);
				else if (action != null && action.equalsIgnoreCase("playControl"))
					httpResponse = playControlRequest(httpRequest, handler);
				else if (action != null && action.equalsIgnoreCase("proxy"))	
					httpResponse = serveNetData(httpRequest);
				else if (action != null && action.equalsIgnoreCase("play"))
					httpResponse = playRequest(httpRequest, handler);					
				else if (action != null && action.equalsIgnoreCase("keydown"))		// 按键
					httpResponse = keyRequest(httpRequest, handler);
				else if (action != null && action.equalsIgnoreCase("toPlay"))		// 处理播放
					httpResponse = toPlayRequest(httpRequest, handler);
				else if (action != null && action.equalsIgnoreCase("GetPairCode"))	// 配对码请求处理 
					httpResponse = pairCodeRequest(httpRequest, handler);
				else if (action != null && action.equalsIgnoreCase("GetToken")) {	// 手机APP和TV APP认证
					httpResponse = tokenRequest(httpRequest, handler);
				}
				else if (action != null && action.equalsIgnoreCase("toconnection")) {	
					httpResponse = connectionRequest(httpRequest, handler);
				}
				else if (action != null && action.equalsIgnoreCase("setup"))
					httpResponse = setupRequest(httpRequest, handler);
				else if (action != null && action.equalsIgnoreCase("urlParser"))
					httpResponse = urlParserRequest(httpRequest, handler);
				
			}else{
				httpResponse = new HttpResponse2();
				httpResponse.setStatusCode(StatusLine.OK);
				httpResponse.setContent("{\"status\":-1,\"playStatus\":0}");
				
 
			}
		}
		// 服务器没有应答数据, 返回404失败
		if (httpResponse == null)
		{
			// Covers an unknown or missing Action, a missing asset and any handler that returned
			// null.
			httpResponse = new HttpResponse2();
			httpResponse.setStatusCode(StatusLine.NOT_FOUND);
			httpResponse.setContent("<h1>MoreTV Warnning : 404 File Not Found</h1>");
		}
		
		return httpResponse;
	}

	
	

	
	
	
	static HttpResponse2 serveLocalResource(String fileName)
	{
		// Returns null when the asset cannot be opened, so dispatch answers 404.
		InputStream inputStream = openLocalStream(fileName);
		HttpResponse2 httpResponse = null ;
		if (inputStream == null) {
			Log.i("MoreTV_HttpRequestParser","getLocalResourcesStream -------- NULL");
		}
		else {
			httpResponse = new HttpResponse2();
			try {
				// Content-Length comes from available() on the freshly opened stream; if that
				// throws, the length stays unset and the body is still streamed.
				httpResponse.setContentLength(inputStream.available());
			} catch (IOException e) {
				e.printStackTrace();
			}
			httpResponse.setContentInputStream(inputStream);
			httpResponse.setStatusCode(StatusLine.OK);
			// An unrecognised extension gets no Content-Type header.
			String mimeType = mimeType(fileName);
			if (mimeType != null)
				httpResponse.setContentType(mimeType);
		}
		return httpResponse;
	}
	
	
	static HttpResponse2 playRequest(HttpRequest httpRequest, Handler handler)
	{
		// A url parameter takes priority over sid: a url is posted as message what 2 and a sid as
		// what 1. With neither present the method returns null, giving a 404.
		HttpResponse2 httpResponse = null;
		
		String url = httpRequest.getParameterValue("url");
		if(url != null && url != "")
		{
			Log.i("MoreTV_HttpRequestParser","DealPlayRequest: url[" + url + "]");
			// Without a Handler the message is dropped, but the client still gets the OK page.
			if(handler != null)
				handler.sendMessage(handler.obtainMessage(2, url));
			
			httpResponse = new HttpResponse2();
			httpResponse.setStatusCode(StatusLine.OK);
			httpResponse.setContent("<h1>MoreTV Tip : Your Request is OK!</h1>");
		}
		else
		{
			String sid = httpRequest.getParameterValue("sid");
			if(sid != null && sid != "")
			{
				Log.i("MoreTV_HttpRequestParser","DealPlayRequest: sid[" + sid + "]");
				if(handler != null)
					handler.sendMessage(handler.obtainMessage(1, sid));
				
				httpResponse = new HttpResponse2();
				httpResponse.setStatusCode(StatusLine.OK);
				httpResponse.setContent("<h1>MoreTV Tip : Your Request is OK!</h1>");
			}
		}
		
		return httpResponse;
	}
	
	static InputStream openLocalStream(String fileName)
	{
		// Opens a file from the APK assets through the application context; the result is null
		// when the context or name is null or when open throws.
		InputStream inputStream = null;
        Context context = MyApplication.getInstance();
        
        if (fileName != null && context != null)
		{
			try
			{
				// skip '/'
				if (fileName.startsWith("/"))
					fileName = fileName.substring(1);

				Resources resource = context.getResources();
				AssetManager assets = resource.getAssets();
				inputStream = assets.open(fileName, AssetManager.ACCESS_STREAMING);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		if (inputStream == null)
		{
			Log.i("MoreTV_HttpRequestParser","getLocalResourcesStream -------- NULL");
		}
		
		return inputStream;
	}
	
	
	static HttpResponse2 keyRequest(HttpRequest httpRequest, Handler handler)
	{
		// Posts the key parameter as message what 3; an absent key gives null and so a 404.
		HttpResponse2 httpResponse = null;
		
		String key = httpRequest.getParameterValue("key");
		if(key != null && key != "")
		{
			Log.i("MoreTV_HttpRequestParser","DealKeyRequest: key[" + key + "]");
			if(handler != null)
				handler.sendMessage(handler.obtainMessage(3, key));
			
			httpResponse = new HttpResponse2();
			httpResponse.setStatusCode(StatusLine.OK);
			httpResponse.setContent("<h1>MoreTV Tip : Your Request is OK!</h1>");
		}
		
		return httpResponse;
	}
	
	
	static String mimeType(String fileName)
	{
		// Suffixes are checked in order without looking for a dot, and the first hit wins:
		// player.js gives application/x-javascript, clip.ts and shortcuts both give
		// application/octet-stream, and index.html gives null.
		String mimeType = null;
		
		if (fileName.endsWith("png") || fileName.endsWith("jpg"))
			mimeType = "image/png";
		else if (fileName.endsWith("mp4") || fileName.endsWith("flv") || fileName.endsWith("ts") || fileName.endsWith("lzp"))
			mimeType = "application/octet-stream";
		else if (fileName.endsWith("js"))
			mimeType = "application/x-javascript";
		else if (fileName.endsWith("css"))
			mimeType = "text/css";
		else
			mimeType = null;
		
		return mimeType;
	}
	
	
	
	
	/********************************************************************************
	 *                                  TVAndMobile
	 ********************************************************************************/
	static HttpResponse2 toPlayRequest(HttpRequest httpRequest, Handler handler) {
		// Starts playback through MobileBridge with the sid decoded as UTF-8. A missing sid makes
		// decode throw, and the catch leaves the response null, so dispatch sends a 404.
		HttpResponse2 httpResponse = null;
	
		Log.i("MoreTV_HttpRequestParser","DealToPlayRequest");
		
		try {
			String sid = httpRequest.getParameterValue("sid");
			sid = java.net.URLDecoder.decode(sid,"utf-8");
			String type = httpRequest.getParameterValue("type");
			String preSid = httpRequest.getParameterValue("episodeSid");
			String time = httpRequest.getParameterValue("time");
			
			Log.i("moretv Httpserver", "sid=============" + sid);
			System.out.println("[" + time + "]");
			// Without a time value the three-argument Play is used; otherwise time is passed as
			// the fourth argument.
			if (time == null || time == "") {
				MobileBridge.Play(sid, type, preSid);
			} else {
				MobileBridge.Play(sid, type, preSid, time);
			}
			
			httpResponse = new HttpResponse2();
			httpResponse.setStatusCode(StatusLine.OK);
			httpResponse.setContent("<h1>MoreTV Tip : Your Request is OK!</h1>");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return httpResponse;
	}
	
	private static String injectPlayTimes(String source){
		// Rewrites the status JSON so that metadata.second and metadata.totalSecond show the
		// player's current values divided by 1000, so 95000 becomes 95. Keys are replaced only
		// when already present, and any JSON error returns the source unchanged.
		String playProgress = source;
		try {
			JSONObject json = new JSONObject(source);
			if(json.has("metadata")){
				
			
				MoreTVMediaPlayer p = MoreTVMediaPlayer.getInstance();
				JSONObject metaData = json.getJSONObject("metadata");
				if(metaData.has("second")){
					metaData.put("second", p.getCurrentTime() / 1000);
				}
				if(metaData.has("totalSecond")){
					metaData.put("totalSecond",p.getTotalTime()/1000);
				}
				
				
				playProgress = json.toString();
			}
		} catch (JSONException e) {
			// do nothing,have no playprocess
		}
		return playProgress;
	}
	
	 
	private static HttpResponse2 pairCodeRequest(HttpRequest httpRequest, Handler handler) {
		// Returns a new random UUID as the pair code on each call; nothing stores it.
		HttpResponse2 httpResponse = new HttpResponse2();
		
		String uuidString = UUID.randomUUID().toString();
		Map<String, String> data = new HashMap<String, String>();
		data.put("code", uuidString);
		
		httpResponse.setStatusCode(StatusLine.OK);
		httpResponse.setContent(JsonUtil.toJson(data));
		
		return httpResponse;
	}
	
	
	private static HttpResponse2 tokenRequest(HttpRequest httpRequest, Handler handler) {
		// Issues a new session token that replaces any earlier one, and returns it together with
		// the TV user id.
		HttpResponse2 httpResponse = null;
		
		
		String loginInfo = httpRequest.getParameterValue("loginInfo");
		Log.i("moretv GetToken--mloginInfo", "mloginInfo=============" + loginInfo);
		
			if (loginInfo != null) {
				MobileBridge.connectToTVAppRemind(loginInfo);
			}
			
			String token = UUID.randomUUID().toString(); 
			MobileState.setToken(token);
			// Stamping the heartbeat time now keeps the watchdog from clearing the new token on
			// its next check.
			MobileState.setLastHeartbeat(System.currentTimeMillis());
			Map<String, String> data = new HashMap<String, String>();
			data.put("token", token);
			data.put("tvUid", UserInfo.tvUserId);
			
			httpResponse = new HttpResponse2();
			httpResponse.setStatusCode(StatusLine.OK);
			httpResponse.setContent(JsonUtil.toJson(data));
		
			// An existing watchdog is woken so it rechecks at once; otherwise the first one is
			// started.
			if(watchdog != null){
				synchronized(watchdog){
					watchdog.notify();
				}
			}
			else
			{
				watchdog = new SessionWatchdog();
				watchdog.start();
			}

		return httpResponse;
	}
	
	
	private static HttpResponse2 connectionRequest(HttpRequest httpRequest,
			Handler handler) {
		// Reports status ok with the TV user id and OTA version; unlike tokenRequest it issues no
		// token and leaves the heartbeat time alone.
		HttpResponse2 httpResponse = new HttpResponse2();
		
		
		String loginInfo = httpRequest.getParameterValue("loginInfo");
		Log.i("moretv GetToken--mloginInfo", "mloginInfo=============" + loginInfo);
		
		if(loginInfo != null)
			MobileBridge.connectToTVAppRemind(loginInfo);
		
		httpResponse.setStatusCode(StatusLine.OK);
		
		
		//获取TVUID
		Map<String, String> data = new HashMap<String, String>();
		String tvuid = UserInfo.tvUserId;
		String version = OtaInfo.getVersion();
		data.put("status", "ok");
		data.put("tvuid", tvuid);
		data.put("version", version);
		httpResponse.setContent(JsonUtil.toJson(data));
		
		return httpResponse;
	}
	
	
	private static HttpResponse2 pushPlayRequest(HttpRequest httpRequest,
			Handler handler) {
		// Forwards a push-play to MobileBridge when pSid, sSid and contentType are all given;
		// otherwise the body is Request Err, still sent with status 200.
		HttpResponse2 httpResponse = new HttpResponse2();
		
		Log.i("MoreTV_HttpRequestParser","DealPushPlay");
		
		try {
			String pSid = httpRequest.getParameterValue("pSid");
			// pSid is decoded before the presence check, so a missing pSid throws here and the
			// catch returns the response without this method setting content or status.
			pSid = java.net.URLDecoder.decode(pSid,"utf-8");
			
			String sSid = httpRequest.getParameterValue("sSid");
			String contentType = httpRequest.getParameterValue("contentType");
			if(pSid != null && pSid != "" && sSid != null && sSid != "" && contentType != null && contentType != "")
			{
				MobileBridge.pushPlay(pSid, sSid, contentType);
				httpResponse.setContent("<h1>MoreTV Tip : Your Request is OK!</h1>");
			}
			else
			{
				httpResponse.setContent("Request Err");
			}
			httpResponse.setStatusCode(StatusLine.OK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return httpResponse;
	}
	
	
	private static HttpResponse2 playControlRequest(HttpRequest httpRequest,
			Handler handler) {
		// Passes operate and param to MobileBridge, sending a missing param as an empty string; a
		// missing operate gives the body Request Err.
		HttpResponse2 httpResponse = new HttpResponse2();
		
		String operate = httpRequest.getParameterValue("operate");
		String param = httpRequest.getParameterValue("param");
		if(operate != null && operate != "")
		{
			if(param == null || param == "")
				param = "";
			
			MobileBridge.mobilePlayControl(operate, param);
		}
		else
		{
			httpResponse.setContent("Request Err");
		}
		
		return httpResponse;
	}
	
	private static HttpResponse2 heartbeatRequest(HttpRequest httpRequest,
			Handler handler) {
		// Records the phone's heartbeat, keeps the watchdog running and returns the current
		// playback status JSON.
		HttpResponse2 httpResponse = null;
		//定时提示心跳包
		MobileState.setLastHeartbeat(System.currentTimeMillis());
		
		if(watchdog != null){
			synchronized(watchdog){
				watchdog.notify();
			}
		}
		else
		{
			watchdog = new SessionWatchdog();
			watchdog.start();
		}

		// A token emptied by the watchdog is replaced here, so the session resumes on the next
		// heartbeat.
		if (MobileState.getToken().equals("")) {
			MobileState.setToken(UUID.randomUUID().toString());
			
		}
		
		httpResponse = new HttpResponse2();
		httpResponse.setStatusCode(StatusLine.OK);
			String statusJson = MobileState.getStatusJson(); 
			
			if (statusJson == null) {
				statusJson = "{\"status\":-1,\"playStatus\":0}";
			}
			// A status containing playStatus 18 is reported once: the stored value is reset to the
			// idle JSON while this response still carries the 18.
			if (statusJson.contains("{\"playStatus\":18}")) {
				MobileState.setStatusJson("{\"status\":-1,\"playStatus\":0}");
			}
			httpResponse.setContent(injectPlayTimes(statusJson));
		
		return httpResponse;
	}
	
	private static HttpResponse2 pingRequest(HttpRequest httpRequest, Handler handler) {
		HttpResponse2 httpResponse = new HttpResponse2();
		httpResponse.setStatusCode(StatusLine.OK);
		httpResponse.setContent("{\"result\":ok}");
		return httpResponse;
	}
	
	
	private static HttpResponse2 setupRequest(HttpRequest httpRequest,
			Handler handler) {
		
		// Changes a ServerConfig entry only when all three parameters are non-empty and itemName
		// is a known key. BOOL items set the local-agent flag, true only for the text true in any
		// case; any other type stores itemValue as a URL. The OK page is sent even when nothing
		// changed.
		String itemName = httpRequest.getParameterValue("itemName");
		String itemType = httpRequest.getParameterValue("itemType");
		String itemValue = httpRequest.getParameterValue("itemValue");
		if (itemName != null && itemValue != null && itemType != null &&
				itemName.length() > 0 &&
				itemValue.length() > 0 &&
				itemType.length() > 0 &&
				ServerConfig.isKnownKey(itemName)) {
			if (itemType.equalsIgnoreCase("BOOL")) {
				if (itemValue.equalsIgnoreCase("true"))
					ServerConfig.setUseLocalAgent(itemName, true);
				else
					ServerConfig.setUseLocalAgent(itemName, false);
			}
			else {
				ServerConfig.setUrl(itemName, itemValue);
			}
		}
		HttpResponse2 httpResponse = new HttpResponse2();
		httpResponse.setStatusCode(StatusLine.OK);
		httpResponse.setContent("<h1>MoreTV Tip : Your Request is OK!</h1>");
		return httpResponse;
		
	}
	
	private static HttpResponse2 urlParserRequest(HttpRequest httpRequest, Handler handler) {
		// Resolves page and SessionId to a play URL through UrlAgent and answers with a 301
		// redirect to it, or with 403 when none is found.
		String page = httpRequest.getParameterValue("page");
		String sessionId = httpRequest.getParameterValue("SessionId");
		String playUrl = null;
		HttpResponse2 response = new HttpResponse2();
		playUrl = UrlAgent.getInstance().getPlayUrl(page, sessionId, handler);
		if (playUrl == null) {
			response.setStatusCode(403);
		} else {
			response.setStatusCode(301);
			response.addHeader("Location", playUrl);
		}
		return response;
	}
}
