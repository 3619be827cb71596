/*
 * Callbacks that WebBridge forwards page requests to, so the bridge touches no views itself.
 * loadProgress and hideProgress are called while WebBridge holds its shared lock.
 */
package com.quadarix.tvapp;

public interface HostCallbacks {

	void deleteCache();

	void deleteDatabase();

	void exit();

	void hideAnimation();

	void hideProgress();

	void hideTop();

	void keyTone(int level);

	void loadProgress(float x, float y, int isMovie);

	void setDebug(String debugFlag);

	void showAnimation(String animation);

	void showTop();

	void startLive();

	String launcherUserId();

}
