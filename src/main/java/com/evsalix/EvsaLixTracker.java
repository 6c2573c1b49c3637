/*
 * Provides one shared tracker whose page and event methods only write an info line to the log
 * under the tag EvsaLixTracker; the Context arguments are never used.
 */
package com.evsalix;

import android.content.Context;
import android.util.Log;

/**
 * A plain stand-in for the analytics services (page and event tracking, ShinyStat) that cannot be
 * had here: it only logs each page and event it is given, with android.util.Log.
 */
public class EvsaLixTracker {

	private static final String TAG = "EvsaLixTracker";

	private static EvsaLixTracker instance;

	/**
	 * Synchronized, so threads calling at the same moment still all get the same single instance.
	 */
	public static synchronized EvsaLixTracker getInstance() {
		if (instance == null) {
			instance = new EvsaLixTracker();
		}
		return instance;
	}

	public void trackPage(Context context, String pageName) {
		Log.i(TAG, "page " + pageName);
	}

	public void trackEvent(Context context, String category, String action, String label, Long value) {
		// A null label or value is printed as the text "null".
		Log.i(TAG, "event " + category + " / " + action + " / " + label + " / " + value);
	}

	public void trackShinyStatEvent(String category, String event) {
		Log.i(TAG, "shinystat event " + category + " / " + event);
	}

	public void trackShinyStatPageview(String album, String photo, String name) {
		Log.i(TAG, "shinystat page " + album + " / " + photo + " / " + name);
	}
}
