/*
 * Holds the user id and notice flag in static fields, so every instance's setters and getter share
 * one value.
 */
package com.quadarix.util;

import android.util.Log;

public class UserInfo {
	public static String tvUserId;
	public static boolean noticeflag;

	public String getTvUserId() {
		return tvUserId;
	}

	public void setTvUserId(String tv_userid) {
		Log.i("tvuid000000000000000000", tv_userid);
		tvUserId = tv_userid;
	}

	public void setNoticeFlag(boolean flag) {
		noticeflag = flag;
	}
}
