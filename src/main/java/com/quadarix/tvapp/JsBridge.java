/*
 * Keeps a WebView in a static field so that runScript can post a PageLoader for a script onto it
 * from anywhere.
 */
package com.quadarix.tvapp;

import android.content.Context;
import android.webkit.WebView;

public class JsBridge {

	private Context context;

	static WebView webView;

	public JsBridge(Context context, WebView webView) {
		this.context = context;
		JsBridge.webView = webView;
	}

	/**
	 * A constructor must have run first, because this method uses the static webView that the
	 * constructor sets.
	 */
	public static void runScript(String script) {

		webView.post(new PageLoader(script));

	}

}
