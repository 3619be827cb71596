/*
 * Calls LogCatHelper.getInstance().start() on its own thread, keeping a reference to the service
 * passed in.
 */
package com.quadarix.modules.log;

class LogcatStarter extends Thread {
    final UploadLogcatService service;

    LogcatStarter(UploadLogcatService service) {
        super();
        this.service = service;
    }

    @Override
    public void run() {
    	LogCatHelper.getInstance().start();
    }

}
