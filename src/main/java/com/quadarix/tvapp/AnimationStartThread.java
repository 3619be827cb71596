/*
 * Runs on its own thread to start the given animation on the activity's eyeImage view, then logs
 * that the animation has started.
 */
package com.quadarix.tvapp;

import android.util.Log;
import android.view.animation.Animation;

/*
 * run on other thread
 */
class AnimationStartThread extends Thread {
	final MoreTVWebActivity activity;
	private final Animation animation;

	AnimationStartThread(MoreTVWebActivity activity, Animation animation) {
		this.activity = activity;
		this.animation = animation;
	}

	@Override
	public void run() {
		activity.eyeImage.startAnimation(animation);
		Log.i("MoreTVWebActivity", "animation started");
	}
}
