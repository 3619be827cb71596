/*
 * Helpers shared by the HTTP code. Three factories build outgoing responses of the imported
 * HttpResponse2 type, getBaseUrl reduces a URL to a prefix ending in a slash, and openConnection
 * opens a configured connection. Each factory resets a fresh response, then sets server, content
 * type, body or stream, Connection and status. openConnection returns null on any failure, so
 * callers test for null instead of catching.
 */
package com.quadarix.net.http;

import android.util.Log;

import com.quadarix.http.HttpResponse2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpUtil {
	/**
	 * for http connection common use
	 */
	public static int unsetValue = -1;
	/**
	 * Mutable defaults that openConnection uses when its timeout argument is zero or negative.
	 */
	public static int defaultConnectTimeout = 5000;
	public static int defaultReadTimeout = 5000;

	/**
	 * 请求返回的response为文本
	 * 
	 * @param statusCode
	 * @param text
	 */
	public static HttpResponse2 newTextResponse(int statusCode, String text) {
		HttpResponse2 response = new HttpResponse2();
		response.reset();
		response.setServer("Linux/2.6.34-g4150423-dirty HTTP/1.0");
		response.setContentType("text/html");
		response.setContent(text, true);
		response.setConnection("Close");
		response.setStatusCode(statusCode);
		return response;
	}

	/**
	 * 请求返回的response为指定类型的文本
	 * 
	 * @param statusCode
	 * @param text
	 * @param contentType
	 */
	public static HttpResponse2 newTypedResponse(int statusCode, String text,
			String contentType) {
		HttpResponse2 response = new HttpResponse2();
		response.reset();
		// Differs from newTextResponse only in the caller's content type and an HTTP/1.1 server
		// string.
		response.setServer("Linux/2.6.34-g4150423-dirty HTTP/1.1");
		response.setContentType(contentType);
		response.setContent(text, true);
		response.setConnection("Close");
		response.setStatusCode(statusCode);
		return response;
	}

	/**
	 * 请求返回的response为文件流
	 * 
	 * @param statusCode
	 * @param isChunked
	 * @param stream
	 */
	public static HttpResponse2 newStreamResponse(int statusCode,
			boolean isChunked, InputStream stream) {
		HttpResponse2 response = new HttpResponse2();
		response.reset();
		response.setServer("Linux/2.6.34-g4150423-dirty HTTP/1.0");
		response.setContentType("application/octet-stream");
		// Transfer-Encoding is set only for chunked streams; no content length is set here.
		if (isChunked) {
			response.setHeader("Transfer-Encoding", "Chunked");
		}
		response.setContentInputStream(stream);
		response.setConnection("close");
		response.setStatusCode(statusCode);
		return response;
	}

	public static String getBaseUrl(String url) {
		int endPos;
		String ret;
		if (url == null || url.equals("")) {
			ret = "";
		} else {
			if (url.startsWith("http://")) {
				endPos = url.substring(7).indexOf("/");
				if (endPos != -1)
					endPos += 7;
				System.out.print("url.substring(7)" + url.substring(7)
						+ ", endPos :" + endPos + "\n");
			} else {
				endPos = url.indexOf("/");
			}
			if (endPos != -1) {
				endPos++;
				ret = url.substring(0, endPos);
			} else {
				ret = url;
			}
		}

		return !ret.endsWith("/") ? ret + "/" : ret;
	}

	public static HttpURLConnection openConnection(String url, long offset,
			String userAgent, String referer, int timeout) {
		HttpURLConnection conn = null;
		try {
			URL target = new URL(url);
			try {
				if (target != null) {
					conn = (HttpURLConnection) target.openConnection();
					// 如果已经得到 HTTP 连接
					if (conn != null) {
						// A positive timeout sets both the connect and read timeouts; zero or less
						// uses the defaults above.
						if (timeout > 0) {
							conn.setConnectTimeout(timeout);
							conn.setReadTimeout(timeout);
						} else {
							conn.setConnectTimeout(defaultConnectTimeout);
							conn.setReadTimeout(defaultReadTimeout);
						}

						// Offset 0 requests the whole resource; a positive offset asks from that
						// byte, e.g. 500 gives "bytes=500-".
						if (offset > 0) {
							StringBuilder sb = new StringBuilder();
							sb.append("bytes=");
							sb.append(offset);
							sb.append("-");
							conn.addRequestProperty("Range", sb.toString());
						}

						if (userAgent != null && userAgent.length() > 0) {
							conn.addRequestProperty("User-Agent", userAgent);
						}

						if (referer != null && referer.length() > 0) {
							conn.addRequestProperty("Referer", referer);
						}

						// 输出request头部信息
						Log.i("HttpUtil", "Remote HTTPRequest====>");
						if (conn.getRequestProperties() == null
								|| conn.getRequestProperties().isEmpty()) {
							Log.i("HttpUtil",
									"conn.getRequestProperties() is null");
						} else {
							Log.i("HttpUtil",
									conn.getRequestProperties().toString());
						}

						// Connects eagerly so connection errors are caught below and reported as
						// null before a caller reads the response.
						conn.connect();

					} else {
						Log.i("HttpUtil", "openConnection is null");
					}
				}
			} catch (IOException e) {

				e.printStackTrace();
				// I/O and URL-format failures are only logged; the null return is the sole signal.
				conn = null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			conn = null;
		}
		return conn;
	}
}
