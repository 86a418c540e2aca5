/*
 * Callbacks for MobFox banner and interstitial events: error, load, impression and close for each
 * kind, each passing the SDK object involved.
 */
package com.quatadex.coronaads;

import com.mobfox.sdk.bannerads.Banner;
import com.mobfox.sdk.interstitialads.InterstitialAd;

interface MobFoxListenerInterface {
    abstract void onError(Banner banner);
    abstract void onLoad(Banner banner);
    abstract void onImpression(Banner banner);
    abstract void onClosed(Banner banner);
    abstract void onInterstitialError(InterstitialAd ad);
    abstract void onInterstitialLoad(InterstitialAd ad);
    abstract void onInterstitialImpression(InterstitialAd ad);
    abstract void onInterstitialClosed(InterstitialAd ad);
}
