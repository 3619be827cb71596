/*
 * Serves VOD segments whose downloads the WorkScheduler has prefetched. process finds the
 * segment's task by URL, activates it, waits for its headers, and exposes the task's download
 * buffer through a StreamResponseStream attached to the response. Only one segment is current at a
 * time; the previous stream is closed and its buffer unhooked first. As the buffer's listener, it
 * also turns message 1028 into an absolute position and total duration, and forwards messages to
 * the handler only while buffering is set.
 */
package com.quadarix.proxy;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quadarix.http.HttpResponse2;
import com.quadarix.task.HttpTask;
import com.quadarix.task.WorkScheduler;

public class M3u8StreamList
    implements BufferListener
{

    public M3u8StreamList()
    {
        stream = null;
        buffer = null;
        handler = null;
        task = null;
        totalDuration = 0.0D;
        segmentDuration = 0.0D;
        startTime = 0.0D;
        buffering = false;
        position = 0.0D;
    }

    /**
     * Returns -1 when no segment is current, which the response stream hands back as end of data.
     */
    final int readBuffered(byte buffer[], int offset, int count)
    {
        int ret = -1;
        if(this.buffer != null)
            ret = this.buffer.read(buffer, offset, count);
        return ret;
    }

    /**
     * Closing the stream makes its later reads return -1. The buffer is always set together with
     * the stream in process, so it is non-null here.
     */
    private void stopCurStream()
    {
        Log.i("M3u8TSList1", "StopCurStream =======>");
        if(stream != null)
        {
            stream.close();
            stream = null;
            buffer.setListener(null);
            buffer = null;
        }
        Log.i("M3u8TSList1", "StopCurStream end =======>");
    }

    final int available()
    {
        return buffer == null ? 0 : buffer.getReadableSize();
    }

    /**
     * Returns null when no task matches the URL or its headers fail, and HttpAgent then answers
     * with a 404 page. The old stream is stopped first, so at most one response reads from this
     * list.
     */
    public HttpResponse2 process(WorkScheduler manager, String url, double startOffset, double duration, Handler handler)
    {
        Log.i("M3u8TSList1", "Process =======>" + duration + "," + url);
        segmentDuration = duration;
        startTime = startOffset;
        this.handler = handler;
        stopCurStream();
        HttpTask newTask = (HttpTask)manager.findTask(url);
        HttpResponse2 response = null;
        if(newTask != null)
        {
            // The previous task is reset and its buffer unhooked before the new task is activated,
            // so the old download no longer reports through this listener.
            if(task != null)
            {
                task.reset();
                if(buffer != null)
                    buffer.setListener(null);
            }

            manager.activeTask(newTask);
            task = newTask;
            response = newTask.waitHeaderComplete();
            if(response != null)
            {
                buffer = newTask.getDownloader();
                buffer.setListener(this);
                stream = new StreamResponseStream(this, this);
                response.setStream(stream);
            } else
            {
                Log.i("M3u8TSList1", "Process =======>ret == null");
            }
        } else
        {
            Log.i("M3u8TSList1", "getTask null=======>");
        }
        Log.i("M3u8TSList1", "Process end=======>");
        return response;
    }

    public void stop()
    {
        Log.i("M3u8TSList1", "Stop =======>");
        stopCurStream();
        Log.i("M3u8TSList1", "Stop end=======>");
    }

    public void setTotalDuration(double totalDuration)
    {
        this.totalDuration = totalDuration;
    }

    public void setBuffering(int status)
    {
        Log.i("M3u8TSList1", "Buffeing =======>" + status);
        // Only status 1 turns buffering on. If a position is already known, a 1028 message with
        // arg2 set to -1 is sent at once, so onMessage reports the stored position unchanged.
        buffering = status == 1;
        if(buffering && position > 0.0D)
        {
            Message msg = new Message();
            msg.what = 1028;
            msg.arg1 = (int)position;
            msg.arg2 = -1;
            onMessage(msg);
        }
        Log.i("M3u8TSList1", "Buffeing end=======>" + buffering);
    }

    @Override
    public void onMessage(Message msg)
    {
        if(msg.what == 1028)
        {
            // Any arg2 other than -1 is a progress value scaled against 10800 within the current
            // segment. With startTime 20, segmentDuration 10 and arg2 5400, the position is 20 +
            // 54000 / 10800 = 25. Other message codes pass through unchanged.
            if(msg.arg2 != -1)
                position = startTime + (msg.arg2 * segmentDuration) / 10800D;
            msg.arg1 = (int)position;
            msg.arg2 = (int)totalDuration;
        }
        // Nothing reaches the handler while buffering is off, including messages other than 1028.
        if(handler != null && buffering)
            handler.sendMessage(msg);
    }

    StreamResponseStream stream;
    SingleFileBuffer buffer;
    Handler handler;
    HttpTask task;
    double totalDuration;
    double segmentDuration;
    double startTime;
    boolean buffering;
    double position;
}
