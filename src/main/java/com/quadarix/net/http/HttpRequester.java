/*
 * Sends simple GET or POST requests over HttpURLConnection and reads the whole reply as text into
 * an HttpResponse2. sendRequest builds the request, and readResponse reads the body, copies URL
 * parts and status into the result, and disconnects. lastUrl is shared state: sendRequest sets it,
 * and readResponse uses it to resolve a reply URL that lacks a scheme. getWithTimeout instead
 * opens its connection through HttpUtil.openConnection and returns null when that fails.
 */
package com.quadarix.net.http;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class HttpRequester {

	/**
	 * Fallback charset for decoding bodies whose Content-Type names none.
	 */
	private String charset;
	private String lastUrl;

	public HttpRequester() {

		// 默认使用系统字符集
		charset = Charset.defaultCharset().name();
	}

	private HttpResponse2 sendRequest(String url, String method, Map params,
			Map headers) throws IOException {
		Log.i("HttpRequester", "send [" + url + "]");
		lastUrl = url;
		// 如果是GET方式，那么把参数附加到网址后面
		if (method.equalsIgnoreCase("GET") && params != null) {
			StringBuffer sb = new StringBuffer();
			int i = 0;
			for (Iterator iter = params.keySet().iterator(); iter.hasNext();) {
				String key = (String) iter.next();
				if (i == 0)
					sb.append("?");
				else
					sb.append("&");
				sb.append(key).append("=").append((String) params.get(key));
				i++;
			}
			url += sb;
		}

		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setRequestMethod(method);
		conn.setDoOutput(method.equalsIgnoreCase("POST"));
		conn.setDoInput(true);
		conn.setUseCaches(false);
		if (headers != null)
			for (Iterator iter = headers.keySet().iterator(); iter.hasNext();) {
				String headerName = (String) iter.next();
				conn.addRequestProperty(headerName,
						(String) headers.get(headerName));
			}

		// Added after the caller's headers with addRequestProperty, so a caller-supplied
		// User-Agent is kept alongside this one rather than replaced.
		conn.addRequestProperty(
				"User-Agent",
				"Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.64 Safari/537.31");

		// 输出request头部信息
		Log.i("HttpRequester", "Remote HTTPRequest====>");
		if (conn.getRequestProperties() == null	|| conn.getRequestProperties().isEmpty()) {
			Log.i("HttpRequester", "conn.getRequestProperties() is []");
		} else {
			Log.i("HttpRequester", conn.getRequestProperties().toString());
		}

		// 如果是POST方式
		if (method.equalsIgnoreCase("POST") && params != null) {
			StringBuffer sb = new StringBuffer();
			for (Iterator iter = params.keySet().iterator(); iter.hasNext();) {
				String name = (String) iter.next();
				// Every pair is prefixed with "&", so {a=1} is sent as "&a=1"; getBytes uses the
				// platform default charset, not the charset field.
				sb.append("&");
				sb.append(name).append("=").append((String) params.get(name));
			}
			conn.getOutputStream().write(sb.toString().getBytes());
			conn.getOutputStream().flush();
			conn.getOutputStream().close();
		}
		// 读取服务器端返回的内容
		return readResponse(url, conn);
	}

	private HttpResponse2 sendRequestWithTimeout(String url, String method,
			Map params, Map headers, int connectTimeout) {
		Log.i("HttpRequester", "send [" + url + "]");

		// Offset 0 means no Range header, and the empty referer sends none; a null connection from
		// a bad URL or an I/O failure yields null instead of an exception.
		HttpURLConnection conn = HttpUtil
				.openConnection(
						url,
						0,
						"Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.64 Safari/537.31",
						"", connectTimeout);

		if (conn != null) {
			return readResponse(url, conn);
		} else
			return null;
	}

	private HttpResponse2 readResponse(String url, HttpURLConnection conn) {
		HttpResponse2 myResp = new HttpResponse2();
		try {

			Log.i("HttpRequester", "Response [" + conn.getResponseCode() + "]");

			InputStream urlStream = conn.getInputStream();
			// The charset named in Content-Type decodes the bytes; without it the default charset is
			// used.
			String bodyCharset = this.charset;
			String contentType = conn.getContentType();
			if (contentType != null && contentType.toLowerCase().contains("charset="))
				bodyCharset = contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim();
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlStream, bodyCharset));
			String sCurrentLine;
			myResp.lines = new Vector();
			StringBuffer sbf = new StringBuffer();
			// readLine strips terminators, so body rejoins the lines with "\r\n" after each one,
			// the last included, while lines keeps them bare.
			while ((sCurrentLine = reader.readLine()) != null) {
				myResp.lines.add(sCurrentLine);
				sbf.append(sCurrentLine).append("\r\n");
			}
			reader.close();

			myResp.requestUrl = url;
			myResp.defaultPort = conn.getURL().getDefaultPort();
			myResp.file = conn.getURL().getFile();
			myResp.host = conn.getURL().getHost();

			myResp.fullUrl = conn.getURL().toString();
			if (!myResp.fullUrl.startsWith("http://") && !myResp.fullUrl.startsWith("https://")) {
				if (myResp.fullUrl.startsWith("/")) {
					myResp.fullUrl = getBaseUrl(lastUrl)
							+ myResp.fullUrl.substring(1);
				} else {
					myResp.fullUrl = getBaseUrl(lastUrl) + myResp.fullUrl;
				}
			}

			myResp.path = conn.getURL().getPath();
			myResp.port = conn.getURL().getPort();
			myResp.protocol = conn.getURL().getProtocol();
			myResp.query = conn.getURL().getQuery();
			myResp.ref = conn.getURL().getRef();
			myResp.userInfo = conn.getURL().getUserInfo();

			myResp.body = sbf.toString();

			myResp.encoding = bodyCharset;

			myResp.statusCode = conn.getResponseCode();
			myResp.statusMessage = conn.getResponseMessage();
			myResp.contentType = conn.getContentType();
			myResp.requestMethod = conn.getRequestMethod();
			myResp.connectTimeout = conn.getConnectTimeout();
			myResp.readTimeout = conn.getReadTimeout();

		} catch (IOException e) {
			// 方法未声明受检异常，原样抛出
			throw sneakyThrow(e);
		} finally {
			// Disconnect runs whether reading succeeded or threw.
			if (conn != null)
				conn.disconnect();
		}

		return myResp;
	}

	private static String getBaseUrl(String url) {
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

	public HttpResponse2 get(String url) throws IOException {
		return sendRequest(url, "GET", null, null);
	}

	/**
	 * Unlike get, failures while opening the connection surface as null rather than an
	 * IOException.
	 */
	public HttpResponse2 getWithTimeout(String url, int connectTimeout) {
		return sendRequestWithTimeout(url, "GET", null, null, connectTimeout);
	}

	/**
	 * Erasure makes the cast unchecked, so a checked exception is rethrown without a throws
	 * clause; the RuntimeException return type lets callers write throw sneakyThrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
