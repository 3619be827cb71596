/*
 * Holds the segments of a media playlist with their durations and optional sequence numbers, plus
 * the target duration and live flag, and renders them as playlist text or to the log. Both
 * addSegment overloads keep totalDuration as a running sum, and recalcDuration rebuilds it from
 * the list.
 */
package com.quadarix.m3u8;

import android.util.Log;

import java.util.ArrayList;

public class MediaPlaylist
{
  public boolean live = false;

  /**
   * A value of -1 means there was no target-duration tag; toString then omits that line.
   */
  public int targetDuration = -1;
  public ArrayList segments = null;

  public double totalDuration;

  MediaPlaylist()
  {
    this.segments = new ArrayList();
    clear();
  }

  /**
   * Besides emptying the segments, this also resets live to false and targetDuration to -1.
   */
  public void clear()
  {
    this.segments.clear();
    this.totalDuration = 0.0D;
	
    this.live = false;
    this.targetDuration = -1;
  }

  public void addSegment(String url, double duration)
  {
    PlaylistSegment seg = new PlaylistSegment(this, url, duration);
    this.totalDuration += duration;
    this.segments.add(seg);
  }

  public void addSegment(String url, double duration, long sequence) {
    PlaylistSegment seg = new PlaylistSegment(this, url, duration, sequence);
    this.totalDuration += duration;
    this.segments.add(seg);
  }

  /**
   * Matches on sequence number alone, so segments with different URLs but the same number count as
   * present.
   */
  public boolean containsSequence(PlaylistSegment seg) {
    int count = this.segments.size();
    for (int i = 0; i < count; ++i) {
      PlaylistSegment ent = (PlaylistSegment)this.segments.get(i);
      if (seg.sequence == ent.sequence) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sums the duration of every segment starting from zero, discarding whatever addSegment
   * accumulated.
   */
  public void recalcDuration() {
    this.totalDuration = 0.0D;
    int count = this.segments.size();
    for (int i = 0; i < count; ++i) {
      this.totalDuration += ((PlaylistSegment)this.segments.get(i)).duration;
    }
  }

  /**
   * Unlike toString, this logs a MEDIA-SEQUENCE line before every numbered segment and ignores
   * targetDuration.
   */
  public void logPlaylist()
  {
    Log.i("M3u8Url", "==#EXTM3U");
    int count = this.segments.size();
    for (int i = 0; i < count; ++i) {
      PlaylistSegment ent = (PlaylistSegment)this.segments.get(i);
      if (ent.sequence != -1L) {
        Log.i("M3u8Url", "#EXT-X-MEDIA-SEQUENCE:" + ent.sequence);
      }
      Log.i("M3u8Url", "==#EXTINF:" + ent.duration + ",");
      Log.i("M3u8Url", ent.url);
    }
    if (!this.live)
      Log.i("M3u8Url", "==#EXT-X-ENDLIST");
  }

  /**
   * Output uses CRLF. When live, the media-sequence line is written once, before the first
   * numbered segment; ENDLIST is appended without a line break only when not live.
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("#EXTM3U" + "\r\n");
    if (this.targetDuration != -1)
      buffer.append("#EXT-X-TARGETDURATION:" + this.targetDuration + "\r\n");

    String liveFlag = "#EXT-X-ENDLIST";
    int count = this.segments.size();
    for (int i = 0; i < count; ++i) {
      PlaylistSegment ent = (PlaylistSegment)this.segments.get(i);
      if ((i == 0) && (ent.sequence != -1L) && (this.live))
        buffer.append("#EXT-X-MEDIA-SEQUENCE:" + ent.sequence + "\r\n");

      buffer.append("#EXTINF:" + ent.duration + ",\r\n");

      buffer.append(ent.url + "\r\n");
    }

    if (!this.live) {
      buffer.append(liveFlag);
    }
    return buffer.toString();
  }
}
