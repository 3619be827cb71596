/*
 * Keeps the latest play-info string in a static field, starting as status -1.
 */
package com.quadarix.mobile;

public class PlayInfoHolder {
	public static String info = "{\"status\":-1}";
	public static void setInfo(String str) {
		info = str;
	}
}
