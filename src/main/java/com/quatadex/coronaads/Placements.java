/*
 * Holds the placement settings received as a JSON array, indexed by each entry's "slug", and
 * answers lookups for per-network placement ids and for the MobFox publisher id. load replaces the
 * whole index and then asks CoronaAds to prepare one ad per placement. The network getters read
 * the "networks" array of the stored entry. The map and the publisher array are static, so they
 * are shared by every instance, and loadPublisherIdConfig must run before getMobFoxPublisherId can
 * return a value other than an empty string.
 */
package com.quatadex.coronaads;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class keeps all information about the network placements.
 */
class Placements {
    protected static Placements instance = null;
    /**
     * Keyed by slug; when two entries share a slug, the one that comes later in the array replaces
     * the earlier one.
     */
    static HashMap<String, JSONObject> container;
    static JSONArray publisherIds;

    public static Placements getInstance() {
        if (instance == null) {
            instance = new Placements();
        }
        return instance;
    }

    protected Placements() {
        container = new HashMap<String, JSONObject>();
    }

    /**
     * Clears first, so a null or empty array leaves no placements. An exception other than
     * JSONException that escapes preparation is swallowed here, which ends preparation for the
     * placements not yet reached.
     */
    public void load(JSONArray places) {
        container.clear();
        if (places == null) {
            return;
        }
        try {
            int count = places.length();
            for (int i = 0; i < count; i++) {
                JSONObject place = places.optJSONObject(i);
                if (place != null) {
                    String slug = place.optString("slug");
                    if (slug != null) {
                        container.put(slug, place);
                    }
                }
            }
            // Runs only after every placement is stored. A placement missing its "slug", "type"
            // or "position" is skipped, and the others are still prepared.
            preparePlacements(places);
        } catch (Exception e) { }
    }

    /**
     * Builds an options map with placementId, adType and adPosition for each placement and passes
     * it to CoronaAds.prepareAd. Any type other than "interstitial" becomes a banner; for example,
     * type "native" maps to BANNER_AD.
     */
    private void preparePlacements(JSONArray placements) {
        int count = placements.length();
        String slug;
        String type;
        String adType;
        String position;
        for (int i = 0; i < count; i++) {
            try {
                JSONObject place = placements.getJSONObject(i);
                slug = place.getString("slug");
                type = place.getString("type");
                if (type.equals("interstitial")) {
                    adType = "INTERSTITIAL_AD";
                } else {
                    adType = "BANNER_AD";
                }
                position = place.getString("position");
                HashMap<String, String> m = new HashMap<String, String>();
                m.put("placementId", slug);
                m.put("adType", adType);
                m.put("adPosition", position);
                CoronaAds.prepareAd(new PrepareAdOptions(m));
            } catch (JSONException e) {}
        }
    }

    /**
     * Returns null both for an unknown slug and when the container does not exist.
     */
    public JSONObject get(String slug) {
        try {
            if (container != null) {
                if (container.containsKey(slug)) {
                    return container.get(slug);
                }
                return null;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scans the networks in order and returns the first non-empty fan_placement_id; for example,
     * networks [{}, {"fan_placement_id":"x"}] gives "x". When no network has one, the result is
     * the last optString value, which is an empty string. It is null when there is no config, no
     * networks array, or the array is empty.
     */
    public String getFanPlacement(String slug) {
        String fanPlacementId = null;
        try {
            JSONObject config = get(slug);
            if (config != null) {
                JSONArray networksArray = config.optJSONArray("networks");
                for (int i = 0; networksArray != null && i < networksArray.length(); i++) {
                    JSONObject networkObject = networksArray.getJSONObject(i);
                    fanPlacementId = networkObject.optString("fan_placement_id");
                    if (fanPlacementId != null && fanPlacementId.length() > 0) {
                        break;
                    }
                }
            }
        } catch (JSONException e) { }
        return fanPlacementId;
    }

    /**
     * Same scan as getFanPlacement, but it reads mobfox_placement_id.
     */
    public String getMobFoxPlacement(String slug) {
        String mobfoxPlacementId = null;
        try {
            JSONObject config = get(slug);
            if (config != null) {
                JSONArray networksArray = config.optJSONArray("networks");
                for (int i = 0; networksArray != null && i < networksArray.length(); i++) {
                    JSONObject networkObject = networksArray.getJSONObject(i);
                    mobfoxPlacementId = networkObject.optString("mobfox_placement_id");
                    if (mobfoxPlacementId != null && mobfoxPlacementId.length() > 0) {
                        break;
                    }
                }
            }
        } catch (JSONException e) { }
        return mobfoxPlacementId;
    }

    /**
     * Stores the array as given and replaces any earlier one.
     */
    public void loadPublisherIdConfig(JSONArray network) {
        publisherIds = network;
    }

    /**
     * Returns the value of the first element that has a "mobfox" key. If no array was loaded, the
     * loop throws, and the caught exception leaves the empty default.
     */
    public String getMobFoxPublisherId() {
        String mobFoxPubId = "";
        try {
            JSONObject netObj;

            for (int i = 0; i < publisherIds.length(); i++) {
                netObj = publisherIds.getJSONObject(i);
                if (netObj.has("mobfox")) {
                    mobFoxPubId = netObj.getString("mobfox");
                    break;
                }
            }
        }

        catch (Exception e) {
        }
        return mobFoxPubId;
    }
}
