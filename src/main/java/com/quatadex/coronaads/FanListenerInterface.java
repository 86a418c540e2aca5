/*
 * Receives the Facebook ad events that FanManager forwards: errors, loads, closes and impressions,
 * each with the originating Ad.
 */
package com.quatadex.coronaads;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;

interface FanListenerInterface {
    abstract void onError(Ad ad, AdError error);
    abstract void onLoad(Ad ad);
    abstract void onClosed(Ad ad);
    abstract void onImpression(Ad ad);
}
