package com.quadarix.mobile;

import com.quadarix.modules.DebugLog;

//播放
class PlayUrlLoader implements Runnable{
	public void run(){
		DebugLog.log("mobilePlay", MobileBridge.pendingUrl);
		final String pend = MobileBridge.pendingUrl;
		
		MobileBridge.webView.loadUrl(pend);// 播放
	}
    
}
