package com.quadarix.modules.player.stream;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Follows no redirect, so the caller sees the 302 and its Location itself.
 */
class ManualRedirectHandler implements RedirectHandler {
	/**
	 * With false, Apache HttpClient returns the 3xx response as it is and never asks
	 * getLocationURI.
	 */
	public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		return false;
	}

	public URI getLocationURI(HttpResponse response, HttpContext context) {
		return null;
	}
}
