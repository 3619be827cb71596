/*
 * Holds static helpers for the ranged download: a size probe, a launcher that runs
 * RangeDownloadRunnable on a new thread, and the shared downloading flag. RangeDownloadRunnable's
 * loop reads that flag after each chunk.
 */
package com.quadarix.modules.ota;

import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

import com.quadarix.modules.DebugLog;

public class ApkDownloader {

	/**
	 * Starts as true; ResumeDownloadRunnable sets it back to true before it resumes a download.
	 */
	public static boolean downloading = true;

	/**
	 * Returns 0 if building the URL or connecting throws; otherwise it returns whatever
	 * getContentLength reports.
	 */
	public static long getRemoteFileSize(String httpUrl) {
		URL url;
		long remoteFileSize = 0;
		try {
			url = new URL(httpUrl);
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			remoteFileSize = httpURLConnection.getContentLength();
			httpURLConnection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return remoteFileSize;

	}

	/**
	 * pos is the byte offset sent in the Range request, and apkPath is the file that receives the
	 * data.
	 */
	public static void startDownload(String href, long pos, String apkPath, final WebView webView) {

		DebugLog.log("parm", "pos:" + pos);
		new Thread(new RangeDownloadRunnable(href, pos, apkPath, webView), "DownLoad.down").start();
	}

	public static void setDownloading(boolean downloading) {
		DebugLog.log("downflag", "false");
		ApkDownloader.downloading = downloading;
	}

}
