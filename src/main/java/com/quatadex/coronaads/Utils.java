package com.quatadex.coronaads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.util.Map;

class Utils {
    static Context context;
    static DisplayMetrics metrics;
    /**
     * The close button's image, a base64 PNG: a plain placeholder, one solid red square.
     */
    static String closeimagestr = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mN4ammKFTEMLQkASbdUwT/V0iMAAAAASUVORK5CYII=";

    /**
     * Must run before any view is made: CoronaAdView and AdLoader size themselves from metrics.
     */
    static void init(Context ctx) {
        context = ctx;
        metrics = ctx.getResources().getDisplayMetrics();
    }

    static String getQueryString(Map<String, String> params) {
        return getQueryString(params, "&");
    }

    /**
     * Joins key=value pairs with the separator, as given: the callers encode what needs encoding.
     */
    static String getQueryString(Map<String, String> params, String separator) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (query.length() > 0) {
                query.append(separator);
            }
            query.append(param.getKey()).append('=').append(param.getValue());
        }
        return query.toString();
    }

    /**
     * The system's status bar height in pixels, or 0 where the system names none.
     */
    static int getStatusBarHeight() {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    static Bitmap decodeBase64(String input) {
        byte[] bytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * True when the GPS or the network location provider is on.
     */
    static boolean isLocationEnabled(Context ctx) {
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
