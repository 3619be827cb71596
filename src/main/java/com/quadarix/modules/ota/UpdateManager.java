/*
 * Drives the in-app upgrade for a web-view UI. check queries the OTA server, stores the reply in
 * OtaInfo and sends the status to resultHandler. update and downApkPiont then choose between
 * downloading, resuming and installing. installApk compares the file's MD5 with the server hash
 * before launching the installer. Two files in the app's files directory carry the state:
 * tempTvApp.apk for a partial download and TvApp.apk for a finished one. Fields such as
 * progressDialog, progressBar, downloadProgress and downloadCancelled are shared with
 * ApkDownloadTask and UpdateProgressHandler.
 */
package com.quadarix.modules.ota;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quadarix.modules.ServerConfig;
import com.quadarix.modules.DebugLog;
import com.quadarix.util.ProductInfo;
import com.quadarix.util.UrlKeyHasher;
import com.quadarix.util.DeviceUtils;
import com.quadarix.tvapp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class UpdateManager {

	/**
	 * Static so the static copyFile can reach it; each new instance replaces it for all others.
	 */
	static Context context;
	WebView webView;
	AlertDialog progressDialog;
	ProgressBar progressBar;
	TextView percentText;
	int downloadProgress;

	/**
	 * Polled by ApkDownloadTask after each chunk and reset to false at the start of every check.
	 */
	boolean downloadCancelled = false;
	boolean userTriggered;

	Handler resultHandler = new UpdateMessageHandler(this);

	private Runnable downloadTask = new ApkDownloadTask(this);

	Handler progressHandler = new UpdateProgressHandler(this);
	/**
	 * Read by CheckUpdateService.onStartCommand; when true, a running service cancels its polling
	 * timer.
	 */
	public static boolean donotUpdate = false;
	private int retryCount = 0;
	Timer updateTimer;


	public UpdateManager(Context context,WebView webView) {
		this.context = context;
		this.webView=webView;
		this.getAppVersion();
		OtaInfo.setMac(DeviceUtils.getMacAddress());
		updateTimer = new Timer();

	}

	
	/**
	 * Builds and shows the dialog, so it must run on the UI thread, then starts ApkDownloadTask on
	 * a new thread that updates this dialog through progressHandler. Because setCancelable is
	 * false, the back key does not close it; its button or code must.
	 */
	final void showProgressDialog() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.progress, null);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		percentText = (TextView) view.findViewById(R.id.progress_percent);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("正在更新...");
		builder.setView(view);
		builder.setNegativeButton("取消升级", new CancelDownloadListener(this));
		progressDialog = builder.create();
		progressDialog.setCancelable(false);
		progressDialog.show();

		new Thread(downloadTask, "downApkRunnable").start();
	}

	
	/**
	 * Copies tempTvApp.apk into TvApp.apk, logs the new file's size and path, then deletes the
	 * temp copy. Returns true on success. Any exception is printed and yields false; one thrown
	 * before the delete leaves the temp file in place.
	 */
	public static boolean copyFile() {

		int length;
		byte[] buf = new byte[512];

		try {
			File apkFile = new File(context.getFilesDir() + "/tempTvApp.apk");

			FileInputStream inputStream = new FileInputStream(apkFile);

			FileOutputStream outputStream = context.openFileOutput("TvApp.apk", Context.MODE_WORLD_READABLE);

			while ((length = inputStream.read(buf)) != -1) {
				outputStream.write(buf, 0, length);
				outputStream.flush();
			}
			apkFile = new File(context.getFilesDir() + "/TvApp.apk");

			DebugLog.log("cApkfile size = ", apkFile.length() + "");
			DebugLog.log("cAPK path", apkFile.getAbsolutePath() + "");

			apkFile = new File(context.getFilesDir() + "/tempTvApp.apk");
			apkFile.delete();

			outputStream.close();
			inputStream.close();
			DebugLog.log("set-ota-progress", "升级");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		return false;

	}

	
	/**
	 * Blocks the calling thread for the whole request. The status becomes msg.what for
	 * resultHandler.
	 */
	public void check() {
				downloadCancelled = false;
				DebugLog.log("OTA", "version:" + OtaInfo.getVersion());
				Message msg = new Message();
				String url = ServerConfig.getOtaUrl() + "version="
						+ OtaInfo.getVersion() + "&mac=" + OtaInfo.getMac() + "&series="
						+ ServerConfig.getSerialNumber() + "&ProductModel="
						+ ProductInfo.getProductModel() + 

						"&ProductSerial="
						+ ProductInfo.getProductSerial() + "&ProductVersion="
						+ ProductInfo.getProductVersion() + "&WifiMac="
						+ DeviceUtils.getWifiMac();

				DebugLog.log("OTA", url);
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(url);
				HttpResponse httpres;
				JSONObject json;
				HttpConnectionParams.setConnectionTimeout(
						httpclient.getParams(), 5000);
				try {
					httpres = httpclient.execute(httpget);
					StringBuilder instr = new StringBuilder();
					BufferedReader bufreader = new BufferedReader(
							new InputStreamReader(httpres.getEntity().getContent(),
									"utf-8"));
					String line = bufreader.readLine();
					while (line != null) {
						instr.append(line);
						line = bufreader.readLine();
					}
					json = new JSONObject(instr.toString());
					if (json.has("isUpdate")) {
						OtaInfo.setUpdateStatus(Integer.parseInt(json.getString(
								"isUpdate").trim()));
					}
					// Optional fields are read only when an update is offered; missing keys leave
					// earlier OtaInfo values unchanged.
					if (OtaInfo.getUpdateStatus() == 1) {
						if (json.has("apkVersion")) {
							OtaInfo.setApkVersion(json.getString(
									"apkVersion").trim());
						}
						if (json.has("filePath")) {
							OtaInfo.setFilePath(json
									.getString("filePath"));
						}
						if (json.has("description")) {
							OtaInfo.setDescription(json
									.getString("description"));
						}
						if (json.has("updateType")) {
							OtaInfo.setUpdateType(Integer.parseInt(json.getString(
									"updateType").trim()));
						}
						if (json.has("fileHash")) {
							// Lowercased before storing because later hash checks use the
							// case-sensitive String.equals.
							OtaInfo.setFileHash(json.getString(
									"fileHash").toLowerCase());
						}
						
					}

					msg.what = OtaInfo.getUpdateStatus();

					// Skips notifying when noRemind is true and the saved apkVersion equals the
					// server's; a different version still sends the message.
					if (msg.what == 1) {
						SharedPreferences s = context.getSharedPreferences(
								"updateCheck", Context.MODE_PRIVATE);
						boolean noRemind = s.getBoolean("noRemind", false);
						String version = s.getString("apkVersion", "");
						if (noRemind
								&& version.equals(OtaInfo
										.getApkVersion())) {
							return;
						}
					}
					resultHandler.sendMessage(msg);

				} catch (Exception e) {
					
					// A failed request, bad JSON or non-numeric isUpdate sets status -1 and still
					// sends what=0, so a failed check produces a message.
					OtaInfo.setUpdateStatus(-1);
					msg.what=0;
					resultHandler.sendMessage(msg);
				}
	}

	public void check(boolean manual) {
		userTriggered = manual;
		this.check();
	}

	
	/**
	 * Chooses by which files exist. With neither file, a fresh download into the temp path starts
	 * at offset 0. With TvApp.apk, a matching MD5 launches the installer; otherwise the file is
	 * deleted and an InvalidApkRunnable is posted. With only the temp file, a
	 * ResumeDownloadRunnable thread continues it.
	 */
	public void downApkPiont() {
		File Apkfile = new File(context.getFilesDir() + "/TvApp.apk");
		File tempApkfile = new File(context.getFilesDir() + "/tempTvApp.apk");
		String tempApkPath = context.getFilesDir() + "/tempTvApp.apk";
		String cApkFileHash = null;

		if (!Apkfile.exists() && !tempApkfile.exists()) {
			DebugLog.log("!apkfile.exists()", "download start");
			ApkDownloader.setDownloading(true);
			ApkDownloader.startDownload(OtaInfo.getFilePath(), 0L, tempApkPath,
					webView);
		} else if (Apkfile.exists()) {
			try {
				cApkFileHash = UrlKeyHasher.md5OfFile(Apkfile);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// A read error leaves the hash null and falls into the else branch, so that file is
			// deleted too.
			if (cApkFileHash != null && cApkFileHash.equals(OtaInfo.getFileHash())) {
				webView.loadUrl("javascript:unUpdate()");
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setDataAndType(
						Uri.parse("file://" + Apkfile.toString()),
						"application/vnd.android.package-archive");
				context.startActivity(i);
			} else {
				Apkfile.delete();
				webView.post(new InvalidApkRunnable(this));
			}
		} else if (tempApkfile.exists()) {
			new Thread(new ResumeDownloadRunnable(this,
					tempApkfile, tempApkPath)).start();
		} else {
			ApkDownloader.startDownload(OtaInfo.getFilePath(), 0L, tempApkPath,
					webView);
		}

	}

	/**
	 * Reads the package version name only while OtaInfo's version is still empty. If the name
	 * contains an underscore, the part after the first one is kept, e.g. "abc_2.1.0" gives
	 * "2.1.0". If the lookup fails, the version is set to empty. Returns the serial number and
	 * version joined by an underscore.
	 */
	public String getAppVersion() {
		if(OtaInfo.getVersion().equals("")){
			int versionCode = 0;
			String versionName = "";
			try {
				versionCode = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).versionCode;
				versionName = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).versionName;
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(versionName.contains("_")){				
				String temp[]=versionName.split("_");
				OtaInfo.setVersion(temp[1]);
			}
			else
			{
				OtaInfo.setVersion(versionName);
			}
		}
		return ServerConfig.getSerialNumber() + "_" +OtaInfo.getVersion();
	}
	
	public String getOtaInfo() {
		// Dash-joined status, version and description, e.g. "1-2.1.0-notes".
		String info=OtaInfo.getUpdateStatus()+ "-" + OtaInfo.getApkVersion() + "-" + OtaInfo.getDescription();
		DebugLog.log("OTA", "OtaInfo=====" + info);
		return info;
	}

	/**
	 * Does nothing if TvApp.apk is absent. On a hash match it starts the system installer and then
	 * kills the current process. On a mismatch or read error it deletes the file and posts an
	 * InvalidApkRunnable.
	 */
	public void installApk() {
		DebugLog.log("OTA","start install");
		String cApkFileHash = null;
		File Apkfile = new File(context.getFilesDir() + "/TvApp.apk");
		DebugLog.log("OTA","length:"+Apkfile.length());
		if (Apkfile.exists()) {
			try {
				cApkFileHash = UrlKeyHasher.md5OfFile(Apkfile);
			} catch (IOException e) {
				
				e.printStackTrace();
			}

			if (cApkFileHash != null && cApkFileHash.equals(OtaInfo.getFileHash())) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setDataAndType(
						Uri.parse("file://" + Apkfile.toString()),
						"application/vnd.android.package-archive");
				context.startActivity(i);

				android.os.Process
						.killProcess(android.os.Process.myPid());
			} else {
				Apkfile.delete();
			    webView.post(new InvalidApkRunnable(this));

			}
		}

	}
	
	public void update() {
		DebugLog.log("OTA", "enter downloadprogress");		
	    downApkPiont();
	}
	
	public void updateCancel() {		
		DebugLog.log("ota", "cancel update");
		File tempApkfile;
		tempApkfile = new File(context.getFilesDir() + "/tempTvApp.apk");
		tempApkfile.delete();
	}

	/**
	 * Only clears ApkDownloader's downloading flag; the temp file stays, so a later downApkPiont
	 * resumes from it.
	 */
	public void updatePause() {
		ApkDownloader.setDownloading(false);
	}
}
