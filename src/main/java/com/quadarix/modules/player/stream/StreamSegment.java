/*
 * Holds one segment's duration, index, URL and size; only the URL can be read back.
 */
package com.quadarix.modules.player.stream;

/**
 * One segment ("dullist" item) of a stream variant.
 */
public class StreamSegment {
	private int duration;
	private int index;
	private String url;
	private int size;

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
