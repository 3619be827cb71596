/*
 * Hands out blocks of request numbers and parses numbers out of loose text. next is synchronized
 * because its counter is shared by every caller. The parse helpers return 0 when no number can be
 * read, except parseLong, which throws.
 */
package com.quadarix.proxy.util;

import com.quadarix.http.LongParser;

/**
 * 请求编号与数字解析
 * next() 给出一段编号的起点, 调用方依次使用 base, base+1, ... (每个列表条目一个)
 */
public final class IdGenerator
{
    /**
     * Width of each block of numbers that next() hands out.
     */
    private static final int STEP = 100000;
    private static int base = 0;

    public static synchronized int next()
    {
        // Wraps before the block could pass Integer.MAX_VALUE: next yields 100000, 200000 and so
        // on, and once base is above 2147283647 it restarts at 100000.
        if (base > Integer.MAX_VALUE - 2 * STEP)
            base = 0;
        base += STEP;
        return base;
    }

    /**
     * Trims and parses a decimal int; null, blank or malformed input gives 0 because every
     * exception is caught.
     */
    public static int parse(String value)
    {
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Truncates toward zero, so "1.9" gives 1.
     */
    public static int parseRate(String value)
    {
        return (int) parseDouble(value);
    }

    // 第一段数字 (可带负号), 如 "#EXT-X-TARGETDURATION:10" -> 10
    public static int parseInt(String value)
    {
        String number = firstNumber(value, false);
        return (number.length() == 0) ? 0 : (int) LongParser.parseLong(number);
    }

    // 第一段数字 (含小数点), 如 "10.0,title" -> 10.0
    public static double parseDouble(String value)
    {
        String number = firstNumber(value, true);
        try
        {
            return Double.parseDouble(number);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * Unlike the other parsers, this one throws on malformed or null input.
     */
    public static long parseLong(String value)
    {
        return Long.parseLong(value.trim());
    }

    /**
     * Skips to the first digit, then takes the digits that follow, plus dots when withPoint is
     * set; a '-' directly before is included, so "x-12.5y" gives "-12.5", and text with no digit
     * gives "".
     */
    private static String firstNumber(String value, boolean withPoint)
    {
        int start = 0;
        while (start < value.length() && !Character.isDigit(value.charAt(start)))
            start++;
        int end = start;
        while (end < value.length() && (Character.isDigit(value.charAt(end)) || (withPoint && value.charAt(end) == '.')))
            end++;
        if (start > 0 && value.charAt(start - 1) == '-')
            start--;
        return value.substring(start, end);
    }
}
