/*
 * Mutable holder for media timing and size; -1 marks unknown duration or position.
 */
package com.quadarix.media.info;

public class MediaInfo {
    public double duration = -1;
    public double position = -1;
    public boolean live = false;

    public long totalSize = 0;

    public long offset = 0;
}
