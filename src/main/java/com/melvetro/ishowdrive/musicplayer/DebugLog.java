/*
 * Sends debug messages and exceptions to logcat under one fixed tag, and names the preference key
 * that holds the stored password.
 */
package com.melvetro.ishowdrive.musicplayer;

import android.util.Log;

class DebugLog {
    static void log(String msg) {
        Log.d("MediaPlaybackService", msg);
    }

    static void log(Exception e) {
        Log.d("MediaPlaybackService", e.getMessage(), e);
    }

    // The preference key under which sign-in keeps the user's password, Base64-encoded.
    static String getPasswordKey() {
        return "password";
    }
}
