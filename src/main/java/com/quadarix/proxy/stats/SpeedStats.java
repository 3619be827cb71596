/*
 * Holds public counters for one buffer's download and read progress; they start at zero and false
 * and are changed directly.
 */
package com.quadarix.proxy.stats;

/**
 * SingleFileBuffer 的下载/读取统计
 */
public class SpeedStats
{
    public long readedSize = 0;
    public long downloadedSize = 0;
    public boolean downloadEnd = false;
    public long downSpeed = 0;
    public long readSpeed = 0;
    public long bufferPercent = 0;
    // 已下载部分折算的时间 (满 10800), -1 表示未知
    public double estimatedTime = 0;
}
