/*
 * Plain record that HttpRequester.readResponse fills with the reply's URL parts, body, status and
 * connection settings; the fields are package-private, and only body, status code and full URL
 * have getters.
 */
package com.quadarix.net.http;

import java.util.Vector;

public class HttpResponse2 {

	
	// URL.
	String requestUrl;
	int defaultPort;
	String file;
	String host;
	String fullUrl;
	String path;
	int port;
	String protocol;
	String query;
	String ref;
	String userInfo;
	
	// Connection.
	String encoding;
	String body;
	String contentType;
	int statusCode;
	String statusMessage;
	String requestMethod;
	int connectTimeout;
	int readTimeout;
	Vector lines;
	
	public HttpResponse2(){
	}
	public String getBody(){
		return body;
	}
	public int getStatusCode(){
		return statusCode;
	}
	
	public String getFullUrl() {
		return fullUrl;
	}
}
