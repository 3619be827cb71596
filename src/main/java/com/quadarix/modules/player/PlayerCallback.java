/*
 * Receives UrlParser.run's outcome: a play URL with its page and file type, a parse error, or a
 * stop.
 */
package com.quadarix.modules.player;

public interface PlayerCallback {

	void callback_setPlayUrl(String pageUrl,String playUrl,String fileType);
	
	void callback_parseErr();
	
	void callback_stopParse();
}
