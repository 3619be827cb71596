/*
 * Downloads a URL into a file from a given byte offset, sending an HTTP Range header so a partial
 * temp file can be continued. It writes through RandomAccessFile at the offset and stops early
 * once ApkDownloader.downloading is cleared. When the byte count reaches the expected total, it
 * copies the temp file into place with copyFile and posts a done or error notifier to the
 * WebView's thread. Exceptions post the error notifier.
 */
package com.quadarix.modules.ota;

import android.webkit.WebView;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import com.quadarix.modules.DebugLog;

class RangeDownloadRunnable implements Runnable {

	private final String url;
	private final long startPosition;
	private final String savePath;
	private final WebView webView;

	RangeDownloadRunnable(String theUrl, long startFrom, String thePath, WebView theWebView) {
		url = theUrl;
		startPosition = startFrom;
		savePath = thePath;
		webView = theWebView;
	}
	
	@Override
	public void run() {

		InputStream is = null;
		try {

			long pos = startPosition;
			boolean downloadNotify = false;

			URL u = new URL(url);
			HttpURLConnection con = (HttpURLConnection) u.openConnection();
			con.setRequestMethod("GET");

			con.setRequestProperty("RANGE", "bytes=" + startPosition + "-");

			is = con.getInputStream();
			// Any status other than 206 means the whole file is coming, so writing restarts at
			// offset 0. Example: a resume from byte 4096 that gets a 200 reply overwrites from the
			// start.
			if (con.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				pos = 0; // 服务器不支持断点续传，从头下载
			}
			RandomAccessFile fos = new RandomAccessFile(savePath, "rw");
			fos.seek(pos);// 跳过已经下载的字节数
			// Example: a 206 reply from offset 4096 with 6000 bytes remaining gives 10096. With a
			// 200 reply pos is 0, so the total is just the content length.
			long length = pos + con.getContentLength();
			DebugLog.log("file length", length + "");
			int byteCount = -1;
			byte[] buf = new byte[512];
			long count = pos;
			// The read happens before the flag test, so when a pause is seen the chunk just read
			// is dropped unwritten.
			while ((byteCount = is.read(buf, 0, 512)) > 0 && ApkDownloader.downloading) {
				count += byteCount;
				if (pos > 0) {
					DebugLog.log("count", String.valueOf(count));
				}
				fos.write(buf, 0, byteCount);
				// Only fresh downloads report 0 percent, and only once.
				if (byteCount > 0 && !downloadNotify && startPosition == 0) {
					downloadNotify = true;
					webView.post(new DownloadStartNotifier(this, webView));
				}
			}
			DebugLog.log("count == ", String.valueOf(count));
			DebugLog.log("length == ", String.valueOf(length));
			// A paused or short transfer leaves count below length, so nothing is posted and the
			// temp file stays for a resume.
			if (count == length) {
				if (UpdateManager.copyFile())
					webView.post(new DownloadDoneNotifier(this, webView));// 下载完
				else
					webView.post(new DownloadErrorNotifier(this, webView));// 下载失败
			}

			con.disconnect();

		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.log("down Exception", e.toString());
			webView.post(new DownloadErrorNotifier(this, webView));// 下载失败
		}
	}
}
