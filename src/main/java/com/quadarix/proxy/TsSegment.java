/*
 * One entry of a TsSegmentList: its id, its original URL, and its reader while it is being served.
 */
package com.quadarix.proxy;

public class TsSegment {
    /**
     * Holds the request id passed to addSegment, not the position in the list.
     */
    int index;
    String url;
    SingleFileBuffer reader;

    final TsSegmentList owner;

    public TsSegment(TsSegmentList owner) {
        this.owner = owner;
        this.index = -1;
        this.url = "";
        this.reader = null;
    }

    public int getIndex() {
        return this.index;
    }

    public void setSegment(int index, String url) {
        this.index = index;
        this.url = url;
    }
}
