// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an ad service that no registry
// here serves: only the members the library calls.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    /**
     * A banner was closed.
     */
    void onAdClosed(Ad ad);
}
