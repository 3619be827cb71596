/*
 * Starts background services off the UI thread in a fixed order. First comes the local HTTP server
 * on port 12580. Next comes the HTTP agent on port 12581, but only when AppConfig enables the
 * local agent. The URL agent facade is then set up with a Lua config store whose files were
 * validated first, and finally JmdnsService is started through an intent.
 */
package com.quadarix.tvapp;

import android.content.Intent;

import com.quadarix.cache.HttpServerManager;
import com.quadarix.mobile.JmdnsService;
import com.quadarix.modules.AppConfig;
import com.quadarix.proxy.HttpAgent;
import com.quadarix.urlAgent.LuaConfigStore;
import com.quadarix.urlAgent.UrlAgentFacade;

class ServiceStartThread extends Thread {
	final MoreTVWebActivity activity;

	ServiceStartThread(MoreTVWebActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// These running checks let a second run skip whatever servers are already started. The
		// server reports to uiHandler and the agent reports to animationHandler.
		if (!HttpServerManager.getInstance().isRunning()) {
			System.out.println("server start");
			HttpServerManager.getInstance().start(12580);
			HttpServerManager.getInstance().setHandler(activity.uiHandler);
		}
		if (AppConfig.isUseLocalAgent() && !HttpAgent.getInstance().isStarted()) {
			HttpAgent.getInstance().setHandler(activity.animationHandler);
			System.out.println("Agent start");
			HttpAgent.getInstance().start(12581);
		}
		LuaConfigStore luaConfigStore = new LuaConfigStore();
		luaConfigStore.validateLuaFiles();
		UrlAgentFacade.getInstance().init(luaConfigStore);
		UrlAgentFacade.getInstance().stop();

		Intent intent = new Intent();
		intent.setClass(activity, JmdnsService.class);
		activity.startService(intent);
	}
}
