/*
 * Parses a decimal long; null, non-numeric or overflowing input is passed to Debug.warning and
 * yields 0.
 */
package com.quadarix.http;

public final class LongParser
{
    public static final long parseLong(String sValue)
    {
        long value;

        try
        {
            value = Long.parseLong(sValue);
        }
        catch (Exception e)
        {
            Debug.warning(e);

            value = 0L;
        }

        return value;
    }
}
