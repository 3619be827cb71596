/*
 * Holds a proxied response's status, content type, message, length, completion flag and body
 * stream for its ProxyResult; the status starts at -3 until it is assigned.
 */
package com.quadarix.proxy;

import java.io.InputStream;

public class ProxyResponse {

    public int statusCode;
    public String contentType;
    public String message;
    public long contentLength;

    public boolean complete;

    public InputStream stream;

    final ProxyResult owner;

    public ProxyResponse(ProxyResult owner) {
        this.owner = owner;
        this.statusCode = -3;
        this.contentType = "";
        this.message = "";
        this.contentLength = 0;
        this.complete = false;
        this.stream = null;
    }
}
