/*
 * Runnable whose run() hands its thread to the owning SingleFileBuffer's download loop.
 */
package com.quadarix.proxy;

class DataThreadTask implements Runnable {
    final SingleFileBuffer buffer;

    DataThreadTask(SingleFileBuffer owner) {
        super();
        buffer = owner;
    }

    @Override
    public void run() {
        buffer.downloadLoop();
    }
}
