/*
 * Sends player messages to debug logging under the fixed tag "Player".
 */
package com.mivavel.appclient;

import com.mivavel.appclient.util.Logging;

public class Utils {
    public static void log(String message) {
        Logging.logD("Player", message);
    }
}
