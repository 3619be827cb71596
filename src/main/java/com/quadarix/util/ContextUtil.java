package com.quadarix.util;

import android.app.Application;
import android.content.Context;

public class ContextUtil extends Application {
		private static ContextUtil instance;

		public static ContextUtil getInstance() {
			return instance;
		}

		public static Context getContext() {
			return instance;
		}

		@Override
		public void onCreate() {
			super.onCreate();
			instance = this;
		}
}
