/*
 * Performs a GET and collects the whole text body and the parts of the final URL into this
 * package's HttpResponse2. sendRequest remembers the URL in lastUrl and opens the connection
 * through HttpUtil. parseResponse reads the body in the response's declared charset and resolves a
 * relative final URL against lastUrl, so successive calls on one instance share that field.
 */
package com.quadarix.stream.http;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Vector;

public class HttpRequester
{
    private String lastUrl;
    private String charset;

    public HttpRequester()
    {
        // Fallback charset for bodies whose Content-Type names none.
        this.charset = Charset.defaultCharset().name();
    }
    
    private HttpResponse2 sendRequest(String url, String method, Map params,
                Map data, int timeout)
    {
        Log.i("HttpRequester", "send [" + url + "]");
        this.lastUrl = url;

        HttpURLConnection conn = null;
        
        // Start offset 0 means no Range header, and a timeout of zero or less makes HttpUtil use
        // its static defaults. A null result means a malformed URL or a connection failure.
        conn = HttpUtil.openConnection( url, 
                        0, 
                        "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.31 "
                        + "(KHTML, like Gecko) Chrome/26.0.1410.64 Safari/537.31", 
                        "", timeout );

        if ( null == conn )
        {
            return null;
        }

        return parseResponse(url, conn);
    }
    
    private HttpResponse2 parseResponse(String url, HttpURLConnection conn)
    {
        HttpResponse2 response = new HttpResponse2();   
        try
        {   
            Log.i("HttpRequester", "Response [" + conn.getResponseCode() + "]");
            
            // HttpURLConnection throws IOException here for statuses of 400 and above, and that
            // exception reaches the caller through sneakyThrow.
            InputStream inputStream = conn.getInputStream();     
            String charset = this.charset;
            String contentType = conn.getContentType();
            if (contentType != null && contentType.toLowerCase().contains("charset="))
                charset = contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charset));

            response.lines = new Vector();
            StringBuffer stringbuffer = new StringBuffer();
            
            String line;
            for(line = reader.readLine(); line != null; line = reader.readLine())
            {
                response.lines.add(line);
                // Every line, including the last, is followed by CRLF in body, so line endings
                // come out as "\r\n".
                stringbuffer.append(line).append("\r\n");
            }

            reader.close();
            
            response.url = url;
            // These fields come from conn.getURL(), which after redirects can differ from the
            // requested url stored in response.url.
            response.defaultPort = conn.getURL().getDefaultPort();
            response.file = conn.getURL().getFile();
            response.host = conn.getURL().getHost();
            response.fullUrl = conn.getURL().toString();
            
            if ( !response.fullUrl.startsWith("http://") && !response.fullUrl.startsWith("https://"))
            {
                if ( response.fullUrl.startsWith("/") )
                {
                    response.fullUrl = extractBaseUrl(this.lastUrl) 
                            + response.fullUrl.substring(1);
                }
                else
                {
                    response.fullUrl = extractBaseUrl(this.lastUrl) 
                            + response.fullUrl;
                }
            }
            
            response.path = conn.getURL().getPath();
            response.port = conn.getURL().getPort();
            response.protocol = conn.getURL().getProtocol();
            response.query = conn.getURL().getQuery();
            response.fragment = conn.getURL().getRef();
            response.userInfo = conn.getURL().getUserInfo();
            response.body = stringbuffer.toString();
            response.charset = charset;
            response.statusCode = conn.getResponseCode();
            response.statusMessage = conn.getResponseMessage();
            response.contentType = conn.getContentType();
            response.method = conn.getRequestMethod();
            response.connectTimeout = conn.getConnectTimeout();
            response.readTimeout = conn.getReadTimeout();
            return response;
        }
        catch(IOException ie)
        {
            throw sneakyThrow(ie);
        }
        finally
        {
            if(conn != null)
            {
                // Disconnects on success and on failure alike, after the body has been read into
                // memory.
                conn.disconnect();
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    private static String extractBaseUrl( String url )
    {
        String baseUrl = url;
        if ( baseUrl == null || baseUrl.equals("") )
        {
            baseUrl = "";
        }
        else
        {
            int endPos = -1;
            if ( baseUrl.startsWith("http://") )
            {
                endPos = baseUrl.substring(7).indexOf("/");
                if ( endPos != -1 )
                {
                    endPos += 7;
                }
                System.out.print("url.substring(7)" + baseUrl.substring(7) + ", endPos :"+ endPos + "\n");
            }
            else
            {
                endPos = baseUrl.indexOf("/");
            }
            
            if ( endPos != -1 )
            {
                baseUrl = baseUrl.substring(0, endPos + 1);
            }
        }
        
        if ( !baseUrl.endsWith("/") )
        {
            baseUrl += "/";
        }
        
        return baseUrl;
    }
    
    /**
     * sneakyThrow lets the IOException from parseResponse escape. A null return means the
     * connection could not be opened.
     */
    public HttpResponse2 get( String url, int timeout ) throws IOException
    {
        return sendRequest(url, "GET", null, null, timeout);
    }
    
}
