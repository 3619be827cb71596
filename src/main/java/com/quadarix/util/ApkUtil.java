/*
 * Static helpers for downloading, launching and detecting apps. startDownload stores the context
 * and URL in package-visible static fields that ApkDownloader reads, then runs that downloader on
 * a new thread named "downloadApk". Each call creates a new thread but reuses the one downloader
 * instance and overwrites the shared fields. launchApp starts an activity by explicit package and
 * class name, and isAppInstalled scans launcher activities.
 */
package com.quadarix.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class ApkUtil {
	/**
	 * Assigned before Thread.start, which makes these values visible to the download thread.
	 */
	static Context context ;
	static String apkUrl ;
	private static Thread downloadThread ;
	private static Runnable downloadTask = new ApkDownloader() ; 
	
	public static void startDownload(Context c, String url)
	{
		context = c ;
		apkUrl = url ;
		startDownloadThread();
	}
	
	private static void startDownloadThread()
	{
		downloadThread = new Thread(downloadTask) ;
		downloadThread.setName("downloadApk") ;
		downloadThread.start() ;
	}
	
	public static boolean launchApp(Context c, String AppPackage, String AppMainActivityName)
	{
        // res never changes, so the method returns true whenever startActivity returns without
        // throwing.
        boolean res = true ;
        Intent intent = new Intent() ;
        intent.setClassName(AppPackage, AppMainActivityName) ;
        c.startActivity(intent) ;
        return res ;
    }
	
	public static boolean isAppInstalled(Context c, String appPackageName)
    {
		boolean res = false;
         // Only packages with a MAIN/LAUNCHER activity are matched, so an installed package
         // without one reports false. The name comparison ignores case.
         Intent  intent = new Intent(Intent.ACTION_MAIN, null);
         intent.addCategory(Intent.CATEGORY_LAUNCHER);
         final PackageManager packageManager = c.getPackageManager();
         List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
         
         for(int i =0;i< list.size();i++)
         {
             if(list.get(i).activityInfo.packageName.equalsIgnoreCase(appPackageName))
             {
            	 res = true ;
                 Log.i("ApkUtil", "============= found It!");
                 break;
             }
         }
         return res ;
    }
}
