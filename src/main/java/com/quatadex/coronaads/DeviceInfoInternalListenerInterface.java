/*
 * Callbacks DeviceInfo's internal listener receives: lookup errors, the advertising id and
 * location fixes.
 */
package com.quatadex.coronaads;

interface DeviceInfoInternalListenerInterface {
    abstract void onError(String cause);
    abstract void onAdvertisingIdAvailable(String id);
    abstract void onLocationChanged(double latitude, double longitude);
}
