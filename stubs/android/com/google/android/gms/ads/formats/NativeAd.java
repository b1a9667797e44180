/*
 * Stand-in for Google Mobile Ads' NativeAd (the ad service is not rebuilt here): the base of
 * native ads and their image type.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
