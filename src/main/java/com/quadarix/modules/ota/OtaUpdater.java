/*
 * Drives the app's over-the-air update. check() queries the configured OTA URL with device and
 * product details, stores the JSON reply in DeviceIdentity and sends the update flag to
 * UpdateMessageHandler, which shows the prompt. update() then does one of three things: installs a
 * complete MoreTV.apk whose hash matches, resumes a partial tempMoreTV.apk, or starts a new ranged
 * download. Finished downloads are copied from the temp file to MoreTV.apk. The context sits in a
 * static field, so the latest constructor call decides which context every static helper uses.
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

import com.quadarix.modules.ConfigStore;
import com.quadarix.modules.DebugLog;
import com.quadarix.util.DeviceUtils;
import com.quadarix.util.ProductInfo;
import com.quadarix.util.UrlKeyHasher;

public class OtaUpdater {

	/**
	 * copyFile returns false if it is called before any constructor has run, since the null
	 * context throws inside its try block.
	 */
	static Context appContext;
	public static boolean donotUpdate = false;

	AlertDialog progressDialog;
	ProgressBar progressBar;
	TextView progressText;

	boolean manualCheck;
	/**
	 * check() resets this flag, so a cancelled download does not stop the next one.
	 */
	boolean downloadCancelled = false;

	Timer updateTimer;

	/**
	 * Handlers built by field initializers bind to the Looper of the constructing thread, so an
	 * OtaUpdater must be created on a thread that has a Looper.
	 */
	Handler updateHandler = new UpdateMessageHandler(this);

	/**
	 * One Runnable instance is shared by every showProgressDialog call; each call starts a new
	 * thread with it.
	 */
	private Runnable downloadRunnable = new ApkDownloadRunnable(this);
	/**
	 * Holds a percentage from 0 to 100, written by the download thread before each code-1 message.
	 */
	int progressValue;
	Handler progressHandler = new DownloadProgressHandler(this);

	WebView webView;
	private int counter = 0;
	
	public OtaUpdater(Context context, WebView webView) {
		appContext = context;
		this.webView = webView;

		// Runs after appContext is assigned, because getAppVersion reads the package info through
		// it and fills the version that check() sends.
		getAppVersion();
		DeviceIdentity.setMac(DeviceUtils.getMacAddress());
		updateTimer = new Timer();
	}

	/**
	 * The dialog cannot be dismissed by back; its only button sets downloadCancelled. progressBar
	 * and progressText are assigned before the download thread starts, so the first progress
	 * message finds them.
	 */
	final void showProgressDialog() {

		View view = LayoutInflater.from(appContext).inflate(R.layout.progress,
				null);

		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		progressText = (TextView) view.findViewById(R.id.progress_percent);

		AlertDialog.Builder dialog = new AlertDialog.Builder(appContext);

		dialog.setMessage("正在更新...");
		dialog.setView(view);

		dialog.setNegativeButton("取消升级", new CancelDownloadListener(this));

		progressDialog = dialog.create();
		progressDialog.setCancelable(false);
		progressDialog.show();

		new Thread(downloadRunnable, "downApkRunnable").start();

	}

	/**
	 * Copies tempMoreTV.apk into MoreTV.apk in world-readable mode, using 512-byte chunks, then
	 * deletes the temp file and returns true. Any exception, such as a missing temp file, is
	 * printed and yields false.
	 */
	public static boolean copyFile() {

		FileInputStream ips;
		FileOutputStream ops;

		byte[] buffer = new byte[512];
		int bytes;

		try {
			File input = new File(appContext.getFilesDir() + "/tempMoreTV.apk");

			ips = new FileInputStream(input);
			ops = appContext.openFileOutput("MoreTV.apk",
					Context.MODE_WORLD_READABLE);

			while ((bytes = ips.read(buffer)) != -1) {
				ops.write(buffer, 0, bytes);
				ops.flush();
			}
			String des = appContext.getFilesDir() + "/MoreTV.apk";
			File cApkfile = new File(des);
			DebugLog.log("cApkfile size = ", "" + cApkfile.length());
			DebugLog.log("cAPK path", "" + cApkfile.getAbsolutePath());
			input.delete();
			ops.close();
			ips.close();
			DebugLog.log("set-ota-progress", "升级");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Performs blocking network I/O on the calling thread and reports its result only through
	 * updateHandler.
	 */
	public void check() {

		downloadCancelled = false;
		DebugLog.log("OTA", "version:" + DeviceIdentity.getVersion());
		Message msg = new Message();

		// Parameters are appended straight after ConfigStore.getOtaUrl(), so that URL must already
		// end with a separator such as ? or &.
		String url = ConfigStore.getOtaUrl() + "version=" + DeviceIdentity.getVersion() +
				"&mac=" + DeviceIdentity.getMac() + "&series=" + ConfigStore.getSerialNum()+
				"&ProductModel="+ProductInfo.getProductModel()+
				"&ProductSerial="+ProductInfo.getProductSerial()+
				"&ProductVersion="+ProductInfo.getProductVersion();
		
		DebugLog.log("OTA", url);

		String strResult;

		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);

		// Limits only the connect phase to 5 seconds.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);

		try {
			HttpResponse response = client.execute(request);
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "utf-8"));
			for (String s = reader.readLine(); s != null; s = reader.readLine()) {
				builder.append(s);
			}
			strResult = builder.toString();

			JSONObject json = new JSONObject(strResult);

			// Fields are read only when present; if isUpdate is absent, the flag keeps its value
			// from an earlier check.
			if (json.has("isUpdate"))
				DeviceIdentity.setUpdateFlag(Integer.parseInt(json.getString("isUpdate").trim()));

			// Details are replaced only when an update is offered, so a reply with flag 0 leaves
			// the earlier version, path and hash in place.
			if (DeviceIdentity.getUpdateFlag() == 1) {
				if (json.has("apkVersion"))
					DeviceIdentity.setApkVersion(json.getString("apkVersion").trim());

				if (json.has("filePath"))
					DeviceIdentity.setFilePath(json.getString("filePath"));

				if (json.has("description"))
					DeviceIdentity.setDescription(json.getString("description"));

				if (json.has("updateType"))
					DeviceIdentity.setUpdateType(Integer.parseInt(json.getString("updateType").trim()));

				// Lower-cased before it is stored, because the install paths compare it with the
				// case-sensitive equals.
				if (json.has("fileHash"))
					DeviceIdentity.setFileHash(json.getString("fileHash").toLowerCase());

			}

			// The flag becomes the message code. UpdateMessageHandler acts only on 1.
			msg.what = DeviceIdentity.getUpdateFlag();

			if (msg.what == 1) {
				SharedPreferences pref = appContext.getSharedPreferences(
						"updateCheck", Context.MODE_PRIVATE);
				boolean noRemind = pref.getBoolean("noRemind", false);
				String apkVersion = pref.getString("apkVersion", "");

				// Example: with noRemind saved for "2.1", a server offering "2.1" again returns
				// without sending a message, while an offer of "2.2" shows the dialog again.
				if (noRemind && apkVersion.equals(DeviceIdentity.getApkVersion())) {
					return;
				}
			}

			updateHandler.sendMessage(msg);

		} catch (Exception e) {
			// Network, parse and number errors set the flag to -1 but still send code 0, which the
			// handler ignores.
			DeviceIdentity.setUpdateFlag(-1);
			msg.what = 0;
			updateHandler.sendMessage(msg);
		}

	}

	public void check(boolean manualCheck) {
		this.manualCheck = manualCheck;
		check();
	}

	/**
	 * With neither file present, it downloads from byte 0 into the temp path. If MoreTV.apk
	 * exists, a matching hash opens the installer, and a mismatch deletes the file without
	 * starting a download in this call. Otherwise the partial temp file is handed to
	 * ResumeDownloadRunnable on a new thread.
	 */
	public void downApkPiont() {

		File apkfile = new File(appContext.getFilesDir() + "/MoreTV.apk");
		File downfile = new File(appContext.getFilesDir() + "/tempMoreTV.apk");

		String tempPath = appContext.getFilesDir() + "/tempMoreTV.apk";

		if (!apkfile.exists() && !downfile.exists()) {

			DebugLog.log("!apkfile.exists()", "download start");

			ApkDownloader.startDownload(DeviceIdentity.getFilePath(), 0,
					tempPath, webView);
		} else {

			if (apkfile.exists()) {

				String apkFileHash = null;
				try {

					apkFileHash = UrlKeyHasher.hashFile(apkfile);

				} catch (IOException e) {
					e.printStackTrace();
				}

				// A null hash, left by a failed hashing step, counts as a mismatch and leads to
				// deletion.
				if (apkFileHash != null && apkFileHash.equals(DeviceIdentity.getFileHash())) {
					webView.loadUrl("javascript:unUpdate()");

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(
							Uri.parse("file://" + apkfile.toString()),
							"application/vnd.android.package-archive");
					appContext.startActivity(intent);
				} else {
					apkfile.delete();
				}

			} else if (downfile.exists()) {

				new Thread(new ResumeDownloadRunnable(this, downfile, tempPath))
						.start();

			} else {
				ApkDownloader.startDownload(DeviceIdentity.getFilePath(), 0,
						tempPath, webView);
			}

		}

	}

	/**
	 * Fills DeviceIdentity's version only while it is empty. Example: versionName "tv_3.0.1"
	 * splits into "tv" and "3.0.1", and index 1 is stored. With serial "S1" the method returns
	 * "S1_3.0.1". If getPackageInfo throws, the version stays empty and the next call tries again.
	 */
	public String getAppVersion() {

		String appVersion = "";
		if (DeviceIdentity.getVersion().equals("")) {
			try {
				appVersion = appContext.getPackageManager().getPackageInfo(
						appContext.getPackageName(), 0).versionCode
						+ "";
				appVersion = appContext.getPackageManager().getPackageInfo(
						appContext.getPackageName(), 0).versionName;

			} catch (Exception e) {
				e.printStackTrace();
			}
			if (appVersion.contains("_")) {
				DeviceIdentity.setVersion(appVersion.split("_")[1]);
			} else {
				DeviceIdentity.setVersion(appVersion);
			}
		}
		return ConfigStore.getSerialNum() + "_"
				+ DeviceIdentity.getVersion();
	}

	/**
	 * Joins the flag, the offered version and the description with "-", e.g. "1-2.1-Bug fixes".
	 */
	public String getOtaInfo() {
		String otaInfo = DeviceIdentity.getUpdateFlag() + "-" 
				+ DeviceIdentity.getApkVersion() + "-"
				+ DeviceIdentity.getDescription();
		DebugLog.log("OTA", "OtaInfo=====" + otaInfo);
		return otaInfo;
	}

	/**
	 * Called by DownloadProgressHandler after the direct download. It returns silently when
	 * MoreTV.apk is missing. On a hash match it opens the installer and ends the process;
	 * otherwise it reports -1 to the page.
	 */
	public void installApk() {

		DebugLog.log("OTA", "start install");

		File apkfile = new File(appContext.getFilesDir() + "/MoreTV.apk");
		DebugLog.log("OTA", "length:" + apkfile.length());
		if (!apkfile.exists()) {
			return;
		}
		
		String apkFileHash = null;
		
		try {
			
			apkFileHash = UrlKeyHasher.hashFile(apkfile);

		} catch (IOException e) {
			e.printStackTrace();
		}

		if (apkFileHash != null && apkFileHash.equals(DeviceIdentity.getFileHash())) {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + apkfile.toString()),
					"application/vnd.android.package-archive");
			appContext.startActivity(intent);

			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			webView.post(new InvalidApkRunnable(this));
		}
	}

	public void update() {
		DebugLog.log("OTA", "enter downloadprogress");
		downApkPiont();
	}

	/**
	 * Deletes only the partial temp file, so the next update() starts from byte 0; a finished
	 * MoreTV.apk is kept.
	 */
	public void updateCancel() {

		DebugLog.log("ota", "cancel update");

		File localPath = new File(appContext.getFilesDir()
				+ "/tempMoreTV.apk");
		localPath.delete();
	}

	/**
	 * Clears the shared flag. The running RangeDownloadRunnable stops after its current read and
	 * leaves the partial temp file for a later resume.
	 */
	public void updatePause() {
		ApkDownloader.setDownloading(false);
	}
}
