/*
 * Mutable record for one proxied item, registered in the owner's requests map under id: type 0 is
 * a playlist and type 2 a segment; mode 0 serves it through tsList and mode 1 through streamList
 * with its startOffset and duration.
 */
package com.quadarix.proxy;

import com.quadarix.m3u8.M3u8Info;

public class M3u8Request {
    public int type;
    public int mode;
    public String url;
    public String redirectUrl;
    public int id;
    public double startOffset;
    public double duration;
    M3u8Info playlist;
    M3u8TSList tsList;
    M3u8StreamList streamList;
    final M3u8Processer owner;

    public M3u8Request(M3u8Processer session) {
        owner = session;
        id = -1;
        url = "";
        redirectUrl = "";
        type = -1;
        playlist = null;
        tsList = null;
        streamList = null;
        startOffset = 0.0f;
        duration = 0.0f;
        mode = 0;
    }
}
