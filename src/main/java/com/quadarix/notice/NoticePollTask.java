/*
 * Timer task that, on each run, works out the user id, fetches that user's notices and posts one
 * toast per notice to the main thread, two seconds apart. It reads and caches userId on the
 * NoticeService it was built with.
 */
package com.quadarix.notice;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quadarix.util.UserInfo;

import java.util.ArrayList;
import java.util.TimerTask;

class NoticePollTask extends TimerTask{
	final NoticeService service;
	NoticePollTask(NoticeService noticeService){
		service=noticeService;
	}
		public void run() {	
			Log.i(service.TAG,"notice start");
			// Once UserInfo provides an id it is cached on the service, so later runs skip this
			// lookup.
			if(service.userId == null){
				service.userId = UserInfo.tvUserId;
			}
			if(service.userId == null||UserInfo.noticeflag == false){
				return;  
			}
			Log.i(service.TAG,"get notice");
			ArrayList<Notice> notices = NoticeUtils.fetchNotices(service.userId);
			
			if(notices != null&&notices.size()>0){
				Log.i(service.TAG,"notice size:"+notices.size());
				for(int i=0;i<notices.size();i++){
					new Handler(Looper.getMainLooper()).post(new NoticeToast(this,notices,i,notices.size()));
					try {
						// The sleep runs on the timer thread, so a batch of 3 notices keeps that
						// thread busy for about 6 seconds and the toasts are posted in list order.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
	}
}
