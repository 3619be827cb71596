/*
 * Handler bound to the activity that ignores every message, because handleMessage has an empty
 * body.
 */
package com.quadarix.tvapp;

import android.os.Handler;
import android.os.Message;

public class EmptyMessageHandler extends Handler {

	final MoreTVWebActivity activity;

	public EmptyMessageHandler(MoreTVWebActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {

	}
}
