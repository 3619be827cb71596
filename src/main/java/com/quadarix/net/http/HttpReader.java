/*
 * Streams a remote HTTP resource from a chosen byte offset and records what the server returned.
 * Each seek drops any open connection and opens a new one with a Range header. On a 2xx reply it
 * fills options.response and keeps the body stream; read then pulls bytes from that stream and
 * close releases it. read returns -1 until a seek has succeeded and again after close, so seek
 * must come first.
 */
package com.quadarix.net.http;

import android.util.Log;

import com.quadarix.proxy.ProxyResult;
import com.quadarix.net.util.LongParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpReader {
    /**
     * Holds both the request settings (options.info) and what the latest successful seek learned
     * (options.response); each seek overwrites the response fields.
     */
    public ProxyResult options = new ProxyResult();

    private HttpURLConnection connection = null;
    private InputStream inputStream = null;

    public HttpReader(String url) {
        this(url, 5000, 5000, "", "");
    }

    /**
     * Zero timeouts fall back to 5000 ms and an empty user agent to a fixed browser string;
     * userAgent must not be null because equals is called on it.
     */
    public HttpReader(String url, int connectTimeout, int readTimeout,
            String userAgent, String referer) {
        options.info.url = url;
        options.info.connectTimeout = connectTimeout;
        if (options.info.connectTimeout == 0)
            options.info.connectTimeout = 5000;
        options.info.readTimeout = readTimeout;
        if (options.info.readTimeout == 0)
            options.info.readTimeout = 5000;
        options.info.userAgent = userAgent;
        if (options.info.userAgent.equals(""))
            options.info.userAgent = "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.12 (KHTML, like Gecko) Maxthon/3.0 Chrome/18.0.966.0 Safari/535.12";
        options.info.referer = referer;
    }

    public int read(byte[] buffer, int byteOffset, int byteCount)
            throws IOException {
        // Null until seek succeeds, so reads before that or after close report end of stream.
        if (inputStream != null) {
            return inputStream.read(buffer, byteOffset, byteCount);
        }
        return -1;
    }

    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            inputStream = null;
        }
    }

    public void seek(long startPos) throws IOException {
        int responseCode;

        Log.i("HttpReader", "seek ======> startPos[" + startPos + "], url["
                + options.info.url + "]");

        // Closing first drops any earlier connection, so repeated seeks don't leave streams open.
        close();

        URL url = new URL(options.info.url);
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(options.info.connectTimeout);
        connection.setReadTimeout(options.info.readTimeout);

        StringBuilder sb = new StringBuilder();
        sb.append("bytes=");
        sb.append(startPos);
        sb.append("-");
        // An open-ended range: startPos 1000 asks for "bytes=1000-", everything from byte 1000 to
        // the end.
        connection.setRequestProperty("Range", sb.toString());

        options.info.position = startPos;

        responseCode = connection.getResponseCode();
        // A 200 means the server ignored the range and sends the whole body from byte 0; a 206
        // keeps position at startPos.
        if (responseCode == 200)
            options.info.position = 0;
        if (responseCode >= 200 && responseCode < 300) {

            // 输出response头部信息
            Log.i("HttpReader", "Remote HttpResponse====>");
            Log.i("HttpReader", connection.getHeaderFields().toString());

            options.response.url = connection.getURL().toString();
            if (!options.response.url.startsWith("http://") && !options.response.url.startsWith("https://")) {
                if (options.response.url.startsWith("/")) {
                    options.response.url = HttpUtil
                            .getBaseUrl(options.info.url)
                            + options.response.url.substring(1);
                } else {
                    options.response.url = HttpUtil
                            .getBaseUrl(options.info.url)
                            + options.response.url;
                }
            }
            options.response.contentType = connection.getContentType();
            options.response.inputStream = connection.getInputStream();

            String transferEncoding = connection
                    .getHeaderField("Transfer-Encoding");
            if (transferEncoding != null
                    && transferEncoding.equalsIgnoreCase("chunked")) {
                options.response.chunked = true;
                options.response.contentLength = -1;
            } else {
                // 优先使用这种
                options.response.contentLength = connection.getContentLength();
                // getContentLength gives -1 when the length is absent or too big for an int, so
                // the header is parsed as a long; an unparsable value becomes 0, and a missing one
                // marks the reply as chunked with length left at -1.
                if (options.response.contentLength == -1) {
                    String contentLengthStr = connection
                            .getHeaderField("Content-Length");
                    if (contentLengthStr != null
                            && !contentLengthStr.equals("")) {
                        try {
                            options.response.contentLength = LongParser
                                    .parseLong(contentLengthStr);
                        } catch (java.lang.NumberFormatException ex) {
                            options.response.contentLength = 0;
                        }
                    } else {
                        options.response.chunked = true;
                    }
                }
            }
            Log.i("HttpReader",
                    "seek ======> end: contentLength["
                            + options.response.contentLength + "]");

            inputStream = connection.getInputStream();
        } else {
            
            // Any non-2xx code waits 200 ms, releases the connection and throws an IOException
            // carrying the code.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            close();

            throw new IOException("HTTP responseCode=" + responseCode);
        }
    }

}
