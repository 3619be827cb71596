/*
 * Holds one playback marker from a stream description: a type string, an info string and an
 * integer time.
 */
package com.quadarix.modules.player.stream;

public class PlayPoint {
	private String type;
	private String info;
	private int time;

	public String getType() {
		return this.type;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getTime() {
		return this.time;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
