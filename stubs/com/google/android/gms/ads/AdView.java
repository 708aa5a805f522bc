// Stand-in for Google Mobile Ads' AdView: a banner slot that takes part in layouts but shows no
// ad content. A load reports back later on the main thread, so a listener set after loadAd
// still hears of it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable reportLoaded = this::reportLoaded;
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean paused;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (destroyed || adRequest == null || adUnitId == null || adSize == null) {
            return;
        }
        mainHandler.removeCallbacks(reportLoaded);
        mainHandler.post(reportLoaded);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacks(reportLoaded);
        adListener = null;
    }

    private void reportLoaded() {
        if (!destroyed && adListener != null) {
            adListener.onAdLoaded();
        }
    }
}
