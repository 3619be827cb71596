package com.quadarix.mobile;

import com.quadarix.modules.DebugLog;

//播放
class PlayUrlLoader implements Runnable{
	final String pend = MobileBridge.pendingUrl;
	public void run(){
		DebugLog.log("mobilePlay", pend);
		
		MobileBridge.webView.loadUrl(pend);// 播放
	}
    
}
