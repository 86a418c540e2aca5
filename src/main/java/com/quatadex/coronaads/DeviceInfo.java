/*
 * Collects app, device, advertising-id and location details into one semicolon-separated query
 * string and hands it to a DeviceInfoListenerInterface when it changes. The constructor captures
 * display metrics and package info, then gets the advertising id: on Amazon devices synchronously
 * from secure settings, elsewhere from Google Play services on a background AsyncTask. Location
 * lookup starts next where allowed. The internal listener receives both the id and the location
 * fixes and calls buildHeaderString, which reads the current fields, so each later fix rebuilds
 * the string and onReady fires only when the text differs. getDeviceInfoString returns the latest
 * string, or null before the first build.
 */
package com.quatadex.coronaads;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.HashMap;

class DeviceInfo {
    /**
     * getInstance(c, eList) always replaces this instance, and the replaced one stops hearing
     * location fixes. getInstance(c) reuses it if one exists.
     */
    private static DeviceInfo instance = null;
    protected Context context = null;
    /**
     * The one internal listener serves both the advertising-id task and LocationManager updates;
     * replacing the instance unregisters this listener from location updates.
     */
    protected DeviceInfoInternalListener listener = null;
    protected DeviceInfoListenerInterface eListener = null;
    protected DeviceInfoTask advTask = null;
    /**
     * Set once the background lookup reports back, even with a null id; on non-Amazon devices it
     * gates building on location fixes.
     */
    protected boolean isAdvIdAvailable = false;
    protected boolean isLocationAvailable = false;
    /**
     * Stays 0,0 until a fix arrives, and also when no provider is enabled; the values are sent as
     * lat and long.
     */
    protected double currentLatitude = 0;
    protected double currentLongitude = 0;

    /**
     * Last built string, compared with each new one so onReady is not repeated for identical text.
     */
    protected String deviceInfo;
    protected String advertisingId;
    protected DisplayMetrics metrics;
    protected Display display;
    protected PackageInfo packageInfo = null;

    private String LOG_IDENT = "DeviceInfo";

    class DeviceInfoInternalListener implements DeviceInfoInternalListenerInterface, LocationListener {
        @Override
        public void onError(String cause) {
            Log.w(LOG_IDENT, "DeviceInfoInternalListener error:" + cause);
        }

        @Override
        public void onAdvertisingIdAvailable(String id) {
            // Marks the id as available even when it is null, so a failed lookup still builds the
            // string, just without android_advertising_id.
            advertisingId = id;
            isAdvIdAvailable = true;
            buildHeaderString();
        }

        @Override
        public void onLocationChanged(final double latitude, final double longitude){
            currentLatitude = latitude;
            currentLongitude = longitude;

            // Coordinates are stored before the check below, so an id arriving later builds the
            // string with them; Amazon skips the wait because its id was read in the constructor.
            isLocationAvailable = true;

            // Only build final string after advertising ids have been asynchronously acquired
            if(isAdvIdAvailable || Build.MANUFACTURER.equals("Amazon")) {
                buildHeaderString();
            }
        }
        /**
         * Required method for LocationListener
         */
        @Override
        public void onLocationChanged(Location location) {
            // A null location is ignored rather than reported as 0,0.
            if(location != null){
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                this.onLocationChanged(latitude, longitude);
            }
        }

        /**
         * Required method for LocationListener
         */
        @Override
        public void onProviderDisabled(String provider) {
        }

        /**
         * Required method for LocationListener
         */
        @Override
        public void onProviderEnabled(String provider) {
        }

