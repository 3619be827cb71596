/*
 * Logs, then loads in the WebView, the timed play URL copied from MobileBridge.pendingUrl at
 * construction.
 */
package com.quadarix.mobile;

import com.quadarix.modules.DebugLog;

//播放
class PlayUrlLoader implements Runnable{
	final String url = MobileBridge.pendingUrl;
	public void run(){
		DebugLog.log("mobilePlay", url);
		
		MobileBridge.webView.loadUrl(url);// 播放
	}
    
}
