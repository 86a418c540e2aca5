// Stand-in for the MobFox SDK (com.mobfox.sdk), an ad service that no registry here serves: only
// the members the library calls.
package com.mobfox.sdk.interstitialads;

public interface InterstitialAdListener {
    void onInterstitialLoaded(InterstitialAd interstitial);

    void onInterstitialFailed(InterstitialAd interstitial, Exception e);

    void onInterstitialFinished();

    void onInterstitialClicked(InterstitialAd interstitial);

    void onInterstitialClosed(InterstitialAd interstitial);

    void onInterstitialShown(InterstitialAd interstitial);
}
