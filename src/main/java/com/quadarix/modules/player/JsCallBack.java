/*
 * Bridges the native player and a WebView page through static state, so setWebView and setMedia
 * must run first because the methods use those fields without checks. Each event becomes a
 * javascript: URL in pendingJs. That URL is posted to the WebView's thread as a LoadUrlTask, which
 * copies it when built, so a later event cannot change a task already posted. Outside full screen,
 * setWebViewBackground paints the WebView black and schedules BackgroundColorTask to run 300 ms
 * later.
 */
package com.quadarix.modules.player;

import android.util.Log;
import android.webkit.WebView;

import com.quadarix.modules.DebugLog;

import java.util.Timer;

public class JsCallBack {
	static WebView webView=null;
	static MoreTVMediaPlayer media =null;
	static int lastCode =0;
	
	static boolean fullScreen = false;
	static String pendingJs=null;
	
	private static Runnable retryTask = new JsPlayRetryTask() ;
	
	private static Timer backgroundTimer;

	public static void setWebViewBackground() {
		if(!fullScreen){
			System.out.println("set webviewbackground1");
			webView.setBackgroundColor(0xFF000000);
			backgroundTimer = new Timer();
			backgroundTimer.schedule(new BackgroundColorTask(),300);
		}
	}

	public static void setWebView(WebView webView) {
		JsCallBack.webView = webView;
	}
	public static void setMedia(MoreTVMediaPlayer media) {
		JsCallBack.media = media;
	}
	public static void setFullScreen(boolean fullScreen) {
		JsCallBack.fullScreen = fullScreen;
	}
	
	public static void playEvent() {
	}

	public static void onbufferPlayTime(int data) {
		Log.i("=========================JsCallBack",":onbufferPlayTime["+data+"]");
		pendingJs="javascript:bufferPlayTime("+data+")";
		webView.post(new LoadUrlTask());
	}

	public static void onMoreTVMediaPlayerEvent(final int type, final int width,
			final int height, final int state) {
		String js = type+","+width+","+height+","+state;
		DebugLog.log("=========================MoreTVMediaPlayerEvent",":type,"+js);
		// Event type 9 with state 1 stops the player before the page is told about the event.
		if(type==9&&state==1){
			media.stop();
		}
		pendingJs="javascript:onMoreTVMediaPlayerEvent("+js+")";
		webView.post(new LoadUrlTask());
	}
}
