/*
 * Holds the shared log tag and a helper that writes formatted error lines.
 */
package com.bravoto.pentagamesnative.utils;

import android.util.Log;

public class Utils {

    public static final String LOG_TAG = "Unity";



    public static void logE(String format, Object... args) {
        // Formats the message first and then prefixes it, so logE("x=%d", 3) logs "JAVA x=3".
        Log.e(Utils.LOG_TAG, String.format("JAVA %s", String.format(format, args)));
    }

}
