/*
 * Parses a decimal long, logs any failure and returns 0, so null or malformed text still gives a
 * number.
 */
package com.quadarix.http;

public final class Numbers {
	static final long ZERO = 0L;
	
	public static final long parseLongOrZero(String str) {
		long value = ZERO;
		try {
			value = Long.parseLong(str);
		} catch (Exception e) {
			ErrorLog.log(e);
		}
		return value;
	}
}
