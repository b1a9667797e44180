/*
 * Stand-in for Google Mobile Ads' NativeContentAd (the ad service is not rebuilt here): a plain
 * text ad with no images.
 */
package com.google.android.gms.ads.formats;

import java.util.ArrayList;
import java.util.List;

public class NativeContentAd extends NativeAd {

    private final String mHeadline;
    private final String mBody;
    private final String mCallToAction;
    private final String mAdvertiser;

    public NativeContentAd(String headline, String body, String callToAction, String advertiser) {
        mHeadline = headline;
        mBody = body;
        mCallToAction = callToAction;
        mAdvertiser = advertiser;
    }

    public CharSequence getHeadline() {
        return mHeadline;
    }

    public CharSequence getBody() {
        return mBody;
    }

    public CharSequence getCallToAction() {
        return mCallToAction;
    }

    public CharSequence getAdvertiser() {
        return mAdvertiser;
    }

    public List<NativeAd.Image> getImages() {
        return new ArrayList<NativeAd.Image>();
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
