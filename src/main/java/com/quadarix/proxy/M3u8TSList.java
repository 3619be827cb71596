/*
 * Serves live-playlist segments. items holds one TsItem per registered id with its original URL.
 * process opens a new SingleFileBuffer for the requested item, with a buffer size argument of
 * 4194304 (4 MiB), and attaches a TsResponseStream reading from it. Only one item is open at a
 * time, since the previous stream and buffer are closed first. Buffer events go to the current
 * handler unchanged, and the buffering state passed in by the processor is ignored.
 */
package com.quadarix.proxy;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quadarix.http.HttpResponse2;

import java.util.ArrayList;

public class M3u8TSList implements BufferListener {

    ArrayList items;
    TsItem currentItem;
    TsResponseStream currentStream;
    Handler handler;

    public M3u8TSList() {
        items = new ArrayList();
        currentItem = null;
        currentStream = null;
        handler = null;
    }

    /**
     * Returns -1 when no item is open, which the response stream hands back as end of data.
     */
    final int readBuffered(byte[] buffer, int offset, int count) {
        int ret = -1;
        if (currentItem != null && currentItem.buffer != null)
            ret = currentItem.buffer.read(buffer, offset, count);
        return ret;
    }

    /**
     * Linear search that returns the first item with this id, or -1 if there is none.
     */
    private int indexOfId(int itemId) {
        int ret = -1;
        int length = items.size();
        for (int i = 0; i < length; ++i) {
            TsItem curItem = (TsItem) items.get(i);
            if (curItem.getId() == itemId) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    private void stopCurStream() {
        Log.i("M3u8TSList", "StopCurStream =======>");
        if (currentStream != null) {
            currentStream.close();
            currentStream = null;
        }
        Log.i("M3u8TSList", "StopCurStream end =======>");
    }

    private void stopBuffer() {
        Log.i("M3u8TSList", "StopBuffer =======>");
        if (currentItem != null && currentItem.buffer != null) {
            currentItem.buffer.close();
            currentItem.buffer = null;
        }
        currentItem = null;
        Log.i("M3u8TSList", "StopBuffer end=======>");
    }

    final int available() {
        int ret = 0;
        if (currentItem != null && currentItem.buffer != null)
            ret = currentItem.buffer.getReadableSize();
        return ret;
    }

    /**
     * The old stream is detached before its buffer is closed, so a pending reader gets -1 instead
     * of reading from a closing buffer. An unknown id, or a buffer that fails to open, returns
     * null, and HttpAgent then answers with a 404 page.
     */
    public HttpResponse2 process(int itemId, Handler handler) {
        Log.i("M3u8TSList", "Process =======>");
        HttpResponse2 response = null;
        this.handler = handler;
        stopCurStream();
        stopBuffer();
        int tsIndex = indexOfId(itemId);
        if (tsIndex != -1) {
            currentItem = (TsItem) items.get(tsIndex);
            currentItem.buffer = new SingleFileBuffer();
            currentItem.buffer.setListenerWithBufferSize(this, 4194304L);
            response = currentItem.buffer.open(0, currentItem.url, 0L);

            if (response != null) {
                currentStream = new TsResponseStream(this, this);

                response.setStream(currentStream);
            } else {
                Log.i("M3u8TSList", "Process =======>ret == null");
            }
        } else {
            Log.i("M3u8TSList", "Process err=======>bad id: " + itemId);
        }
        Log.i("M3u8TSList", "Process end=======>");
        return response;
    }

    /**
     * Closes the buffers of all items and empties the list. After this every id is unknown, and
     * process returns null until new items are added.
     */
    public void stop() {
        Log.i("M3u8TSList", "Stop =======>");
        stopCurStream();
        stopBuffer();
        int length = items.size();
        for (int i = 0; i < length; ++i) {
            TsItem item = (TsItem) items.get(i);
            if (item.buffer != null) {
                item.buffer.close();
                item.buffer = null;
            }
        }
        items.clear();
        Log.i("M3u8TSList", "Stop end=======>");
    }

    /**
     * Intentionally empty: buffering state has no effect on this list.
     */
    public void setBuffering(int status) {
    }

    @Override
    public void onMessage(Message msg) {
        if (handler != null)
            handler.sendMessage(msg);
    }

    /**
     * Items are appended without a duplicate check; indexOfId then finds only the first item with
     * a given id.
     */
    public void addItem(String url, int itemId) {
        TsItem item = new TsItem(this);

        item.setIdAndUrl(itemId, url);
        items.add(item);
    }
}
