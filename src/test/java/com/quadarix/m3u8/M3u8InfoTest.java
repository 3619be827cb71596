/*
 * Parses media and master playlists with M3u8Info, then checks segment and stream URIs resolved
 * against the playlist address, durations, and the live flag.
 */
package com.quadarix.m3u8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Segment URIs of a playlist fetched over https resolve against its https address; a tag's URI may follow blank lines. */
@RunWith(RobolectricTestRunner.class)
public class M3u8InfoTest {

	@Test
	public void httpsUrisResolve() throws Exception {
		M3u8Info info = new M3u8Info();
		// parse returns the entry count. a.ts joins the playlist's directory, /b/b.ts joins its
		// host, and the https URL stays as it is.
		assertEquals(3, info.parse("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:9.5,title\na.ts\n#EXTINF:10,\n/b/b.ts\n"
				+ "#EXTINF:10,\nhttps://cdn.example/c.ts\n#EXT-X-ENDLIST\n", "https://h.example/v/index.m3u8"));
		assertEquals(10, info.mediaPlaylist.targetDuration);
		// 9.5 + 10 + 10 = 29.5.
		assertEquals(29.5, info.mediaPlaylist.totalDuration, 0.001);
		String[] urls = { "https://h.example/v/a.ts", "https://h.example/b/b.ts", "https://cdn.example/c.ts" };
		for (int i = 0; i < 3; i++)
			assertEquals(urls[i], ((PlaylistSegment) info.mediaPlaylist.segments.get(i)).url);
	}

	@Test
	public void blankOrTagLineAfterAnEntryTag() throws Exception {
		M3u8Info master = new M3u8Info();
		// Two stream tags in a row give one entry, which carries the later bandwidth, 800000; its
		// URI follows a blank line.
		assertEquals(1, master.parse("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=400000\n#EXT-X-STREAM-INF:BANDWIDTH=800000\n\n"
				+ "low/index.m3u8\n", "http://h.example/v/master.m3u8"));
		PlaylistEntry stream = (PlaylistEntry) master.masterPlaylist.streams.get(0);
		assertEquals("http://h.example/v/low/index.m3u8 800000", stream.url + " " + stream.bandwidth);
		M3u8Info media = new M3u8Info();
		// The last EXTINF has no URI, so it adds no segment and the count is 1; with ENDLIST
		// present, isLive is false.
		assertEquals(1, media.parse("#EXTM3U\n#EXTINF:10,\n\na.ts\n#EXTINF:10,\n#EXT-X-ENDLIST\n", "http://h.example/v/index.m3u8"));
		assertFalse(media.isLive());
	}
}
