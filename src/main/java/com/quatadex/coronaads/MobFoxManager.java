/*
 * Keeps one shared registry mapping placement ids to the SDK's banner and interstitial objects,
 * and receives the SDK's callbacks for both kinds of ad. The SDK identifies an ad only by its
 * object, so the close and failure handlers first find the placement id by searching the maps for
 * that object, then drop the entry. Load, error, close and impression events are passed on to the
 * single listener given to setListener, when one is set. An ad must be saved before its callbacks
 * arrive, or the search returns null and its entry is never cleaned up.
 */
package com.quatadex.coronaads;

import android.view.View;
import android.view.ViewGroup;

import com.mobfox.sdk.bannerads.Banner;
import com.mobfox.sdk.bannerads.BannerListener;
import com.mobfox.sdk.interstitialads.InterstitialAd;
import com.mobfox.sdk.interstitialads.InterstitialAdListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is just a holder. Here we keep all references to the objects provided
 * by the mobfox network. All callbacks from the SDK are being sent here and passed
 * through to the listener.
 */
class MobFoxManager implements BannerListener, InterstitialAdListener {
    public final String PROVIDER = "mobfox";
    protected final String LOG_IDENT = "MobfoxManager";
    protected static MobFoxManager instance;
    protected HashMap<String, Banner> banners;
    protected HashMap<String, InterstitialAd> inters;
    MobFoxListenerInterface listener = null;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards; the
     * constructor is protected, so other code reaches the maps through here.
     */
    public static MobFoxManager getInstance() {
        if (instance == null) {
            instance = new MobFoxManager();
        }
        return instance;
    }

    protected MobFoxManager() {
        banners = new HashMap<String, Banner>();
        inters = new HashMap<String, InterstitialAd>();
    }

    /**
     * Saving under a placement id that is already stored replaces the earlier banner, so the
     * search by object only finds the latest ad for that id.
     */
    public void saveBannerView(String placementId, Banner view) {
        banners.put(placementId, view);
    }

    public void saveInterstitialView(String placementId, InterstitialAd ad) {
        inters.put(placementId, ad);
    }

    public void destroyBannerView(String placementId) {
        if (banners.containsKey(placementId)) {
            banners.remove(placementId);
        }
    }

    public void destroyInterView(String placementId) {
        if (inters.containsKey(placementId)) {
            inters.remove(placementId);
        }
    }

    public Banner getBannerView(String placementId) {
        if (banners.containsKey(placementId)) {
            return banners.get(placementId);
        }
        return null;
    }

    /**
     * Compares by reference rather than equals and may walk every entry. Returns null when the
     * banner was never saved or was already removed. If one object sits under two ids, the map's
     * iteration order decides which id is returned.
     */
    public String findPlacementForBanner(Banner ad) {
        Iterator it = banners.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            if (ad == pair.getValue()) {
                return (String)pair.getKey();
            }
        }
        return null;
    }

    public String findPlacementForInterstitial(InterstitialAd ad){
        Iterator it = inters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            if (ad == pair.getValue()) {
                return (String)pair.getKey();
            }
        }
        return null;
    }

    /**
     * Only one listener is held: a later call replaces the earlier one, and passing null stops all
     * forwarding.
     */
    public void setListener(MobFoxListenerInterface inter) {
        listener = inter;
    }

    /**
     * The exception is dropped, so the listener only learns which banner failed; the cast assumes
     * the SDK hands over a Banner.
     */
    public void onBannerError(View banner, Exception e) {
        if (listener != null) {
            listener.onError((Banner)banner);
        }
    }

    public void onBannerFinished() {
    }

    public void onBannerLoaded(View banner) {
        if (listener != null) {
            listener.onLoad((Banner)banner);
        }
    }

    public void onBannerClicked(View banner) {
    }

    /**
     * Does nothing at all, not even notify the listener, unless the banner is found and its
     * placement id contains the text "banner". The view is removed from the first child of the
     * activity's content frame, which assumes the banner was added to that child.
     */
    public void onBannerClosed(View banner) {
        String placementId = findPlacementForBanner((Banner)banner);
        if (placementId != null && placementId.contains("banner")){
            if (getBannerView(placementId) != null) {
                ViewGroup mainView = (ViewGroup) CoronaAds.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
                mainView = (ViewGroup) mainView.getChildAt(0);
                mainView.removeView(getBannerView(placementId));
            }

            // The listener is told before the entry is dropped, so during this call
            // findPlacementForBanner can still resolve the banner.
            if (listener != null) {
                listener.onClosed((Banner)banner);
            }

            destroyBannerView(placementId);
        }
    }

    /**
     * A no-fill reaches the listener through the same onError call as a banner error, so the two
     * cannot be told apart there.
     */
    public void onNoFill(View banner) {
        if (listener != null) {
            listener.onError((Banner)banner);
        }
    }

    public void onInterstitialLoaded(InterstitialAd interstitial)
    {
        if (listener != null) {
            listener.onInterstitialLoad(interstitial);
        }
        // Runs after the listener is told, so every loaded interstitial is displayed at once.
        interstitial.show();
    }

    public void onInterstitialFailed(InterstitialAd interstitial, Exception e)
    {
        String placementId = findPlacementForInterstitial(interstitial);
        if (listener != null) {
            listener.onInterstitialError(interstitial);
        }
        // The entry is dropped only for ids containing "interstitial"; an ad stored under any
        // other id stays in the map after failing.
        if (placementId != null) {
            if (placementId.contains("interstitial")){
                destroyInterView(placementId);
            }
        }
    }

    public void onInterstitialFinished()
    {
    }

    public void onInterstitialClicked(InterstitialAd interstitial)
    {
    }

    public void onInterstitialClosed(InterstitialAd interstitial)
    {
        String placementId = findPlacementForInterstitial(interstitial);
        if (listener != null) {
            listener.onInterstitialClosed(interstitial);
        }


        // Same rule as on failure: only ids containing "interstitial" are removed once the ad
        // closes.
        if (placementId != null) {
            if (placementId.contains("interstitial")){
                destroyInterView(placementId);
            }
        }
    }

    public void onInterstitialShown(InterstitialAd interstitial)
    {
        if (listener != null) {
            listener.onInterstitialImpression(interstitial);
        }
    }
}
