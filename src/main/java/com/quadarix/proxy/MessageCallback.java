/*
 * Receives Android Message objects; SingleFileProcesser implements it by forwarding each to its
 * Handler.
 */
package com.quadarix.proxy;

import android.os.Message;

public interface MessageCallback {
	public void onMessage(Message msg);
}
