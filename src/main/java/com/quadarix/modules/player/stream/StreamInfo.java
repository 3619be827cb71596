/*
 * Holds one parsed stream description: page, curext, stream mode, the parse time in milliseconds,
 * and lists of StreamVariant and PlayPoint objects, filled in parse order by StreamSelector.
 */
package com.quadarix.modules.player.stream;

import java.util.ArrayList;

public class StreamInfo {
	private String curext;
	private String page;
	private long time;
	private ArrayList urls = new ArrayList();
	private ArrayList points = new ArrayList();
	private int streamMode;

	public String getCurext() {
		return this.curext;
	}

	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void addPoint(PlayPoint point) {
		this.points.add(point);
	}

	public void addUrl(StreamVariant variant) {
		this.urls.add(variant);
	}

	public void setPage(String page) {
		this.page = page;
	}

	/**
	 * Returns the live list, not a copy, so changes made by callers alter this object; its
	 * elements are StreamVariant.
	 */
	public ArrayList getUrls() {
		return this.urls;
	}

	public void setCurext(String curext) {
		this.curext = curext;
	}

	public long getTime() {
		return this.time;
	}

	public ArrayList getPoints() {
		return this.points;
	}
}
