package com.quadarix;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Gives the test JVM, before any application starts, the default uncaught-exception handler that
 * Android's runtime always has. MyApplication's ACRA hands each crash on to the handler it found; with
 * none, it fails on its own report thread, reports that failure, and so on without end.
 */
public class DefaultCrashHandler extends RunListener {
	@Override
	public void testRunStarted(Description description) {
		// Set once per run, before the first test builds the application. It only prints, so the
		// thread ends and the run goes on.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			System.err.print("Exception in thread \"" + thread.getName() + "\" ");
			e.printStackTrace();
		});
	}
}
