package com.quatadex.coronaads;

/**
 * Hears each new Device-Info header string that DeviceInfo builds.
 */
interface DeviceInfoListenerInterface {
    abstract void onReady(String deviceInfo);
}
