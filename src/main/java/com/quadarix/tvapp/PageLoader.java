/*
 * Runnable that loads one fixed URL into the static JsBridge.webView.
 */
package com.quadarix.tvapp;

class PageLoader implements Runnable {
		private final String url;

		PageLoader(String url) {
			this.url = url;
		}

		@Override
		public void run() {

			JsBridge.webView.loadUrl(url);

		}

}
