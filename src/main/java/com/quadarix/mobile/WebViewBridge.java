package com.quadarix.mobile;

import android.util.Log;
import android.webkit.WebView;

import com.quadarix.modules.DebugLog;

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
	public static void Play(String sid, String type, String title) {
		if (!"".equals(sid)) {
			DebugLog.log("mobilplay", "play,sid=" + sid);
			url = "javascript:mobilePlayInterfaceCall('" + sid + "'," + type
					+ ",'" + title + "')";
			webView.post(new PlayTask());
		}
	}

	public static void Play(String sid, String type, String title, String extra) {
		if (!"".equals(sid)) {
			DebugLog.log("mobilplay", "play,sid=" + sid);
			url = "javascript:mobilePlayInterfaceCall('" + sid + "'," + type
					+ ",'" + title + "','" + extra + "')";
			webView.post(new PlayWithExtraTask());
		}
	}

	public static void connectToTVAppRemind(String mloginInfo) {
		if (!"".equals(mloginInfo)) {
			Log.i("moretv connectToTVAppRemind--mloginInfo",
					"mloginInfo=============" + mloginInfo);
			url = "javascript:mobileHelperConnectedRemind(" + mloginInfo + ")";

			webView.post(new ConnectRemindTask());

		}
	}

	public static void getPlayInfo() {
		url = "javascript:getWatchingInfo()";
		webView.post(new PlayInfoTask());
	}

	public static void mobilePlayControl(String action, String value) {
		url = "javascript:mobilePlayControl('" + action + "','" + value + "')";
		webView.post(new PlayControlTask());
	}

	public static void pushPlay(String sid, String type, String title) {
		url = "javascript:mobilePlayCall('" + sid + "','" + type + "','" + title
				+ "')";
		webView.post(new PushPlayTask());
	}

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

	public static void setToken(String token) {
		WebViewBridge.token = token;
	}
}
