/*
 * Starts the app's local services in the background. The HTTP server on port 12580 starts only if
 * it is not running, and the HTTP agent on port 12581 starts only when config enables a local
 * agent and it has not started. It then validates the Lua files, initialises the URL agent with
 * them and starts JmdnsService.
 */
package com.quadarix.tvapp;

import android.content.Intent;

import com.quadarix.proxy.HttpAgent;
import com.quadarix.mobile.JmdnsService;
import com.quadarix.modules.ServerConfig;
import com.quadarix.d.HttpServer;
import com.quadarix.urlAgent.LuaConfigStore;
import com.quadarix.urlAgent.UrlAgentFacade;

class ServerStartThread extends Thread {
    final MoreTVWebActivity activity;
    ServerStartThread(MoreTVWebActivity activity) {
        super();
        this.activity = activity;
    }

    public void run() {
        if (HttpServer.getInstance().isRunning() == false) {
            System.out.println("server start");
            HttpServer.getInstance().start(12580);
            // The handler is attached only in the run that starts the server; a server already
            // running keeps its current handler.
            HttpServer.getInstance().setHandler(activity.messageHandler);
        }

        if ((ServerConfig.isUseLocalAgent())
                && (HttpAgent.getInstance().isStarted() == false)) {
            HttpAgent.getInstance().setHandler(activity.playHandler);
            System.out.println("Agent start");
            HttpAgent.getInstance().start(12581);
        }
        LuaConfigStore luaConfigStore = new LuaConfigStore();
        luaConfigStore.validateLuaFiles();

        // A new LuaConfigStore is checked and handed to the URL agent on every run.
        UrlAgentFacade.getInstance().init(luaConfigStore);
        // stop is called right after init, in the same run.
        UrlAgentFacade.getInstance().stop();

        // The service is started on every run, whether or not the servers were already up.
        Intent startSvc = new Intent();
        startSvc.setClass(activity, JmdnsService.class);
        activity.startService(startSvc);
    }
}
