/*
 * Holds the result of a text GET made by HttpRequester, whose parseResponse fills the
 * package-private fields directly. Four getters expose the body, content type, status code and
 * resolved full URL.
 */
package com.quadarix.stream.http;

import java.util.Vector;

public class HttpResponse2
{

	String url;
	int defaultPort;
	String file;
	String host;
	String fullUrl;
	String path;
	int port;
	String protocol;
	String query;
	String fragment;
	String userInfo;
	String charset;
	String body;
	String contentType;
	int statusCode;
	String statusMessage;
	String method;
	int connectTimeout;
	int readTimeout;
	Vector lines;

	public HttpResponse2()
	{
	}

	public String getBody()
	{
		return body;
	}

	public String getContentType()
	{
		return contentType;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public String getFullUrl()
	{
		return fullUrl;
	}
}
