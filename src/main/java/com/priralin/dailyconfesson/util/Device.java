/*
 * Lets any code check connectivity without a Context of its own by taking ConnectivityManager from
 * the application's static context.
 */
package com.priralin.dailyconfesson.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.priralin.dailyconfesson.DailyVersesApplication;

public class Device {

    /**
     * True when the application context's active network is connected.
     */
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) DailyVersesApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, for example in airplane
        // mode, so the null test must come first.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
