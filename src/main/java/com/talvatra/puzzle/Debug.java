/*
 * Forwards debug messages to the Android log at debug level.
 */
package com.talvatra.puzzle;

import android.util.Log;

public class Debug {
	public static void log(String tag, String message) {
		Log.d(tag, message);
	}
}
