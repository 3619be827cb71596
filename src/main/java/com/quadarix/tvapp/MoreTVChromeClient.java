/*
 * WebChromeClient that settles page dialogs without the user and relays load progress to an
 * optional listener. Console messages and alerts keep the default handling, confirms are accepted,
 * and prompts get the page's default value.
 */
package com.quadarix.tvapp;

import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class MoreTVChromeClient extends WebChromeClient {


    /**
     * Assigned from outside; while null, progress updates reach only the base class.
     */
    public ProgressListener progressListener = null;

	@Override
	public boolean onConsoleMessage(ConsoleMessage cm) {
		return super.onConsoleMessage(cm);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		return super.onJsAlert(view, url, message, result);
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		// Confirming and returning true shows no dialog, so JavaScript confirm() returns true.
		result.confirm();
		return true;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

		String.format("JS Prompt '%s' received from %s; Giving default value '%s'", message, url, defaultValue);

		// The prompt resolves to defaultValue, so prompt() returns whatever default the page
		// passed.
		result.confirm(defaultValue);
		return true;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
        if (progressListener!=null) {
            progressListener.onProgress(newProgress);
        }
	}

}
