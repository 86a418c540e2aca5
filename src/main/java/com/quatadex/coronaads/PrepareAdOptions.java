package com.quatadex.coronaads;

import java.util.HashMap;

/**
 * Options for CoronaAds.prepareAd, read from a map with the keys placementId, adType (BANNER_AD or
 * INTERSTITIAL_AD), adPosition (top, bottom, center or random) and, optionally, isFullScreen
 * ("true" or "false").
 */
public class PrepareAdOptions {
    protected HashMap<String, String> options;

    public PrepareAdOptions(HashMap<String, String> map) {
        options = map;
    }

    public String getPlacementId() {
        return options.get("placementId");
    }

    public String getAdType() {
        return options.get("adType");
    }

    public String getAdPosition() {
        return options.get("adPosition");
    }

    public boolean getIsFullScreen() {
        return Boolean.parseBoolean(options.get("isFullScreen"));
    }
}
