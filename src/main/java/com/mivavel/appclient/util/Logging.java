/*
 * Thin static wrappers over android.util.Log at debug, error and info level. One debug form puts a
 * bracketed sub-tag in front of the message.
 */
package com.mivavel.appclient.util;

import android.util.Log;

public class Logging {
    public static void logD(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * For example, logD("Net", "auth", "ok") logs "[auth] ok" under tag Net.
     */
    public static void logD(String tag, String subTag, String message) {
        Log.d(tag, "[" + subTag + "] " + message);
    }

    public static void logE(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logI(String tag, String message) {
        Log.i(tag, message);
    }
}
