// Stand-in for the MobFox SDK (com.mobfox.sdk), an ad service that no registry here serves: only
// the members the library calls.
package com.mobfox.sdk.interstitialads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mobfox.sdk.bannerads.Banner;

/**
 * Every load fills: the loaded callback is posted to the main looper, and show() posts the shown
 * callback. Errors and close come only when a test calls the listener as the SDK would.
 */
public class InterstitialAd {
    private final Banner banner;
    private InterstitialAdListener listener;

    public InterstitialAd(Context context) {
        banner = new Banner(context);
    }

    public void setListener(InterstitialAdListener adListener) {
        listener = adListener;
    }

    public void setInventoryHash(String inventoryHash) {
    }

    public Banner getBanner() {
        return banner;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInterstitialLoaded(this));
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInterstitialShown(this));
    }
}
