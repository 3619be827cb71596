/*
 * Describes one quality variant of a stream: its bit-type name, bitrate, size and duration values,
 * and its StreamSegment list in the order the segments were added.
 */
package com.quadarix.modules.player.stream;

import java.util.ArrayList;

public class StreamVariant {
	private String bittype;
	private int dulnum;
	private int bitrate;
	private int duration;
	private int size;
	private ArrayList segments = new ArrayList();

	public String getBittype() {
		return this.bittype;
	}

	public void setDulnum(int dulnum) {
		this.dulnum = dulnum;
	}

	public void addSegment(StreamSegment segment) {
		this.segments.add(segment);
	}

	public void setBittype(String bittype) {
		this.bittype = bittype;
	}

	public int getBitrate() {
		return this.bitrate;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * Returns the live list; selectPlayUrl reads element 0 as the play URL for this variant.
	 */
	public ArrayList getSegments() {
		return this.segments;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
