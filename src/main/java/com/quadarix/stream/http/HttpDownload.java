/*
 * Downloads one URL over HttpURLConnection for streaming. The constructors store settings in a
 * RequestConfig. open issues the request from a byte offset and, on a 2xx status, hands the
 * connection to ResponseInfo, whose body stream then feeds read. Any other status closes
 * everything and throws. open closes the previous connection first, so one instance can be
 * reopened at new offsets. read returns -1 before a successful open or after close.
 */
package com.quadarix.stream.http;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class HttpDownload
{
    public RequestConfig config = new RequestConfig();
    public ResponseInfo responseInfo = new ResponseInfo();
    public HttpURLConnection connection = null;

    private InputStream inputStream = null;

    public HttpDownload(String url_)
    {
        // Passes 5000 ms for both timeouts, and the empty User-Agent makes RequestConfig
        // substitute its default one.
        this(url_, 5000, 5000, "", "");
    }

    public HttpDownload(String url_, int connectTimeout_, int recvTimeout_,
            String userAgent, String referer)
    {
        config.configure(url_, connectTimeout_, recvTimeout_, userAgent, referer);
    }

    public int read(byte[] byteBuffer, int byteOffset, int byteCount)
            throws IOException
    {
        if (this.inputStream != null)
        {
            return this.inputStream.read(byteBuffer, byteOffset, byteCount);
        }

        return -1;
    }

    public void close()
    {
        // The body stream is closed before the connection is disconnected, and a failure while
        // closing is printed and ignored. Both fields are cleared, so close can be called again.
        if (this.inputStream != null)
        {
            try
            {
                this.inputStream.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            this.inputStream = null;
        }
        if (this.connection != null)
        {
            this.connection.disconnect();
            this.connection = null;
        }
    }

    public void open(long startPos) throws IOException
    {
        Log.i("HttpDownload", "Open ======> startPos[" + startPos + "], url["
                + this.config.url + "]");
        // Releases any earlier stream and connection, so a repeated open does not leave the
        // previous connection open.
        this.close();

        URL url = new URL(this.config.url);
        this.connection = (HttpURLConnection) url.openConnection();
        this.connection.setConnectTimeout(this.config.connectTimeout);
        this.connection.setReadTimeout(this.config.readTimeout);

        // Sends an open-ended range from the offset, e.g. startPos 1000 sends "bytes=1000-". At 0
        // no Range header is sent and the whole resource is requested.
        if (startPos > 0)
        {
            String range = "bytes=";
            range += startPos;
            range += "-";
            this.connection.setRequestProperty("Range", range);
        }

        Log.i("HttpDownload",
                " ======> request_.userAgent[" + this.config.userAgent + "]");
        this.connection.setRequestProperty("User-Agent", this.config.userAgent);

        this.config.startPos = startPos;

        // getResponseCode sends the request and waits for the status line, within the configured
        // timeouts.
        int responseCode = this.connection.getResponseCode();

        if (responseCode >= 200 && responseCode < 300)
        {
            Log.i("HttpDownload", "Remote HttpResponse====>");

            Map<String, List<String>> map = this.connection.getHeaderFields();
            Iterator<Map.Entry<String, List<String>>> iterator = map.entrySet()
                    .iterator();
            int size = map.size();
            // Walks the header map once and logs each entry as key:first value. The status line
            // arrives under a null key and is logged as its value alone.
            for (int i = 0; i < size; ++i)
            {
                Map.Entry<String, List<String>> item = iterator.next();
                String headerKey = item.getKey();
                String headerValue = "";
                if (headerKey != null)
                {
                    headerValue += headerKey;
                    headerValue += ":";
                }
                List<String> list = item.getValue();
                if (list.size() > 0)
                {
                    headerValue += list.get(0);
                }
                if (headerValue.equals(""))
                {
                    headerValue += "\r\n";
                }
                Log.i("HttpDownload", headerValue);
            }

            this.responseInfo.readResponse(this.connection, this.config.url);
            if (this.responseInfo.chunked)
            {
                Log.i("HttpDownload", "Open ======> end: contentLength[ isChunked]");
            }
            else
            {
                Log.i("HttpDownload", "Open ======> end: contentLength["
                    + this.responseInfo.contentLength + "]");
            }
            
            this.inputStream = this.responseInfo.inputStream;
        }
        else
        {
            try
            {
                Thread.sleep(200);
            }
            catch ( InterruptedException e )
            {
                e.printStackTrace();
            }

            // Releases the connection before throwing, so after a failed open read returns -1.
            this.close();

            throw new IOException("HTTP responseCode=" + responseCode);
        }
    }
}
