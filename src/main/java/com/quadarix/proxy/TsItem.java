/*
 * One live segment registered in M3u8TSList: the id taken from its rewritten URL and its original
 * URL, plus a buffer that is non-null only while the item is open.
 */
package com.quadarix.proxy;

public class TsItem {
    int id;
    String url;
    SingleFileBuffer buffer;
    final M3u8TSList owner;

    public TsItem(M3u8TSList owner) {
        this.owner = owner;
        id = -1;
        url = "";
        buffer = null;
    }

    public int getId() {
        return id;
    }

    public void setIdAndUrl(int id, String url) {
        this.id = id;
        this.url = url;
    }
}
