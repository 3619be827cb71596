/*
 * Static helpers for the proxy's HTTP side. Factory methods build outgoing
 * com.quadarix.http.HttpResponse2 objects for HTML, typed text or streamed bodies. extractBaseUrl
 * trims a URL to its base, and openConnection prepares and connects an HttpURLConnection. The
 * public static timeouts are mutable state shared by every openConnection call that passes no
 * positive timeout.
 */
package com.quadarix.stream.http;

import android.util.Log;

import com.quadarix.http.HttpResponse2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpUtil
{

    /**
     * In milliseconds, applied by openConnection whenever its timeout argument is zero or less.
     */
    public static int connectTimeout = 5000;
    public static int readTimeout = 5000;

    public static int defaultStatus = -1;

    /**
     * Builds a text/html reply marked to close the connection. Only the Server string differs from
     * createResponse: it ends in HTTP/1.0 rather than HTTP/1.1.
     */
    public static HttpResponse2 createHtmlResponse(int status, String body)
    {
        HttpResponse2 response = new HttpResponse2();
        response.init();
        response.setServer("Linux/2.6.34-g4150423-dirty HTTP/1.0"); 
        response.setContentType("text/html");
        response.setBody(body, true);
        response.setConnection("Close");
        response.setStatusCode(status);
        return response;
    }

    public static HttpResponse2 createResponse(int status, String body,
            String contentType)
    {
        HttpResponse2 response = new HttpResponse2();
        response.init();
        response.setServer("Linux/2.6.34-g4150423-dirty HTTP/1.1"); 
        response.setContentType(contentType);
        response.setBody(body, true);
        response.setConnection("Close");
        response.setStatusCode(status);
        return response;
    }

    /**
     * Passes inputStream through as the body stream without reading it. chunked only adds a
     * Transfer-Encoding header, and no content length is set here.
     */
    public static HttpResponse2 createStreamResponse(int status, boolean chunked,
            InputStream inputStream)
    {
        HttpResponse2 response = new HttpResponse2();
        response.init();
        response.setServer("Linux/2.6.34-g4150423-dirty"); 
        if (chunked)
        {
            response.addHeader("Transfer-Encoding", "Chunked");
        }
        response.setBodyStream(inputStream);
        response.setConnection("close");
        response.setStatusCode(status);
        return response;
    }

    public static String extractBaseUrl(String url)
    {
        String baseUrl = url;
        if (baseUrl == null || baseUrl.equals(""))
        {
            baseUrl = "";
        }
        else
        {
            int endPos = -1;
            if (baseUrl.startsWith("http://"))
            {
                endPos = baseUrl.substring(7).indexOf("/");
                if (endPos != -1)
                {
                    endPos += 7;
                }
                System.out.print("url.substring(7)" + baseUrl.substring(7)
                        + ", endPos :" + endPos + "\n");
            }
            else
            {
                endPos = baseUrl.indexOf("/");
            }

            if (endPos != -1)
            {
                baseUrl = baseUrl.substring(0, endPos + 1);
            }
        }

        // Guarantees a trailing slash so callers can append a relative path directly.
        if (!baseUrl.endsWith("/"))
        {
            baseUrl += "/";
        }

        return baseUrl;
    }

    /**
     * Returns a connected HttpURLConnection, or null when the URL is malformed or connecting
     * fails, with the exception printed rather than thrown. The status code is not read here, so
     * the caller must check it.
     */
    public static HttpURLConnection openConnection(String url_, long startPos,
            String userAgent, String referer, int timeout)
    {
        HttpURLConnection connection = null;

        try
        {
            URL url = new URL(url_);
            try
            {
                if (null != url)
                {
                    connection = (HttpURLConnection) url.openConnection();
                    if (connection != null)
                    {
                        // A positive timeout sets both the connect and read limits.
                        if (timeout > 0)
                        {
                            connection.setConnectTimeout(timeout);
                            connection.setReadTimeout(timeout);
                        }
                        else
                        {
                            connection.setConnectTimeout(connectTimeout);
                            connection.setReadTimeout(readTimeout);
                        }

                        if (startPos > 0)
                        {
                            // Sends an open-ended range from the offset, e.g. startPos 2048 sends
                            // "bytes=2048-". An offset of 0 or less sends none.
                            String range = "bytes=" + startPos + "-";
                            connection.addRequestProperty("Range", range);
                        }

                        // User-Agent and Referer are added only when non-empty, so null or ""
                        // leaves them out of the request properties.
                        if (null != userAgent && userAgent.length() > 0)
                        {
                            connection.addRequestProperty("User-Agent",
                                    userAgent);
                        }

                        if (null != referer && referer.length() > 0)
                        {
                            connection.addRequestProperty("Referer", referer);
                        }

                        Log.i("HttpUtil", "Remote HTTPRequest====>");
                        // Request properties can only be read before connect, so they are logged
                        // here.
                        if (connection.getRequestProperties() != null &&
                        	!connection.getRequestProperties().isEmpty() )
                        {
                            Log.i("HttpUtil", connection.getRequestProperties()
                                    .toString());
                        }
                        else
                        {
                            Log.i("HttpUtil", "conn.getRequestProperties() is null");
                        }

                        connection.connect();
                    }
                    else
                    {
                        Log.i("HttpUtil", "openConnection is null");
                    }
                }
            } catch (IOException e)
            {
                e.printStackTrace();
                connection = null;
            }
        } catch (MalformedURLException e1)
        {
            e1.printStackTrace();
            connection = null;
        }

        return connection;
    }
}
