/*
 * Compares a partial temp file's length with the server's reported size to decide how to continue.
 * A smaller file resumes the ranged download at the local length. An equal one is copied straight
 * into MoreTV.apk. A larger one is left alone. getRemoteFileSize makes a network request on this
 * thread.
 */
package com.quadarix.modules.ota;

import java.io.File;

import com.quadarix.modules.DebugLog;

class ResumeDownloadRunnable implements Runnable {

	private final File apkFile;
	private final String apkPath;
	final UpdateManager updater;

	ResumeDownloadRunnable(UpdateManager theUpdater, File theApkFile, String thePath) {
		updater = theUpdater;
		apkFile = theApkFile;
		apkPath = thePath;
	}
	
	@Override
	public void run() {
		DebugLog.log("OTA", "go on download or already downloaded");
		long localFileSize = apkFile.length();// 已下载大小
		DebugLog.log("localFileSize = ", localFileSize + "");
		long remoteFileSize = ApkDownloader.getRemoteFileSize(OtaInfo
				.getFilePath());
		DebugLog.log("remoteFileSize = ", remoteFileSize + "");
		// 如果服务器地址的文件大于文件现有的大小，说明没有下载完安装包，继续下载
		if (localFileSize < remoteFileSize) {
			DebugLog.log("localFileSize < remoteFileSize", "go on down start.....");
			// Resets the pause flag first; a prior updatePause leaves it false, which would make
			// the new loop stop at once.
			ApkDownloader.setDownloading(true); // 准备继续下载
			ApkDownloader.startDownload(OtaInfo.getFilePath(),
					localFileSize, apkPath, updater.webView);
			

		} else if (localFileSize == remoteFileSize) { // 如果大小相等
			UpdateManager.copyFile();
		}
	}

}
