/*
 * Runnable that runs on the main looper, inflates the custom toast layout and shows one notice
 * from the fetched list at the top of the screen. It reaches the service's system services and
 * context through the poll task that created it.
 */
package com.quadarix.notice;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadarix.tvapp.R;

import java.util.ArrayList;

class NoticeToast implements Runnable{
	final NoticePollTask task;
	private final ArrayList<Notice> items;
	private final int index;
	private final int total;
	NoticeToast(NoticePollTask task,ArrayList<Notice> items,int index,int total){
		this.task=task;
		this.items=items;
		this.index=index;
		this.total=total;
	}

	@Override
	public void run() {
		Log.i(task.service.TAG,"notice content:"+items.get(index).getContent());
	    LayoutInflater inflater = (LayoutInflater) task.service.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The counter shows how many notices remain after this one: with total 3, index 0 shows 2
		// and index 2 shows 0.
		View toastRoot = inflater.inflate(R.layout.customtoast, null);
		((TextView) toastRoot.findViewById(R.id.notenum)).setText(Integer.toString(total-index-1));
		((TextView) toastRoot.findViewById(R.id.text)).setText(" "+items.get(index).getContent()+" "+items.get(index).getCreateTime());
		// Types 2 and 3 switch the icon to the system drawable; any other type keeps the layout's
		// own image.
		if(items.get(index).getType()==2||items.get(index).getType()==3)
			((ImageView) toastRoot.findViewById(R.id.noticetype)).setImageResource(R.drawable.notice_sys);
		Toast toast = new Toast(task.service.getApplicationContext());
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.setDuration(2000);
		toast.setView(toastRoot);
		toast.show();
		
	}

}
