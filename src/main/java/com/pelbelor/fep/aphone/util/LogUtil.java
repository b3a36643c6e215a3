/*
 * Static wrapper over android.util.Log: each method writes at its level only when that level's
 * flag is set, and the two Default methods use the fixed tag instead of a caller's tag.
 */
package com.pelbelor.fep.aphone.util;

import android.util.Log;

public class LogUtil {

	/**
	 * All five flags start true and this class never changes them, so every level is written.
	 */
	private static boolean verboseEnabled = true;
	private static boolean debugEnabled = true;
	private static boolean infoEnabled = true;
	private static boolean warnEnabled = true;
	private static boolean errorEnabled = true;
	private static final String DEFAULT_TAG = "TAG_H";

	public static void verbose(String tag, String content) {
		if (verboseEnabled)
			Log.v(tag, content);
	}

	public static void debug(String tag, String content) {
		if (debugEnabled)
			Log.d(tag, content);
	}

	public static void debugDefault(String content) {
		if (debugEnabled)
			Log.d(DEFAULT_TAG, content);
	}

	public static void info(String tag, String content) {
		if (infoEnabled)
			Log.i(tag, content);
	}

	public static void warn(String tag, String content) {
		if (warnEnabled)
			Log.w(tag, content);
	}

	public static void error(String tag, String content) {
		if (errorEnabled)
			Log.e(tag, content);
	}
	
	public static void errorDefault(String content) {
		if (errorEnabled)
			Log.e(DEFAULT_TAG, content);
	}

}
