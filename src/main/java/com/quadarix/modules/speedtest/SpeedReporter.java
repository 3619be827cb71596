/*
 * TimerTask that turns the tester's byte count and elapsed seconds into a speed, stores it on the
 * tester, and reports it with the source name to the page script.
 */
package com.quadarix.modules.speedtest;

import com.quadarix.tvapp.JsBridge;

import java.util.TimerTask;

class SpeedReporter extends TimerTask	{
	
	final SpeedTester tester;
	
	SpeedReporter(SpeedTester tester){
		this.tester = tester;
	}
	
	private static String jsString(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	@Override
	public void run() {   			
		// Skipped until a second has passed, which also avoids dividing by zero.
		if(this.tester.elapsedSeconds != 0) {
			// For example, 2,097,152 bytes after 4 seconds gives 512.
			tester.speedKBps = tester.totalBytes / (1024 * this.tester.elapsedSeconds);
			JsBridge.runScript("javascript:testSpeedSourceSpeed('"+jsString(this.tester.sourceName)+"',"+this.tester.speedKBps+")");
			System.out.println("hls_speed:'"+this.tester.speedKBps+"',passtime:"+this.tester.elapsedSeconds+",count:"+this.tester.totalBytes);
		}
	}
}
