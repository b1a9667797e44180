/*
 * Stand-in for Google Mobile Ads' AdListener (the ad service is not rebuilt here): the events
 * the stand-in ads report, each doing nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
