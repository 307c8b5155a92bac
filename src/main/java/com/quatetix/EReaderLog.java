package com.quatetix;

import android.util.Log;

/**
 * Log output of the reader, to android.util.Log.
 */
public class EReaderLog {
	public static final int LOG_INFO = Log.INFO;

	public static void log(String tag, int level, String msg) {
		// level is an android.util.Log priority such as LOG_INFO.
		Log.println(level, tag, msg);
	}

	public static void log(String tag, String msg) {
		log(tag, LOG_INFO, msg);
	}
}
