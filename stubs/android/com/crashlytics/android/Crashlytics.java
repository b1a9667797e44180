/*
 * Stand-in for Crashlytics, the crash-report service (not rebuilt here): it logs what it is given.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "reported", throwable);
    }
}
