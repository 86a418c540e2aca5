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
     * The close button's image, a base64 PNG: a plain 50x50 px placeholder, one solid red
     * square with the word "Close" on it in white.
     */
    static String closeimagestr = "iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAIAAACRXR/mAAADWElEQVRYw+3Y30tTYRgH8Gfvztn54Wzm3DhDOWubWUzRIBQx9R+ILiIo0ItRBJMujYEXQTEJus0IIUojUC8UsS4qQSW68CIqrRSt1Ik6t+lmOne2nXO2c7o4QTFj0UU14v1evTyc930/78N7bl7dh7o6KLygfw3ALMzCLMzCLMwqkGAWZmFWIeS3WccnJ2tmZ0tOn/6jLOKnVQPPWy5eNDY2EmVl2URCXFqKDQ3Fp6b+Tqt+ziqqr7ffuYNoWhXF9OIiADBu9+GzZ/8lS0eSFTdvIpqW1tdXOzqkYBAAEE0z1dUHJ+tNJqvXW9zSQlitcji8/+LF1r17iiAAgLm9vfT8eQPHqdmsHInsjIzEBgYAQH/okNXrLW5tJSwWORTaGRnZGRpSFSVn5dy7xdbWklYrAGz19momAFDSaeHNm4MHcPb1mdvaAKG9p0/1LFvm8Rzp7QWEGLfb5vMRJtN2f39scFBcWaHsdgDQEYTjwQNze3t2fz/68CEgZPP5uKtXf90twmzWBuLaWv4+G5uaKJcLAAKXL8uhEON2uwYH2dpatq5OhxAAKJIkh8Pi6up2f7/WQmNTE330qJrNrnd1ZePx1MKC/fbt0gsXInfvKslkPlYmFtMGFM+n5ubysEiOAwAlmZRDIQBILy1pdQPH7Y6PfxkdLTlzpvzGDQBQM5noo0eRnh7SZgMAnV5f9eTJ964TBGmzicvL+VjJ9+8z29uExWLt6BBmZrQtEUUx1dXC27c/fimHwwCAWJbkODkcpl2ub/VIBFQ16Pdv3rpFOZ1FJ0/afD7LpUvRvj5tiirLa52dqiR9YxkM2i75WKosb1y7xvf0GHi+amws9fEjqCrlciVnZnJYielpMRCgHA7H/fvCq1fG5mYASM3NCbOzTE1N+fXrwuvXmWhUu1WKICjpdGJ6WlxZoZxOq9e7//KljqbpykpDefnnc+dyGPorHJdTkoLB+MQEYhjCbKbsdj3Lpj992hkeFgMBACjzeBDLxqem0ouLe+PjiKYpni86cSIbj395/HjT71dFEZFkUUODsaGh+NQpQ0VFan5+s7tb2tgARdl7/lxHEMyxY8UtLXRVlSpJu8+eJd+9y/2f8NMIZmFWAQSzMAuzCiGYhVmYVQjBrP+A9RUpElp09S0H0gAAAABJRU5ErkJggg==";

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
