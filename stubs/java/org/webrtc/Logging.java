package org.webrtc;

import android.util.Log;

/** Stand-in (see package-info): debug logging, written to the Android log. */
public class Logging {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
