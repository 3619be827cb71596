/*
 * Writes an info-level Android log line only when ServerConfig.getDebugMode() returns exactly
 * "true".
 */
package com.quadarix.modules;

import android.util.Log;

public class DebugLog {
	
	public static void log( String  tag, String text){
		if(ServerConfig.getDebugMode().equals("true")){
			Log.i(tag,text);
		}
	}
}
