/*
 * Callback through which a buffer hands out Message progress events.
 */
package com.quadarix.proxy;

import android.os.Message;

public interface BufferListener
{
	void onMessage(Message msg);
}
