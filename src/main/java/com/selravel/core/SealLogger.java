/*
 * Writes debug lines to Android's log under one tag, gated by a static flag shared by the whole
 * process. logBytes builds its hex text only while the flag is on.
 */
package com.selravel.core;

import android.util.Log;

import com.selravel.util.HexUtil;

/**
 * Debug log of the seal reader SDK, off until setLogEnabled(true).
 */
public class SealLogger {
	private static final String TAG = "SealReader";
	private static boolean enabled = false;

	public static void setLogEnabled(boolean enabled) {
		SealLogger.enabled = enabled;
	}

	public static void log(String msg) {
		if (enabled) {
			Log.d(TAG, msg);
		}
	}

	public static void logBytes(String name, byte[] bytes) {
		if (enabled) {
			Log.d(TAG, name + ": " + HexUtil.toHexString(bytes));
		}
	}
}
