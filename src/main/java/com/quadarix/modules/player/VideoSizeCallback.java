/*
 * Notified by VideoSizeListener each time the player reports a new video size.
 */
package com.quadarix.modules.player;

public interface VideoSizeCallback {
	public void onSizeChanged();
}
