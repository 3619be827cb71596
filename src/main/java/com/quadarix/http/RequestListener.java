/*
 * Called on the connection's thread; the socket closes after every listener returns.
 */
package com.quadarix.http;

/**
 * HttpServer 收到并解析完一个请求后回调
 */
public interface RequestListener
{
    void handleRequest(HttpRequest request);
}
