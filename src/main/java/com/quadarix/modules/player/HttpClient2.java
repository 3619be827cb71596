/*
 * Performs one HTTP request per call with Apache HttpClient and returns the whole body, decoded as
 * UTF-8. Each call builds its own client and shuts down its connection manager afterwards, so no
 * connection is reused between calls. All the single-argument names pass mode 0 and no parameters
 * to fetchWithParams.
 */
package com.quadarix.modules.player;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

/**
 * Fetches a page and returns its body as one string; any failure or a status other than 200 gives
 * "Error", never null. The several names are the ones its callers use for the same GET.
 */
public class HttpClient2 {
  private static final String TAG = "HttpClient2";
  private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.12 (KHTML, like Gecko) Maxthon/3.0 Chrome/18.0.966.0 Safari/535.12";

  public static String fetch(String url) {
    return fetchWithParams(url, null, 0);
  }

  public static String getPage(String url) {
    return fetch(url);
  }

  public static String getContent(String url) {
    return fetch(url);
  }

  public static String doGet(String url) {
    return fetch(url);
  }

  public static String getString(String url) {
    return fetch(url);
  }

  public static String get(String url) {
    return fetch(url);
  }

  public static String request(String url, Map params, int mode) {
    return fetchWithParams(url, params, mode);
  }

  /**
   * Mode 1 posts the rule variables as a form to the url; any other mode is a plain GET.
   */
  public static String fetchWithParams(String url, Map params, int mode) {
    HttpClient httpClient = new DefaultHttpClient();
    // Only the connect timeout of 8000 ms is set here; no read timeout is configured.
    HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 8000);
    try {
      HttpRequestBase request;
      if (mode == 1) {
        HttpPost post = new HttpPost(url);
        ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (params != null) {
          // Keys and values are turned into strings with toString, so a null value throws and the
          // call returns "Error".
          for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            pairs.add(new BasicNameValuePair(entry.getKey().toString(), entry.getValue().toString()));
          }
        }
        // The form body is URL-encoded as UTF-8.
        post.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
        request = post;
      } else {
        request = new HttpGet(url);
      }
      request.addHeader(HTTP.USER_AGENT, USER_AGENT);
      // Asks for gzip; the body is unwrapped only when the reply's Content-Encoding is exactly
      // "gzip".
      request.addHeader("Accept-Encoding", "gzip");
      HttpResponse response = httpClient.execute(request);
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        Log.i(TAG, "http " + response.getStatusLine().getStatusCode() + " " + url);
        return "Error";
      }
      InputStream in = response.getEntity().getContent();
      Header encoding = response.getEntity().getContentEncoding();
      if (encoding != null && encoding.getValue().equals("gzip")) {
        in = new GZIPInputStream(in);
      }
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
      StringBuilder body = new StringBuilder();
      // readLine drops the line breaks, so a body of "a\nb" comes back as "ab".
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        body.append(line);
      }
      reader.close();
      return body.toString();
    } catch (Exception e) {
      Log.w(TAG, "fetch failed: " + url, e);
      return "Error";
    } finally {
      // Runs after the body has been read or the error logged, whichever path returns.
      httpClient.getConnectionManager().shutdown();
    }
  }
}
