/*
 * Holds one media playlist segment: its URL, its duration, the playlist that owns it and an
 * optional sequence number.
 */
package com.quadarix.m3u8;

/**
 * 媒体列表中的一个分片: 地址, 时长, 序号 (-1 表示无序号)
 */
public class PlaylistSegment
{
    final MediaPlaylist owner;
    public String url;
    public double duration;
    public long sequence;

    /**
     * Without a sequence argument the segment is stored as unnumbered, with -1.
     */
    public PlaylistSegment(MediaPlaylist owner, String url, double duration)
    {
        this(owner, url, duration, -1L);
    }

    public PlaylistSegment(MediaPlaylist owner, String url, double duration, long sequence)
    {
        this.owner = owner;
        this.url = url;
        this.duration = duration;
        this.sequence = sequence;
    }
}
