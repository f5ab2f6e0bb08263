/*
 * Forwards a message to android.util.Log at a level chosen by number: 0 for debug, 1 for warning,
 * 2 for error. Other levels, and null or empty tags or messages, are dropped silently.
 */
package com.selravel.util;

import android.util.Log;

public class LogUtil {
    public static final String TAG = LogUtil.class.getName();

    public static void log(int level, String tag, String msg) {
        log(level, tag, msg, false);
    }

    public static void log(int level, String tag, String msg, boolean saved) {

        if (null == tag || tag.equals("") || null == msg
                || msg.equals(""))
            return;

        switch (level) {
            case 0: // d-debug
                Log.d(tag, msg);
                break;
            case 1: // w-warning
                Log.w(tag, msg);
                break;
            case 2: // e-error
                Log.e(tag, msg);
                break;
            default:
                break;
        }

    }
}
