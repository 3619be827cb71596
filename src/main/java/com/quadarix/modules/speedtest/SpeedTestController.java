/*
 * Wraps a SpeedTester for a WebView. setSourceList passes the order string through, start runs the
 * tester on a new thread named "startTestSpeed", and stop cancels it.
 */
package com.quadarix.modules.speedtest;

import android.webkit.WebView;

public class SpeedTestController {
        
    WebView  webView = null;

    SpeedTester  speedTester = null;
    
    public SpeedTestController(WebView webView){
    		this.webView = webView;
    		this.speedTester = new SpeedTester(webView);
    }
    
    public void setSourceList(String source){
    	speedTester.setSourceOrder(source);
    }
    
    public void start(){
    		new Thread(speedTester, "startTestSpeed").start();
    }
    
    public void stop(){
    		speedTester.cancel();
    }
}
