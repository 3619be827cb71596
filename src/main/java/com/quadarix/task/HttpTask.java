/*
 * Downloads one URL through a SingleFileBuffer as a schedulable task. Other threads poll its
 * flags: headerReady is set once open returns a response, and done is set once doWork ends,
 * whether it succeeded or not.
 */
package com.quadarix.task;

import android.util.Log;

import com.quadarix.http.HttpResponse2;
import com.quadarix.proxy.SingleFileBuffer;

public class HttpTask extends Task
{
  SingleFileBuffer downloader = null;
  String url = "";
  long offset = 0L;
  HttpResponse2 response = null;
  boolean headerReady = false;
  boolean done = false;

  public void doWork() {
    Log.i("HttpTask", "doWork ======>");
    // 4194304 bytes is 4 MiB.
    this.downloader.setBufferSize(4194304L);
    this.response = this.downloader.open(1, this.url, 0L);
    if (null != this.response) {
      this.headerReady = true;
      this.downloader.runDownload();
    }
    this.done = true;
    Log.i("HttpTask", "doWork end ======>");
  }

  /**
   * The URL doubles as the task key, so the scheduler's findTask looks this task up by URL. reset
   * discards any previous download first.
   */
  public void setSource(String url, long offset) {
    super.setKey(url);
    reset();
    this.url = url;
    this.offset = offset;
  }

  public void cancel()
  {
    if (null != this.downloader)
    {
      this.downloader.close();
    }
  }

  public void reset()
  {
    if (null != this.downloader)
    {
      this.downloader.close();
    }
    // Each reset creates a fresh buffer, so a reference taken earlier from getDownloader no longer
    // follows this task.
    this.downloader = new SingleFileBuffer();
    this.response = null;
    this.headerReady = false;
    this.done = false;
  }

  public boolean isDone()
  {
    // True only after doWork has finished, the buffer reports no error, and its stats mark the
    // download as ended.
    if ((this.done == true) && (!this.downloader.isError()) && (this.downloader.stats.downloadEnd)) {
      return true;
    }

    return false;
  }

  public SingleFileBuffer getDownloader()
  {
    return this.downloader;
  }

  public HttpResponse2 waitHeaderComplete() {
    Log.i("HttpTask", "waitHeaderComplete ======>");
    synchronized (this) {
      // Polls with a 100 ms timed wait. Returns null when open produced no response, because done
      // is then set without headerReady.
      while (((!this.done) && (!this.headerReady))) {
        try {
          wait(100L);
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
    Log.i("HttpTask", "waitHeaderComplete end======>");
    return this.response;
  }
}
