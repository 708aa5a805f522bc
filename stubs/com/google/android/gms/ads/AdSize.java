// Stand-in for Google Mobile Ads' AdSize: the size of a banner slot, here only its width in dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int widthDp;

    private AdSize(int widthDp) {
        this.widthDp = widthDp;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(Math.max(width, 0));
    }
}
