/*
 * Wraps android.util.Log so that each call writes only when DEBUG_LEVEL is at or below that call's
 * Log priority.
 */
package com.tordavik.clickcontact.tool;

import android.util.Log;

public class Logger {

	private static int NO_LOG = 10;

	/**
	 * NO_LOG is 10, above Log.ERROR (6), so all four methods currently log nothing; setting this
	 * to Log.DEBUG enables every level.
	 */
	private static final int DEBUG_LEVEL = Logger.NO_LOG;

	public static void d(String tag, String message) {
		if (DEBUG_LEVEL <= Log.DEBUG) {
			Log.d(tag, message);
		}
	}

	public static void i(String tag, String message) {
		if (DEBUG_LEVEL <= Log.INFO) {
			Log.i(tag, message);
		}
	}

	public static void e(String tag, String message) {
		if (DEBUG_LEVEL <= Log.ERROR) {
			Log.e(tag, message);
		}
	}

	public static void e(String tag, String message, Exception ex) {
		if (DEBUG_LEVEL <= Log.ERROR) {
			Log.e(tag, message, ex);
		}
	}
	
}