        /**
         * Required method for LocationListener
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Class that creates a separate thread in order to acquire the AdvertisingId
     */
    private class DeviceInfoTask extends AsyncTask <Void, Void, String> {
        protected DeviceInfoInternalListenerInterface diListener = null;
        public DeviceInfoTask( DeviceInfoInternalListenerInterface l ) {
            diListener = l;
        }
        /**
         * Errors are only logged through the listener; the task still finishes and onPostExecute
         * reports a null id.
         */
        private void fireError(String cause) {
            if (diListener != null) {
                diListener.onError(cause);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread, as the Play services id call requires; each caught
            // exception leaves adInfo null, so null is returned.
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (IOException e) {
                // Unrecoverable error connecting to Google Play services (e.g., the old version of the service
                // doesn't support getting AdvertisingId).
                fireError("IO Exception:" + e);
            } catch (GooglePlayServicesNotAvailableException e) {
                fireError("GooglePlayServicesNotAvailableException:" + e);
            } catch (IllegalStateException e){
                fireError("IO Exception:" + e);
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e){
                fireError("GooglePlayServicesRepairableException:" + e);
                e.printStackTrace();
            }

            if(adInfo != null) {
                return adInfo.getId();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String advertisingId) {
            if (diListener != null) {
                diListener.onAdvertisingIdAvailable(advertisingId);
            }
        }
    }

    /**
     * method to build the header string from all the component pieces
     */
    protected void buildHeaderString() {
        // The map is rebuilt from scratch on each call, so the newest id and coordinates are used;
        // android_id and open_udid always carry the same value.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("app_name", getApplicationName());
        params.put("app_version", packageInfo.versionName);
        params.put("app_bundle_id", packageInfo.packageName);
        params.put("product_identifier", "perk_aphone_tv");
        params.put("device_manufacturer", Build.MANUFACTURER);
        params.put("device_model", Build.MODEL);
        params.put("device_resolution", getResolution());
        params.put("os_name", (Build.MANUFACTURER.equals("Amazon")) ? "Amazon" : "Android");
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("lat", Double.toString(currentLatitude));
        params.put("long", Double.toString(currentLongitude));

        // An empty id, as set on Amazon when the setting is missing, is left out just like null.
        if((advertisingId != null) && (advertisingId.length() > 0)) {
            params.put("android_advertising_id", advertisingId);
        }

        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        params.put("android_id", deviceId);
        params.put("open_udid", deviceId);
        params.put("sdk_version", "1.4");
        params.put("corona_ads_version", "1.4");
        // On the first build oldInfo is null and equals returns false, so onReady fires; later it
        // fires only when some value changed.
        String oldInfo = deviceInfo;
        deviceInfo = Utils.getQueryString(params, ";");

        if (eListener != null) {
            if (!deviceInfo.equals(oldInfo)) {
                eListener.onReady(deviceInfo);
            }
        }
    }

    /**
     * method to get screen res into string
     *
     **/
    protected String getResolution() {
        // For example 1080x1920, taken from the metrics captured in the constructor.
        return  metrics.widthPixels + "x" + metrics.heightPixels;
    }

    protected String getApplicationName() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        packageManager = context.getPackageManager();
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName,0);
        } catch (final PackageManager.NameNotFoundException e) {}
        // Falls back to a fixed default name when the package lookup fails.
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "Corona Ads Sample App");
    }

    /**
     * method which actually sets the location data
     */
    protected void setLocationData() {
        // Registers the internal listener with zero minimum time and distance on enabled providers
        // and reports any last known fix at once; with neither provider enabled it reports 0,0
        // immediately so the string can still be built.
        LocationManager mLocationManager = null;
        Location location = null;

        boolean isNetworkEnabled = false;
        boolean isGPSEnabled = false;

        double latitude = 0.0;
        double longitude = 0.0;

        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // check for network location provider
        isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // check for GPS location provider
        isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!isGPSEnabled && !isNetworkEnabled) {
            listener.onLocationChanged(latitude, longitude);
        }

        else {
            // Network is tried first; GPS is registered only when network is disabled or had no
            // last known fix, so a cached network fix skips GPS updates.
            if (isNetworkEnabled) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, listener);
                if (mLocationManager != null) {
                    location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if(location!=null){
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        listener.onLocationChanged(latitude, longitude);
                    }
                }
            }

            if (isGPSEnabled) {
                if (location == null) {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, listener);
                    if (mLocationManager != null) {
                        location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            listener.onLocationChanged(latitude, longitude);
                        }
                    }
                }
            }
        }

    }

    /**
     * Each call builds a fresh instance, restarting the advertising-id lookup and location
     * requests.
     */
    public static DeviceInfo getInstance(Context c, DeviceInfoListenerInterface eList) {
        if (instance != null) {
            ((LocationManager) instance.context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(instance.listener);
        }
        instance = new DeviceInfo(c, eList);
        return instance;
    }

    /**
     * Builds an instance with no external listener only when none exists; an existing instance
     * keeps whatever listener it had.
     */
    public static DeviceInfo getInstance(Context c) {
        if (instance == null) {
            instance = new DeviceInfo(c, null);
        }
        return instance;
    }

    private DeviceInfo(Context c, DeviceInfoListenerInterface eList) {
        context = c;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        listener = new DeviceInfoInternalListener();
        eListener = eList;
        metrics = new DisplayMetrics();
        display = windowManager.getDefaultDisplay();
        // Metrics are captured once, so getResolution reports this size even if the display
        // changes later.
        display.getMetrics(metrics);
        try {
            // A failure is only printed, leaving packageInfo null.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }catch(Exception e){e.printStackTrace();}

        if (Build.MANUFACTURER.equals("Amazon")) {
            ContentResolver cr = context.getContentResolver();
            int limitAdTracking = 0;
            // The default of 2 means only an explicit 0 reads the id; otherwise advertisingId
            // stays null and is left out of the string.
            limitAdTracking = android.provider.Settings.Secure.getInt(
                    cr, "limit_ad_tracking", 2);
            //Get device info only if LIMIT_AD_TRACKING is not enabled
            if (limitAdTracking == 0) {
                advertisingId = android.provider.Settings.Secure.getString(cr, "advertising_id");

                if (advertisingId == null) {
                    //todo: deal with a null advertisingId on Amazon Android devices
                    advertisingId = "";
                }
            }
        } else {
            DeviceInfoTask deviceInfoTask = new DeviceInfoTask(listener);
            // From Honeycomb on, plain execute runs tasks one at a time on a shared serial
            // executor, so the thread pool executor is chosen instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                deviceInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                deviceInfoTask.execute();
            }
        }
        boolean isLocationPermissionAvailable = false;
        // On M and up, location is used only with fine-location permission. On Amazon without it,
        // the id is already read and no fix will come, so the header is built now.
        if ( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ) {
            isLocationPermissionAvailable = (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            // A non-Amazon device without the permission still gets its string when the id task
            // finishes.
            if (isLocationPermissionAvailable) {
                setLocationData();
            } else if (Build.MANUFACTURER.equals("Amazon")) {
                buildHeaderString();
            }
        }
        else {
            setLocationData();
        }
    }

    /**
     * Null until the first build; builds can happen asynchronously, so a call right after
     * getInstance may see null.
     */
    public String getDeviceInfoString() {
        return deviceInfo;
    }
}
