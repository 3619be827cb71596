/*
 * Shows a spinner dialog while pages load whenever the activity was started from the launcher or
 * its dataUri starts with "page=". The dialog is cancelled and the animation layout hidden when
 * loading finishes. A finished URL containing the portal address also stops the eye animation,
 * posts PageFlagFixTask and starts NoticeService.
 */
package com.quadarix.tvapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quadarix.modules.DebugLog;
import com.quadarix.modules.ServerConfig;
import com.quadarix.notice.NoticeService;

class PageLoadClient extends WebViewClient {
    final MoreTVWebActivity activity;
    /**
     * Holds only the dialog made by the latest qualifying page start.
     */
    ProgressDialog loadingDialog;
    PageLoadClient(MoreTVWebActivity activity) {
        super();
        this.activity = activity;
    }

    public void onPageFinished(WebView view, String url) {
        Log.i("pagefinish", url);

        // Same condition as onPageStarted, where loadingDialog is created.
        if ((activity.isStartedFromLauncher()) ||
                ((activity.dataUri != null) &&
                 (activity.dataUri.toString().startsWith("page=")))) {
            // Assumes onPageStarted already created the dialog, because both methods test the same
            // condition.
            loadingDialog.cancel();
            if (activity.animationLayout.getVisibility() == View.VISIBLE) {
                activity.animationLayout.setVisibility(View.GONE);
            }
        }
        super.onPageFinished(view, url);

        String host = ServerConfig.getPortalUrl();
        // A plain substring match, so any URL containing the portal address counts, and each such
        // finish starts the service again.
        if (url.contains(host)){
            DebugLog.log("MoreTVWebActivity", "finished" + host);
            activity.eyeImage.clearAnimation();
            activity.animationLayout.setVisibility(View.GONE);
            activity.webView.post(new PageFlagFixTask(this));
            //启动推送服务
            Intent startSvc = new Intent();
            startSvc.setClass(activity, NoticeService.class);
            activity.startService(startSvc);
        }

    }

    public void onPageStarted(WebView view, String url, Bitmap bitmap) {
        Log.i("pagestart", url);
        super.onPageStarted(view, url, bitmap);
        if ((activity.isStartedFromLauncher()) ||
                ((activity.dataUri != null) && (activity.dataUri.toString().startsWith("page=")))) {
            // A new dialog on every qualifying page start; the one an earlier start left showing
            // is cancelled first.
            if (loadingDialog != null) {
                loadingDialog.cancel();
            }
            loadingDialog = new ProgressDialog(MoreTVWebActivity.context);
            loadingDialog.setMessage("加载中，请稍候...");
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.show();
        }
    }

    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Failures are only logged; the dialog and layers are left as they are.
        Log.i("MoreTVWebActivity", "load failurl" + failingUrl);
    }
}
