/*
 * Parses M3U8 playlist text into either a master playlist of variant streams (type 1) or a media
 * playlist of segments (type 2), resolving relative URIs against the playlist URL, and renders the
 * result back as text. parse fills the shared masterPlaylist and mediaPlaylist and sets type;
 * count, isLive and toString then read these. A type of -1 means nothing has been recognised.
 * parse does not clear either playlist, so entries from an earlier call stay and new ones are
 * appended after them.
 */
package com.quadarix.m3u8;

import android.util.Log;

import com.quadarix.proxy.util.IdGenerator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class M3u8Info
{
  public String mimeType = "application/octet-stream";
  /**
   * Stays -1 until parse sees a stream or segment tag. A value of 1 selects masterPlaylist, 2
   * selects mediaPlaylist, and any other value makes count and parse return 0.
   */
  public int type = -1;
  public MasterPlaylist masterPlaylist = null;
  public MediaPlaylist mediaPlaylist = null;

  private StringBuffer buffer = new StringBuffer();

  public M3u8Info() {
    this.type = -1;
    this.masterPlaylist = new MasterPlaylist();
    this.mediaPlaylist = new MediaPlaylist();
  }

  /**
   * Gives the same size parse returns, without recalculating the media duration.
   */
  public int count() {
    int count = 0;
    if (this.type == 1) {
      count = this.masterPlaylist.streams.size();
    }
    else if (this.type == 2) {
      count = this.mediaPlaylist.segments.size();
    }

    return count;
  }

  /**
   * Input that does not start with #EXTM3U is left unparsed and returns the size for the type
   * already set. Relative URIs are resolved against playlistUrl: "/a.ts" keeps scheme and authority (up
   * to the first '/' after "//"), otherwise the part after the last '/' of playlistUrl is replaced.
   * Returns the number of streams or segments.
   */
  public int parse(String content, String playlistUrl) throws IOException
  {
    Log.i("M3u8Info", "ParserString =======>");
    if (content.startsWith("#EXTM3U")) {
      this.buffer.delete(0, this.buffer.length());
      StringReader reader = new StringReader(content);
      BufferedReader bufferReader = new BufferedReader(reader);
      String line = bufferReader.readLine();
      int bandwidth = 0;
      double duration = 0.0D;
      long sequence = -1L;
      // Assumed live until an #EXT-X-ENDLIST line turns it off.
      this.mediaPlaylist.live = true;
      // The last recognised tag wins: each STREAM-INF sets 1 and each EXTINF sets 2, so text
      // mixing both ends with the type of whichever came last.
      this.type = -1;

      while (line != null) {
        if (line.startsWith("#EXT-X-TARGETDURATION")) {
          int pos = line.indexOf("#EXT-X-TARGETDURATION");
          line = line.substring(pos);
          bandwidth = IdGenerator.parseInt(line);
          this.mediaPlaylist.targetDuration = bandwidth;
        }
        else if (line.startsWith("#EXT-X-STREAM-INF")) {
          this.type = 1;
          int pos = line.indexOf("BANDWIDTH=");
          bandwidth = IdGenerator.parseInt(line.substring(pos));

          this.buffer.append(line);
          line = bufferReader.readLine();
          while ("".equals(line)) {
            line = bufferReader.readLine();
          }

          // Blank lines before the URI are passed over; a URI line is consumed only when present
          // and not a tag; otherwise the next loop pass sees that line as usual.
          if ((null != line) && (!line.equals("")) && (!line.startsWith("#"))) {
            String absPath = null;
            if (line.startsWith("http://") || line.startsWith("https://")) {
              absPath = line;
            }
            else {
              if (line.startsWith("/")) {
                int idx = playlistUrl.indexOf("/", playlistUrl.indexOf("//") + 2);
                absPath = playlistUrl.substring(0, idx);
                absPath = absPath + line;
              } else {
                int idx = playlistUrl.lastIndexOf("/");
                absPath = playlistUrl.substring(0, idx + 1);
                absPath = absPath + line;
              }
            }
            // Replacing line makes the append at the end of the loop record the resolved URI
            // instead of the raw one.
            line = absPath;
            this.masterPlaylist.addStream(absPath, bandwidth);
          } else {
            continue;
          }
        } else if (line.startsWith("#EXTINF:")) {
          this.type = 2;
          // A line such as "#EXTINF:" splits into one piece, so it is not counted as a segment and
          // only falls through to the buffer append.
          String[] result = line.split(":");
          if (result.length > 1) {
            duration = IdGenerator.parseDouble(result[1]);
            this.buffer.append(line);
            line = bufferReader.readLine();
            while ("".equals(line)) {
              line = bufferReader.readLine();
            }
            if ((null != line) && (!line.equals("")) && (!line.startsWith("#"))) {
              String absPath = null;
              if (line.startsWith("http://") || line.startsWith("https://")) {
                absPath = line;
              }
              else {
                if (line.startsWith("/")) {
                  int idx = playlistUrl.indexOf("/", playlistUrl.indexOf("//") + 2);
                  absPath = playlistUrl.substring(0, idx);
                  absPath = absPath + line;
                } else {
                  int idx = playlistUrl.lastIndexOf("/");
                  absPath = playlistUrl.substring(0, idx + 1);
                  absPath = absPath + line;
                }
              }

              line = absPath;
              // After #EXT-X-MEDIA-SEQUENCE:100, the next three segments get 100, 101 and 102.
              // Segments that come before any such tag are added without a number.
              if (sequence != -1L) {
                this.mediaPlaylist.addSegment(absPath, duration, sequence);
                sequence += 1L;
              } else {
                this.mediaPlaylist.addSegment(absPath, duration);
              }
            } else {
              Log.i("M3u8Info", "============ get err : " + line);
              continue;
            }
          }
        } else if (line.indexOf("#EXT-X-ENDLIST") != -1) {
          this.mediaPlaylist.live = false;
        } else if (line.indexOf("#EXT-X-MEDIA-SEQUENCE:") != -1) {
          // Starts at 0, so a tag with no value, or one whose number fails to parse, still
          // switches numbering on from 0.
          sequence = 0L;
          String[] result = line.split(":");
          if (result.length > 1)
            try {
              sequence = IdGenerator.parseLong(result[1]);
            } catch (NumberFormatException ex) {
              ex.printStackTrace();
            }
        }
        if (null != line) {
          this.buffer.append(line + "\r\n");
        }
        line = bufferReader.readLine();
      }
    }

    Log.i("M3u8Info", "ParserString end=======>");
    int retSize = 0;
    // The media total is recomputed from every segment held, including any kept from earlier
    // calls.
    if (this.type == 1)
    {
      retSize = this.masterPlaylist.streams.size();
    }
    else if (this.type == 2) {
      this.mediaPlaylist.recalcDuration();
      retSize = this.mediaPlaylist.segments.size();
    }

    return retSize;
  }

  /**
   * A master playlist, or a parse that recognised nothing, is reported as not live.
   */
  public boolean isLive() {
    if (this.type == 2) {
      return this.mediaPlaylist.live;
    }
    return false;
  }

  /**
   * Returns an empty string when type is neither 1 nor 2.
   */
  public String toString() {
    String data = "";
    if (this.type == 1)
    {
      data = this.masterPlaylist.toString();
     } else if (this.type == 2)
    {
      if (!this.mediaPlaylist.live) {
        data = this.mediaPlaylist.toString();
      } else {
        data = this.mediaPlaylist.toString();
      }
    }
    return data;
  }
}
