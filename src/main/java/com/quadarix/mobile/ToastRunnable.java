/*
 * Shows a long toast at the top of the screen, built from a custom layout that shows the given
 * name, a string resource appended to it and a fixed icon.
 */
package com.quadarix.mobile;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadarix.tvapp.R;

class ToastRunnable implements Runnable {
    private final String message;

    ToastRunnable(String msg) {
        this.message = msg;
    }

    @Override
    public void run() {
      	// Uses MobileBridge.context, so a MobileBridge must have been constructed before this
      	// runs.
      	LayoutInflater inflater = (LayoutInflater) MobileBridge.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
  		//加载布局文件
  		View layout =inflater.inflate(R.layout.customtoast,null); 
  		// 为toast设置的数字大小预留位置
  		Resources resource = MobileBridge.context.getResources();
    	TextView notenum = layout.findViewById(R.id.notenum);
  		// The layout's number slot is left blank for this toast.
  		notenum.setText("");
      	TextView text= layout.findViewById(R.id.text);
	    // The name comes first, followed directly by the resource text with no separator added.
	    text.setText( message+resource.getString(R.string.mobileusertip));
	    ImageView icon= layout.findViewById(R.id.noticetype);
	    icon.setImageResource(R.drawable.notice_mobile);
  		// The toast uses the application context rather than the activity held in
  		// MobileBridge.context.
  		Toast toast=new Toast(MobileBridge.context.getApplicationContext());
  		toast.setGravity(Gravity.TOP, 0, 0); 
  		toast.setDuration(Toast.LENGTH_LONG);//setting how long time for Toast text view
  		toast.setView(layout);
  	   	toast.show();
    }
}
