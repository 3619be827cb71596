/*
 * Holds one variant of a master playlist: its URL, its bandwidth and the list that owns it.
 */
package com.quadarix.m3u8;

/**
 * 主列表中的一路码流: 地址与带宽
 */
public class PlaylistEntry
{
    final MasterPlaylist owner;
    public String url;
    public int bandwidth;

    public PlaylistEntry(MasterPlaylist owner, String url, int bandwidth)
    {
        this.owner = owner;
        this.url = url;
        this.bandwidth = bandwidth;
    }
}
