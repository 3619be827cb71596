/*
 * Builds javascript: URLs that call page functions and posts a Runnable so the WebView loads each
 * one on its own thread. The static methods share the static url field. Each method writes that
 * field, then constructs a task whose field initializer copies it, so the copy is taken while the
 * class lock is still held. Arguments are wrapped with JSONObject.quote so they become JavaScript
 * string literals. The constructor stores the WebView statically, so it must run before any static
 * method is called.
 */
package com.quadarix.mobile;

import android.util.Log;
import android.webkit.WebView;

import com.quadarix.modules.DebugLog;

import org.json.JSONObject;

public class WebViewBridge {
	static String url = null;
	static WebView webView;
	static String token = "";

	public WebViewBridge(WebView webView) {
		this.webView = webView;
	}

	// *********************************************************************************//
	// functions for tv call mobile webview.
	// these functions should be static!!!
	public static synchronized void Play(String sid, String type, String episodeSid) {
		// An empty sid posts nothing.
		if (!"".equals(sid)) {
			DebugLog.log("mobilplay", "play,sid=" + sid);
			// For sid "a", type "{\"k\":1}" and episodeSid "e", the result is
			// javascript:mobilePlayInterfaceCall("a",JSON.parse("{\"k\":1}"),"e"). The type
			// argument must therefore hold JSON text.
			url = "javascript:mobilePlayInterfaceCall(" + JSONObject.quote(sid) + ",JSON.parse(" + JSONObject.quote(type)
					+ ")," + JSONObject.quote(episodeSid) + ")";
			webView.post(new PlayTask());
		}
	}

	public static synchronized void Play(String sid, String type, String episodeSid, String time) {
		if (!"".equals(sid)) {
			DebugLog.log("mobilplay", "play,sid=" + sid);
			url = "javascript:mobilePlayInterfaceCall(" + JSONObject.quote(sid) + ",JSON.parse(" + JSONObject.quote(type)
					+ ")," + JSONObject.quote(episodeSid) + "," + JSONObject.quote(time) + ")";
			webView.post(new PlayWithExtraTask());
		}
	}

	public static synchronized void connectToTVAppRemind(String mloginInfo) {
		if (!"".equals(mloginInfo)) {
			Log.i("moretv connectToTVAppRemind--mloginInfo",
					"mloginInfo=============" + mloginInfo);
			// The login info is quoted as a string, then parsed back into an object by the page's
			// JSON.parse.
			url = "javascript:mobileHelperConnectedRemind(JSON.parse(" + JSONObject.quote(mloginInfo) + "))";

			webView.post(new ConnectRemindTask());

		}
	}

	public static synchronized void getPlayInfo() {
		url = "javascript:getWatchingInfo()";
		webView.post(new PlayInfoTask());
	}

	public static synchronized void mobilePlayControl(String action, String value) {
		url = "javascript:mobilePlayControl(" + JSONObject.quote(action) + "," + JSONObject.quote(value) + ")";
		webView.post(new PlayControlTask());
	}

	public static synchronized void pushPlay(String pSid, String sSid, String contentType) {
		url = "javascript:mobilePlayCall(" + JSONObject.quote(pSid) + "," + JSONObject.quote(sSid) + "," + JSONObject.quote(contentType)
				+ ")";
		webView.post(new PushPlayTask());
	}

	/**
	 * Reads the token in MobileStatus, not this class's own token field, and returns 1 whenever
	 * that token is non-empty.
	 */
	public int getMobileConnectStatus() {
		if (MobileStatus.getToken().equals(""))
			return 0;
		else
			return 1;
	}

	public void playInfo(String info) {
		PlayInfoHolder.setInfo(info);
	}

	public void synPlayInfo(String info) {

		MobileStatus.setInfo(info);
	}

	/**
	 * Sets only the bridge's own token, which getMobileConnectStatus does not read.
	 */
	public static void setToken(String token) {
		WebViewBridge.token = token;
	}
}
