/*
 * Plain holder for a proxied item's URL, extension, duration, index, count and path; it starts
 * with a null URL, empty strings and zeros.
 */
package com.quadarix.proxy;

public class ProxyInfo {
    public String url;
    public String extension;
    public long duration;
    public int index;
    public int count;
    public String path;

    final ProxyResult owner;

    public ProxyInfo(ProxyResult owner) {
        this.owner = owner;
        this.url = null;
        this.duration = 0;
        this.extension = "";
        this.path = "";
        this.index = 0;
        this.count = 0;
    }
}
