/*
 * Calls the page's fixThrPageRemaindSetFlag('true') only on devices whose model contains V818 or
 * whose version contains rk30sdk, and does nothing on other devices.
 */
package com.quadarix.tvapp;

import com.quadarix.util.ProductInfo;

// Run on main thread
class PageFlagFixTask implements Runnable {
	final PageLoadClient page;

	PageFlagFixTask(PageLoadClient page) {
		this.page = page;
	}

	@Override
	public void run() {
		if (ProductInfo.getProductModel().contains("V818")
				|| ProductInfo.getProductVersion().contains("rk30sdk")) {
			page.activity.webView
					.loadUrl("javascript:fixThrPageRemaindSetFlag('true')");
		}
	}
}
