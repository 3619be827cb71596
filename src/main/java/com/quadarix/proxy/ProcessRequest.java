/*
 * Entry in M3u8Processor's request map: id, original URL and kind, plus a cached playlist or the
 * segment list shared with sibling segments.
 */
package com.quadarix.proxy;

import com.quadarix.proxy.m3u8.M3u8Playlist;

public class ProcessRequest {

    public static final int TYPE_PLAYLIST = 0;
    public static final int TYPE_SEGMENT = 2;

    public int requestId;
    public String url;
    public int type;
    M3u8Playlist playlist;
    TsSegmentList segmentList;

    final M3u8Processor owner;

    public ProcessRequest(M3u8Processor owner) {
        this.owner = owner;
        // The default id of -1 is the key of the top-level entry.
        this.requestId = -1;
        this.url = "";
        this.type = -1;
        this.playlist = null;
        this.segmentList = null;
    }

}
