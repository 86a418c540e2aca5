// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an ad service that no registry
// here serves: only the members the library calls.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Every load fills: the load callback is posted to the main looper. show() posts the displayed
 * callback, then the impression callback. After destroy() no callback comes.
 */
public class InterstitialAd implements Ad {
    private InterstitialAdListener adListener;
    private ImpressionListener impressionListener;
    private boolean loaded;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        adListener = listener;
    }

    public void setImpressionListener(ImpressionListener listener) {
        impressionListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = !destroyed;
            if (loaded) adListener.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) adListener.onInterstitialDisplayed(this);
            if (!destroyed) impressionListener.onLoggingImpression(this);
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
