/*
 * Endpoint paths appended to BASE, header names, and network identifier strings; AdLoader uses
 * BASE + AD and ApiBeaconTask uses BASE + BEACON.
 */
package com.quatadex.coronaads;

class Constants {

    // API endpoints
    static class URLs {
        static String BASE = "https://api.example";
        static String INIT = "/v3/init.json";
        static String AD = "/v2/ad.json";
        static String BEACON = "/v2/beacon.json";
    }

    // Headers
    static class Headers {
        static String DEVICE_INFO = "Device-Info";
        static String NETWORK_IDENT = "X-Network-Ident";
    }

    // Ad SDKs
    static class AdSdks {
        static String FAN_SDK = "fan";
        static String MOBFOX_SDK = "mobfox";
    }
}
