/*
 * Serves the segments of one playlist, one at a time. open closes whatever was being served, finds
 * the segment by request id, opens a SingleFileBuffer on its original URL, and returns a response
 * whose body is a ResponseStream reading back through read and available. Messages the list
 * receives as a MessageCallback are relayed to the handler given to the latest open. stop releases
 * every reader and empties the list.
 */
package com.quadarix.proxy;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quadarix.http.HttpResponse2;

import java.util.ArrayList;

public class TsSegmentList implements MessageCallback {

    /**
     * TsSegment entries in insertion order; ids are matched by linear search.
     */
    ArrayList segments = new ArrayList();
    TsSegment current = null;
    ResponseStream stream = null;

    Handler handler = null;

    /**
     * Returns -1 when nothing is open, for example after stop or after open was given an unknown
     * id.
     */
    final int read(byte[] b, int off, int len) {
        if (this.current != null && this.current.reader != null) {
            return this.current.reader.read(b, off, len);
        }
        return -1;
    }

    final int available() {
        if (this.current != null && this.current.reader != null) {
            return this.current.reader.availableBytes();
        }
        return 0;
    }

    public HttpResponse2 open(int id, Handler handler) {
        Log.i("M3u8TSList", "Process =======>");
        HttpResponse2 retRes = null;
        this.handler = handler;

        // The previous stream is closed before its reader, so at most one segment is buffered at a
        // time.
        this.closeStream();
        this.stopBuffer();

        int index = this.indexOf(id);
        if (index != -1) {
            this.current = (TsSegment) this.segments.get(index);
            this.current.reader = new SingleFileBuffer();
            this.current.reader.setListener(this, 4 * 1024 * 1024);
            retRes = this.current.reader.open(this.current.url, 0);
            if (retRes != null) {
                this.stream = new ResponseStream(this, this);
                // The body reads through this list's read and available, which delegate to the
                // current segment's reader.
                retRes.setContentStream(this.stream);
            } else {
                Log.i("M3u8TSList", "Process =======>ret == null");
            }
        } else {
            Log.i("M3u8TSList", "Process err=======>bad id: " + id);
        }

        Log.i("M3u8TSList", "Process end=======>");

        return retRes;
    }

    public void stop() {
        Log.i("M3u8TSList", "Stop =======>");
        this.closeStream();
        this.stopBuffer();
        int segCount = this.segments.size();
        // Readers of segments other than the current one are closed too.
        for (int i = 0; i < segCount; ++i) {
            TsSegment ts = (TsSegment) this.segments.get(i);
            if (ts.reader != null) {
                ts.reader.close();
                ts.reader = null;
            }
        }
        // Once the list is cleared, open finds no id and returns null until segments are added
        // again.
        this.segments.clear();
        Log.i("M3u8TSList", "Stop end=======>");
    }

    public void buffer(int ms) {
        Log.i("M3u8TSList", "Buffeing =======>" + ms);
        if (this.current != null && this.current.reader != null) {
            this.current.reader.setBuffering(ms);
        }
        Log.i("M3u8TSList", "Buffeing end=======>");
    }

    @Override
    public void onMessage(Message msg) {
        // Messages that arrive before the first open are dropped.
        if (this.handler != null) {
            this.handler.sendMessage(msg);
        }
    }

    public void addSegment(String url, int id) {
        TsSegment segment = new TsSegment(this);
        segment.setSegment(id, url);
        this.segments.add(segment);
    }

    /**
     * Returns the position of the first segment whose id matches, or -1; with duplicate ids the
     * earliest one wins.
     */
    private int indexOf(int index) {
        int ret = -1;
        int count = this.segments.size();
        for (int i = 0; i < count; ++i) {
            TsSegment ts = (TsSegment) this.segments.get(i);
            int inner_index = ts.getIndex();
            if (inner_index == index) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    private void closeStream() {
        Log.i("M3u8TSList", "StopCurStream =======>");
        if (this.stream != null) {
            this.stream.close();
            this.stream = null;
        }
        Log.i("M3u8TSList", "StopCurStream end =======>");
    }

    private void stopBuffer() {
        Log.i("M3u8TSList", "StopBuffer =======>");
        if (this.current != null && this.current.reader != null) {
            this.current.reader.close();
            this.current.reader = null;
        }

        this.current = null;

        Log.i("M3u8TSList", "StopBuffer end=======>");
    }


}
