/*
 * Downloads an APK from ApkUtil.apkUrl into app storage and then asks the system to install it. It
 * runs as ApkUtil's background task and reads the static context and URL that
 * ApkUtil.startDownload sets before starting the thread. Bytes go to a temp file that is renamed
 * to the final name, and then an install intent is started. URL and I/O errors are only printed,
 * and no install prompt follows.
 */
package com.quadarix.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class ApkDownloader implements Runnable {

	@Override
	public void run() {
		try {
			String apkPath = ApkUtil.context.getFilesDir()+"/eagletv.apk";
			String tmpPath = ApkUtil.context.getFilesDir()+"/eagletv.tmp";
			File file = new File(apkPath) ;
			File tmpdir = new File(tmpPath) ;
			// openFileOutput writes into getFilesDir(), so this stream fills the same file that
			// tmpdir names.
			FileOutputStream fileOutStream = ApkUtil.context.openFileOutput("eagletv.tmp", Context.MODE_PRIVATE|Context.MODE_WORLD_READABLE) ;
			URL url = new URL(ApkUtil.apkUrl) ;
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection() ;
			urlConn.connect() ;
			
			InputStream is = urlConn.getInputStream() ;
			
			byte[] buffer = new byte[1024] ;
			int len = 0 ;
			// Copies in 1 KB chunks until read returns -1 at end of stream.
			while( (len = is.read(buffer)) != -1)
			{
				fileOutStream.write(buffer, 0, len);
				fileOutStream.flush() ;
			}
			
			// Renaming after the loop means the final name appears only once the whole body has
			// been read.
			tmpdir.renameTo(file) ;
			
			fileOutStream.close();
			is.close() ;
			
			Intent i = new Intent(Intent.ACTION_VIEW);
            // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK
            // throws.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);         
            i.setDataAndType(Uri.parse("file://" + file.toString()), 
                             "application/vnd.android.package-archive");           
            ApkUtil.context.startActivity(i);  
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

}
