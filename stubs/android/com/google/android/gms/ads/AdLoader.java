/*
 * Stand-in for Google Mobile Ads' AdLoader (the ad service is not rebuilt here): a content-ad
 * request fills at once with a plain text ad, told on the main thread after loadAd returns.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeContentAd;

public class AdLoader {

    private final NativeContentAd.OnContentAdLoadedListener mContentAdListener;

    private AdLoader(NativeContentAd.OnContentAdLoadedListener contentAdListener) {
        mContentAdListener = contentAdListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mContentAdListener != null) {
                    mContentAdListener.onContentAdLoaded(new NativeContentAd("Daily Confession",
                            "A picture and a verse every morning.", "Open", "Stand-in ad"));
                }
            }
        });
    }

    public static class Builder {
        private NativeContentAd.OnContentAdLoadedListener mContentAdListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            mContentAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(mContentAdListener);
        }
    }
}
