/*
 * Application subclass that stores itself in a static field during onCreate, and getInstance
 * returns null before that runs.
 */
package com.quadarix.util;

import android.app.Application;

public class ContextUtil extends Application {
		private static ContextUtil instance;

		public static ContextUtil getInstance() {
			return instance;
		}

		@Override
		public void onCreate() {
			super.onCreate();
			instance = this;
		}
}
