/*
 * Handles the init API response by loading placements, with the networks' publisher ids, into
 * Placements and the waterfall settings into WaterFallConfig, then reports onInit to
 * CoronaAds.adlistener. A missing key is skipped, and a parsing exception is printed while the
 * callback still fires. Only a null response returns early without calling onInit.
 */
package com.quatadex.coronaads;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

class InitReady implements ApiRequestInterface {
    protected FanManager fanManager;
    protected MobFoxManager mobfoxManager;
    protected WaterFallConfig waterFallConfig;
    protected String LOG_IDENT = "InitReady";

    public InitReady() {
        fanManager = FanManager.getInstance();
        mobfoxManager = MobFoxManager.getInstance();
        waterFallConfig = WaterFallConfig.getInstance();
    }

    @Override
    public void onReady(ApiResponse response) {
        if (response == null) {
            Log.w(LOG_IDENT, "Failed to find valid response from init");
            return;
        }
        try {
            JSONObject json = response.getJsonData();
            JSONArray placeArray = null;
            JSONObject waterfall = null;
            JSONArray networks = null;
            Placements placements = Placements.getInstance();
            if (json != null) {
                placeArray = json.optJSONArray("placements");
                waterfall = json.optJSONObject("waterfall");
                networks = json.optJSONArray("networks");
            }
            if (placeArray != null) {
                placements.load(placeArray);
                // Publisher ids are loaded only when placements are present, and are passed along
                // even if networks is null.
                placements.loadPublisherIdConfig(networks);
            }
            if (waterfall != null) {
                waterFallConfig.loadConfig(waterfall);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        CoronaAds.adlistener.onInit(new AdEventResponse());
    }
}
