/*
 * Callback for WebView page-load progress, from 0 to 100, forwarded by MoreTVChromeClient.
 */
package com.quadarix.tvapp;

public interface ProgressListener {
    void onProgress(int progress);
}
