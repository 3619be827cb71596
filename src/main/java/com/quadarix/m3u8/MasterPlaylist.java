/*
 * Collects variant stream URLs with their bandwidths during parsing and writes them back out as
 * master playlist text.
 */
package com.quadarix.m3u8;

import java.util.ArrayList;

public class MasterPlaylist
{
  public ArrayList streams = null;

    MasterPlaylist()
  {
    this.streams = new ArrayList();
    clear();
  }

  public void clear() {
    this.streams.clear();
  }

  public void addStream(String url, int bandwidth) {
    PlaylistEntry entry = new PlaylistEntry(this, url, bandwidth);
    this.streams.add(entry);
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("#EXTM3U" + "\r\n");
    int count = this.streams.size();
    for (int i = 0; i < count; ++i) {
      PlaylistEntry ent = (PlaylistEntry)this.streams.get(i);

      // Every entry is written with PROGRAM-ID=1 and its bandwidth, followed by its URL line, all
      // CRLF-terminated.
      buffer.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=" + ent.bandwidth + ",\r\n");

      buffer.append(ent.url + "\r\n");
    }

    return buffer.toString();
  }
}
