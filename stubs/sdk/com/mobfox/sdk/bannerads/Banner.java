// Stand-in for the MobFox SDK (com.mobfox.sdk), an ad service that no registry here serves: only
// the members the library calls.
package com.mobfox.sdk.bannerads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * A banner view. Every load fills: the loaded callback is posted to the main looper. Errors, no
 * fill and close come only when a test calls the listener as the SDK would.
 */
public class Banner extends FrameLayout {
    private BannerListener listener;

    public Banner(Context context) {
        super(context);
    }

    public void setInventoryHash(String inventoryHash) {
    }

    public void setAutoplay(String autoplay) {
    }

    public void setGetLocation(boolean getLocation) {
    }

    public void setListener(BannerListener bannerListener) {
        listener = bannerListener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onBannerLoaded(this));
    }
}
