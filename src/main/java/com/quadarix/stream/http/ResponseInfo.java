/*
 * Captures what a streaming download needs from an opened HttpURLConnection. readResponse records
 * the final URL, content type, body stream, whether the length is unknown, the length itself and a
 * byte-range string. HttpDownload calls it after a 2xx status and then reads from inputStream.
 */
package com.quadarix.stream.http;

import com.quadarix.proxy.util.IdGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class ResponseInfo
{
    public int status = -3;
    public String url = "";
    public String range = "";

    public String contentType = "";
    public long contentLength = 0;
    public boolean chunked = false;
    public InputStream inputStream = null;

    public void readResponse(HttpURLConnection connection, String url_)
            throws IOException
    {

        this.url = connection.getURL().toString();

        // A final URL without an http or https scheme is resolved against the requested url_. A
        // leading slash is dropped because the base already ends in one.
        if (!this.url.startsWith("http://") && !this.url.startsWith("https://"))
        {
            if (this.url.startsWith("/"))
            {
                this.url = HttpUtil.extractBaseUrl(url_)
                        + this.url.substring(1);
            }
            else
            {
                this.url = HttpUtil.extractBaseUrl(url_) + this.url;
            }
        }

        this.contentType = connection.getContentType();

        this.inputStream = connection.getInputStream();

        String transferEncoding = connection.getHeaderField("Transfer-Encoding");
        if (transferEncoding != null && transferEncoding.equalsIgnoreCase("chunked"))
        {
            this.chunked = true;
            this.contentLength = -1;
        }
        else
        {
            // getContentLength returns an int and gives -1 when the length is missing or too large
            // for an int, so the header is re-read and parsed as a long. A bad number leaves 0,
            // and a missing header marks the body chunked while the length stays -1.
            this.contentLength = connection.getContentLength();
            if (this.contentLength == -1)
            {
                String length = connection.getHeaderField("Content-Length");
                if (length != null && !length.equals(""))
                {
                    try
                    {
                        this.contentLength = IdGenerator.parseLong(length);
                    }
                    catch (NumberFormatException e)
                    {
                        this.contentLength = 0;
                    }
                }
                else
                {
                    this.chunked = true;
                }
            }
        }

        this.range = connection.getHeaderField("Content-Range");
        if (this.range == null)
        {
            // When the server sent no Content-Range, a full range is built, e.g. length 1000 gives
            // "bytes 0-999/1000". An unknown or zero length gives "".
            if ( this.contentLength > 0 )
            {
                this.range = "bytes 0-" 
                           + (this.contentLength - 1) 
                           + "/" 
                           + this.contentLength;
            }
            else
            {
                this.range = "";
            }
        }
    }
}
