/*
 * Keeps one shared registry of Facebook banner and interstitial ads keyed by placement id and
 * implements the SDK's banner, interstitial and impression listener interfaces. Ads are registered
 * with saveBannerView or saveInterstitialView. On each SDK callback findPlacementByAd maps the Ad
 * back to its placement by identity, and the manager forwards the event to the single
 * FanListenerInterface set with setListener, then destroys the finished ad and drops it. An error
 * clears the placement from both maps, a banner close clears the banner, and an interstitial
 * dismissal clears the interstitial.
 */
package com.quatadex.coronaads;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.facebook.ads.ImpressionListener;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class FanManager implements AdListener, InterstitialAdListener, ImpressionListener {
    public final String PROVIDER = "fan";
    protected final String LOG_IDENT = "FanManager";
    /**
     * Created lazily by getInstance; all callers share this one registry and listener.
     */
    protected static FanManager instance;
    protected HashMap<String, AdView> banners;
    protected HashMap<String, InterstitialAd> inters;
    FanListenerInterface listener = null;

    public static FanManager getInstance() {
        if (instance == null) {
            instance = new FanManager();
        }
        return instance;
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    protected FanManager() {
        banners = new HashMap<String, AdView>();
        inters = new HashMap<String, InterstitialAd>();
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void saveBannerView(String placementId, AdView view) {
        // Saving again under the same placement id replaces the map entry without destroying the
        // earlier ad.
        banners.put(placementId, view);
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void saveInterstitialView(String placementId, InterstitialAd ad) {
        inters.put(placementId, ad);
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void destroyBannerView(String placementId) {
        // Destroys the SDK ad before dropping it; an unknown id does nothing.
        if (banners.containsKey(placementId)) {
            banners.get(placementId).destroy();
            banners.remove(placementId);
        }
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void destroyInterView(String placementId) {
        if (inters.containsKey(placementId)) {
            inters.get(placementId).destroy();
            inters.remove(placementId);
        }
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public AdView getBannerView(String placementId) {
        if (banners.containsKey(placementId)) {
            return banners.get(placementId);
        }
        return null;
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public InterstitialAd getInterView(String placementId) {
        if (inters.containsKey(placementId)) {
            return inters.get(placementId);
        }
        return null;
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public String findPlacementByAd(Ad ad) {
        // Linear search by reference, banners first and then interstitials; returns the first
        // matching key, or null if this exact Ad object was never saved or has already been
        // removed.
        Iterator it = banners.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            Ad value = (Ad)pair.getValue();
            if (ad == value) {
                return (String)pair.getKey();
            }
        }
        it = inters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            Ad value = (Ad)pair.getValue();
            if (ad == value) {
                return (String)pair.getKey();
            }
        }
        return null;
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void setListener(FanListenerInterface inter) {
        listener = inter;
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onError(Ad ad, AdError error) {
        // The listener hears the error before the ad is destroyed, so it can still use the Ad.
        if (listener != null) {
            listener.onError(ad, error);
        }
        String placementId = findPlacementByAd(ad);
        if (placementId != null) {
            // The id is removed from both maps, so a placement id shared by a banner and an
            // interstitial loses both.
            destroyBannerView(placementId);
            destroyInterView(placementId);
        }
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onAdLoaded(Ad ad) {
        if (listener != null) {
            listener.onLoad(ad);
        }
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onAdClicked(Ad ad) {

    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onAdClosed(Ad ad) {
        String placementId = findPlacementByAd(ad);
        // Events for ads not in the registry are dropped without notifying the listener, unlike
        // errors, loads and impressions.
        if (placementId == null) {
            return;
        }
        if (listener != null) {
            listener.onClosed(ad);
        }
        destroyBannerView(placementId);
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onInterstitialDisplayed(Ad ad) {
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onInterstitialDismissed(Ad ad) {
        String placementId = findPlacementByAd(ad);
        if (placementId == null) {
            return;
        }
        if (listener != null) {
            listener.onClosed(ad);
        }
        // Only the interstitial entry is removed; a banner saved under the same id stays.
        destroyInterView(placementId);
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onLoggingImpression(Ad ad) {
        // Impressions are forwarded whether or not the ad is registered.
        if (listener != null) {
            listener.onImpression(ad);
        }
    }
}
