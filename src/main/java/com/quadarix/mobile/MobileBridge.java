/*
 * Drives the TV web page from native code. Each static command builds a javascript: URL calling a
 * page function, stores it in pendingUrl and posts a loader Runnable to the WebView. Each loader
 * copies pendingUrl into its own final field when constructed, which happens inside the
 * synchronized method, so a later command overwriting pendingUrl cannot change a URL already
 * queued. Arguments are wrapped with JSONObject.quote to become JavaScript string literals; values
 * the page must receive as objects are passed through JSON.parse. The constructor must run first,
 * because every static command uses the static webView.
 */
package com.quadarix.mobile;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import com.quadarix.modules.DebugLog;

/**
 * 手机助手与TV交互接口
 * 
 */
public class MobileBridge {
	static WebView webView;
	static String pendingUrl = null;
	static String token = "";

	static Context context = null;

	public MobileBridge(WebView webview, Activity activity) {
		webView = webview;
		context = activity;
	}

	/**
	 * An empty sid is ignored. For sid "a1", type "{}" and episode "e2" the URL is
	 * javascript:mobilePlayInterfaceCall("a1",JSON.parse("{}"),"e2").
	 */
	public static synchronized void Play(String sid, String type, String episodeSid) {
		if (!"".equals(sid)) {
			DebugLog.log("mobilplay", "play,sid=" + sid);
			pendingUrl = "javascript:mobilePlayInterfaceCall(" + JSONObject.quote(sid)
					+ ",JSON.parse(" + JSONObject.quote(type) + ")," + JSONObject.quote(episodeSid) + ")";
			webView.post(new PlayLogLoader());
		}
	}

	/**
	 * Same as the three-argument form, with time passed as a fourth string argument.
	 */
	public static synchronized void Play(String sid, String type,String episodeSid, String time) {
		if (!"".equals(sid)) {
			DebugLog.log("mobilplay", "play,sid=" + sid);
			pendingUrl = "javascript:mobilePlayInterfaceCall(" + JSONObject.quote(sid) + ",JSON.parse("
					+ JSONObject.quote(type) + ")," + JSONObject.quote(episodeSid) +","+JSONObject.quote(time)+ ")";
			webView.post(new PlayUrlLoader());
		}
	}

	
	/**
	 * Toasts must be shown on the main thread, so the work is posted to a Handler on the main
	 * Looper.
	 */
	private static void showToast(final String msg) {
	    final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	    mainThreadHandler.post(new ToastRunnable(msg));
	}
	
	
	/**
	 * Returns the URL-decoded username field, or null when the text is not a JSON object or has no
	 * username.
	 */
	private static String extractUsername(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has("username")) {
                try {
                    return URLDecoder.decode(jsonObject.getString("username"), "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                }
            }
        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
        return null;
    }

	
	
	/**
	 * The page is notified first, and the toast appears only when a username can be extracted.
	 */
	public static synchronized void connectToTVAppRemind(String mloginInfo){
		if(!"".equals(mloginInfo)){
			Log.i("streambox connectToTVAppRemind--mloginInfo","mloginInfo=============" +mloginInfo);
			pendingUrl = "javascript:mobileHelperConnectedRemind(JSON.parse("+ JSONObject.quote(mloginInfo) +"))";
			webView.post(new RemindLoader());
			String name =  extractUsername(mloginInfo);
			if(name!=null)
			{
			Log.i("MobilePlay", "name:" + name);
			showToast(name);
			 
			}
		}
	}

	/**
	 * Reads the token held by MobileState, not this class's token field; 1 means non-empty.
	 */
	public int getMobileConnectStatus(){
		if(!MobileState.getToken().equals("")){
			return 1;
		}else{
			return 0;
		}
	}
	
	public static synchronized void getPlayInfo() {
		pendingUrl = "javascript:getWatchingInfo()";
		webView.post(new PlayInfoLoader());
	}

	public void synPlayInfo(String data) {
		MobileState.setStatusJson(data);
	}

	public void playInfo(String data) {
		PlayInfoHolder.setInfo(data);
		
	}

	public static synchronized void mobilePlayControl(String operation, String param) {

		pendingUrl = "javascript:mobilePlayControl(" + JSONObject.quote(operation) + ","
				+ JSONObject.quote(param) + ")";

		webView.post(new PlayControlLoader());
	}
	
	public static synchronized void pushPlay(String pSid, String sSid, String contentType) {
		
			pendingUrl = "javascript:mobilePlayCall(" + JSONObject.quote(pSid)
					+ "," + JSONObject.quote(sSid) + "," + JSONObject.quote(contentType) + ")";
			webView.post(new PushPlayLoader());
	
	}
	
	public static void setToken(String token){
		MobileBridge.token = token;
	}
}
