/*
 * Runnable whose run() hands its thread to the owning SingleFileBuffer's timer loop.
 */
package com.quadarix.proxy;

class TimerThreadTask implements Runnable {
    final SingleFileBuffer buffer;

    TimerThreadTask(SingleFileBuffer owner) {
        super();
        buffer = owner;
    }

    @Override
    public void run() {
        buffer.timerLoop();
    }
}
