package com.quadarix.modules.player;

import com.quadarix.modules.DebugLog;

//retry task after play error, will increase playCount and set playUrl again
class JsPlayRetryTask implements Runnable{
	@Override
	public void run() {
		DebugLog.log("MoreTVMediaPlayerEvent","retry:"+PlayerState.getPlayCount());
		JsCallBack.media.stop();
		//reset playUrl to mediaplayer
		JsCallBack.media.setPlayUrl(PlayerState.getParsedUrl());
		// Incremented after the URL is reissued, so the log shows the count before this retry.
		PlayerState.incrementPlayCount();
	}
}
