/*
 * Pairs a ProxyInfo and a ProxyResponse, each created with this result as owner.
 */
package com.quadarix.proxy;

public class ProxyResult {
    public ProxyInfo info;
    public ProxyResponse response;

    public ProxyResult() {
        info = new ProxyInfo(this);
        response = new ProxyResponse(this);
    }
}
