/*
 * Dispatches on msg.what and reads an optional note string from the message's data bundle. Code 0
 * shows a toast, code 1 shows the animation layout with the note, code 2 hides that layout, and
 * codes 3 and 4 show and hide topBackground. Any other code only prints the trace line.
 */
package com.quadarix.tvapp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

class UiMessageHandler extends Handler {
	final MoreTVWebActivity activity;

	UiMessageHandler(MoreTVWebActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		Bundle bundle = msg.getData();
		String note = bundle.getString("note");
		System.out.println("NOTE:" + note + ",msg.what:" + msg.what);
		switch (msg.what) {

		case 0:
			System.out.println("toast show");
			Toast.makeText(MoreTVWebActivity.context, "本机解析失败，切换到远程接口", Toast.LENGTH_LONG).show();
			break;
		case 1:
			if (activity.animationLayout.getVisibility() == View.GONE)
				activity.animationLayout.setVisibility(View.VISIBLE);

			// A null or empty note leaves infoText unchanged; otherwise infoText shows
			// appVersionInfo directly followed by the note.
			if (note != null && !note.equals(""))
				activity.infoText.setText(activity.appVersionInfo + note);

			break;
		case 2:
			if (activity.animationLayout.getVisibility() == View.VISIBLE)
				activity.animationLayout.setVisibility(View.GONE);
			break;
		case 3:
			activity.topBackground.setVisibility(View.VISIBLE);
			break;
		case 4:
			activity.topBackground.setVisibility(View.GONE);
			break;

		}
	}

}
