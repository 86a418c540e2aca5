// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an ad service that no registry
// here serves: only the members the library calls.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

/**
 * A banner. Every load fills: the load callback is posted to the main looper and the impression
 * callback follows it. After destroy() no callback comes.
 */
public class AdView extends RelativeLayout implements Ad {
    private AdListener adListener;
    private ImpressionListener impressionListener;
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
    }

    public void disableAutoRefresh() {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void setImpressionListener(ImpressionListener listener) {
        impressionListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) adListener.onAdLoaded(this);
            if (!destroyed) impressionListener.onLoggingImpression(this);
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
