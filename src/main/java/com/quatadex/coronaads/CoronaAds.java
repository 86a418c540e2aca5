/*
 * Shows ads for named placements. It either loads the placement's own CoronaAdView or walks a
 * waterfall through Facebook Audience Network and MobFox, driven by the single shared
 * WaterFallConfig. init must run first: it stores the Activity, app key and listener in static
 * fields, starts device-info collection, which later fires one init API call, and registers the
 * network listeners. prepareAd keeps one CoronaAdView per placement name in adslist, and showAd
 * either loads that view directly or enters tryWaterFall. Network callbacks send "request",
 * "impression", "delivery" or "not_found" beacons and forward events to the listener; network
 * errors advance the waterfall index and re-enter showAdFromWaterFall, so progress continues from
 * callbacks rather than from a loop.
 */
package com.quatadex.coronaads;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.mobfox.sdk.bannerads.Banner;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Wrapper class to encapsulate all platform specific calls necessary to prepare, and show Banner and Interstitial Ads through QuataDex Ad Network
 */
public class CoronaAds {

    private static final String LOG_IDENT = "CoronaAds";

    /**
     * Empty until init; every ApiInitTask and ApiBeaconTask below is built with this key.
     */
    static String APPKEY = "";
    /**
     * mContext holds the application context, while activity is used for view placement, window
     * flags and permission checks; both are null before init.
     */
    static Context mContext;
    static Activity activity;
    /**
     * Only tested for null, by prepareAd, so prepareAd does nothing until init has run.
     */
    static CoronaAds instance;


    /**
     * Only showAdFromWaterFall checks this for null before use; the other paths call it directly,
     * so a listener must be supplied through init or setAdListener before ads are shown.
     */
    static CoronaAdListenerInterface adlistener = null;
    /**
     * Keyed by placement name in insertion order. prepareAd keeps at most one view per name, and
     * hideAd with no name walks these keys.
     */
    static LinkedHashMap<String, CoronaAdView> adslist = new LinkedHashMap<String, CoronaAdView>();
    static String jsonResponseString = "";

    private static Placements placements;
    private static FanManager fanManager = FanManager.getInstance();
    private static MobFoxManager mobfoxManager = MobFoxManager.getInstance();
    private static DeviceInfo deviceInfo;
    /**
     * A single WaterFallConfig serves all placements, so its tried flags and network index are
     * shared rather than kept per placement.
     */
    private static WaterFallConfig waterFallConfig = WaterFallConfig.getInstance();

    /**
     * Stores a reference to a Activity and ApplicationContext for later use and sets the listeners of {@link FanManager} and {@link MobFoxManager}.
     *
     * @param act Activity reference to act and to use for views that will be part of main view.
     * @param appkey Application key received from QuataDex Ad network. Needed for api calls.
     * @param listener Listener reference to receive event callbacks.
     */
    public static void init(Activity act, String appkey, CoronaAdListenerInterface listener) {
        activity = act;
        APPKEY = appkey;
        // activity must be assigned first because the application context is taken from it.
        mContext = activity.getApplicationContext();
        instance = new CoronaAds();
        Utils.init(mContext);

        // A null listener keeps whatever listener was set earlier instead of clearing it.
        if (listener != null) {
            adlistener = listener;
        }

        placements = Placements.getInstance();

        // The DeviceInfoListener starts the init API call once device info is ready; see its
        // onReady.
        deviceInfo = DeviceInfo.getInstance(mContext, new DeviceInfoListener());

        // Both managers get a listener whose callbacks beacon, notify adlistener and advance the
        // waterfall.
        fanManager.setListener(new FanListener());
        mobfoxManager.setListener(new MobFoxListener());

    }

    /**
     * Tests the FLAG_FULLSCREEN bit of the activity window. The banner loaders use it to pick a
     * top margin of zero instead of the status bar height.
     */
    public static boolean isFullScreen() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * Used to prepare Ads for later use. One has to prepare one ad per placement name.
     *
     * @param options PrepareAdOptions reference including all parameters for ad placement.
     */
    public static void prepareAd(PrepareAdOptions options) {
        // The placement id from the options becomes the adslist key and the name later passed to
        // showAd and hideAd.
        String placement = options.getPlacementId();



        // Silently ignored before init or when the options carry no placement id.
        if (instance != null && placement != null) {

            CoronaAdView adView = null;

            // An earlier view for the same name is destroyed and dropped first, so preparing a
            // name twice keeps only the newer view.
            if (adslist.containsKey(placement)) {
                adslist.get(placement).destroy();
                adslist.remove(placement);
            }

            adView = new CoronaAdView(mContext, activity, placement);

            if (adView != null) {
                adslist.put(placement, adView);
                adView.setLayout(options);
                adView.setPlacement(placement);
            }

        }

    }

    /**
     * Error and missing-id paths call this with resetWaterfall false, so the state advanced by the
     * network index is kept and tryWaterFall moves on to the next step.
     */
    public static void showAdFromWaterFall(String placement, boolean resetWaterfall) {
        if (resetWaterfall) {
            waterFallConfig.resetWaterfall();
        }
        boolean isInterstitial = false;

        // Whether the ad is interstitial comes only from the name: "menu_interstitial" gives true,
        // while "menu_banner" or a null name gives false.
        if (placement != null && placement.contains("interstitial")) {
            isInterstitial = true;
        }

        // A placement needs a JSON object with at least one key from Placements (JSONObject.length
        // counts keys); otherwise the listener, if any, gets onAdNotFound.
        if (placements.get(placement) != null && placements.get(placement).length() > 0) {
            tryWaterFall(placement, isInterstitial);
        } else if (adlistener != null) {
            AdEventResponse adEventResponse = new AdEventResponse();
            adEventResponse.setPlacement( placement );
            adlistener.onAdNotFound(adEventResponse);
        }
    }

    /**
     * Steps through three stages: before-network, then the CoronaAdView, then after-network, then
     * not found. With a before list of size 1 not yet tried, the first branch runs; once the
     * config reports it tried, showCoronaAd runs next. If no branch matches, for example an empty
     * before list not yet marked tried, the call returns without showing anything or firing an
     * event.
     */
    public static void tryWaterFall(String placement, boolean isInterstitial) {
        if (!waterFallConfig.getIsBeforeTried() && waterFallConfig.getBeforeWaterfallSize() > 0) { // if before waterfall not tried yet and it has entries
            tryBeforeWaterFall(placement, isInterstitial);
        } else if (waterFallConfig.getIsBeforeTried() && !waterFallConfig.getCoronaAdTried()) { // if before waterfall has tried but corona ad not then show corona
            showCoronaAd(placement, isInterstitial);
        } else if (waterFallConfig.getCoronaAdTried() && !waterFallConfig.getIsAfterTried() && waterFallConfig.getAfterWaterfallSize() > 0) {
            tryAfterWaterFall(placement, isInterstitial);
        } else if (waterFallConfig.getIsAfterTried()) {
            // Reached once the after stage has been tried: the waterfall is exhausted for this
            // placement.
            AdEventResponse adEventResponse = new AdEventResponse();
            adEventResponse.setPlacement( placement );
            adlistener.onAdNotFound(adEventResponse);
            return;
        }
    }

    /**
     * Resets the waterfall and infers the ad type from the name, as showAdFromWaterFall does. A
     * null placement throws a NullPointerException at contains.
     */
    public static void showAd(String placement) {
        waterFallConfig.resetWaterfall();
        if (placement.contains("interstitial")){
            showAd(placement, true);
        } else {
            showAd(placement, false);
        }
    }

    /**
     * Used to make Ad visible to users through application window. Visibility can later be removed by calling {@link #hideAd(String)}.
     *
     * @param placement String name of placement. Needs to be the same name used to prepare this instance using {@link #prepareAd(PrepareAdOptions)}
     */
    public static void showAd(String placement, boolean isInterstitial) {

        // With both waterfall lists empty, a "request" beacon is sent and the prepared
        // CoronaAdView is loaded directly.
        if ( waterFallConfig.getBeforeWaterfallSize() == 0 && waterFallConfig.getAfterWaterfallSize() == 0) {
            fireAdEventResponseForRequest(placement);
            showCoronaAd(placement, isInterstitial);
            return;
        }

        // Resetting clears the tried flags, so tryWaterFall starts again at its first stage.
        waterFallConfig.resetWaterfall();

        // A placement without a non-empty config still loads its CoronaAdView, but no "request"
        // beacon or onAdStart is sent on that branch.
        if (placements.get(placement) != null && placements.get(placement).length() > 0) {
            fireAdEventResponseForRequest(placement);
            tryWaterFall(placement, isInterstitial);
        } else {
           showCoronaAd(placement, isInterstitial);
        }
    }

    /**
     * Sends the "request" beacon and onAdStart. The provider field is always fanManager.PROVIDER,
     * whichever network is used. The SDK string is the before entry, falling back to the after
     * entry when that is null or empty, and becomes "" when both lists are empty.
     */
    private static void fireAdEventResponseForRequest(String placement) {
        AdEventResponse response = new AdEventResponse();
        response.setPlacement( placement ).setProvider(fanManager.PROVIDER);
        String adSdk = waterFallConfig.getBeforeWaterFallSDKString();
        if (adSdk == null || adSdk.length() <= 0) {
            adSdk =  waterFallConfig.getAfterWaterFallSDKString();
        }

        if (waterFallConfig.getBeforeWaterfallSize() <= 0 && waterFallConfig.getAfterWaterfallSize() <= 0) {
            adSdk = "";
        }
        ApiBeaconTask beaconTask = new ApiBeaconTask(APPKEY, placement, "request", adSdk);
        // executeOnExecutor exists only from API 11, so older devices use plain execute. The
        // device info string is the task's only parameter.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            beaconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DeviceInfo.getInstance(mContext).getDeviceInfoString());
        } else {
            beaconTask.execute(DeviceInfo.getInstance(mContext).getDeviceInfoString());
        }
        // Fired right after the beacon is started, without waiting for it to finish.
        adlistener.onAdStart( response );
    }

    /**
     * Chooses the network by exact match against the SDK constants; any other string does nothing,
     * so no event reaches the listener.
     */
    private static void tryBeforeWaterFall(String placement, boolean isInterstitial) {
        String adSdk = waterFallConfig.getBeforeWaterFallSDKString();
        JSONObject placementObject = placements.get(placement);
        if (adSdk.equals(Constants.AdSdks.FAN_SDK)) {
            showFanAd(placementObject);
        } else if (adSdk.equals(Constants.AdSdks.MOBFOX_SDK)) {
            showMobfoxAd(placementObject);
        }
    }

    /**
     * Unlike the before stage, an unrecognised SDK string here ends in onAdNotFound.
     */
    private static void tryAfterWaterFall(String placement, boolean isInterstitial) {
        String adSdk = waterFallConfig.getAfterWaterFallSDKString();
        JSONObject placementObject = placements.get(placement);
        if (adSdk.equals(Constants.AdSdks.FAN_SDK)) {
            showFanAd(placementObject);
        } else if (adSdk.equals(Constants.AdSdks.MOBFOX_SDK)) {
            showMobfoxAd(placementObject);
        } else {
            AdEventResponse adEventResponse = new AdEventResponse();
            adEventResponse.setPlacement( placement );
            adlistener.onAdNotFound(adEventResponse);
        }
    }

    /**
     * Needs a view made by prepareAd. The close control is shown only for interstitials, and
     * loadJSONAd starts fetching the ad content. Unknown placements get onAdNotFound.
     */
    public static void showCoronaAd(String placement, boolean isInterstitial) {
        if (adslist.containsKey(placement)) {
            CoronaAdView adView = adslist.get(placement);
            adView.setShowClose(isInterstitial);
            adView.loader.loadJSONAd();
        } else {
            AdEventResponse adEventResponse = new AdEventResponse();
            adEventResponse.setPlacement( placement );
            adlistener.onAdNotFound(adEventResponse);
        }        
    }

    /**
     * The banner is added to the first child of the activity's content view. For "top", the
     * banner's own layout params in that child centre it and get a top margin equal to the status
     * bar height, or zero in full screen. For "bottom", only the banner's gravity is set.
     */
    public static void loadFanBanner(String placement, String fanPlacementId, String placementPosition) {
        // The banner has the fixed 50-high banner size and is tied to the activity, not the
        // application context.
        AdView fanBannerView = new AdView(activity, fanPlacementId, AdSize.BANNER_HEIGHT_50 );

        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // Assumes the content view's first child is a ViewGroup; anything else fails the cast with
        // a ClassCastException.
        ViewGroup mainView = (ViewGroup) rootView.getChildAt(0);
        // Adding the view first makes the container create its own LayoutParams type, which the
        // casts below rely on; for other container types "top" changes nothing.
        mainView.addView(fanBannerView);

        if (placementPosition.equals("top")) {

            if( mainView instanceof RelativeLayout) {
                android.widget.RelativeLayout.LayoutParams adparams = (android.widget.RelativeLayout.LayoutParams) fanBannerView.getLayoutParams();
                adparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                if (!isFullScreen()) {
                    adparams.setMargins(0, Utils.getStatusBarHeight(), 0, 0);
                } else {
                    adparams.setMargins(0, 0, 0, 0);
                }
            } else if( mainView instanceof LinearLayout) {
                android.widget.LinearLayout.LayoutParams adparams = (android.widget.LinearLayout.LayoutParams) fanBannerView.getLayoutParams();
                adparams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
                if (!isFullScreen()) {
                    adparams.setMargins(0, Utils.getStatusBarHeight(), 0, 0);
                } else {
                    adparams.setMargins(0, 0, 0, 0);
                }
            } else if ( mainView instanceof FrameLayout) {
                android.widget.FrameLayout.LayoutParams adparams = (FrameLayout.LayoutParams) fanBannerView.getLayoutParams();
                adparams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
                if (!isFullScreen()) {
                    adparams.setMargins(0, Utils.getStatusBarHeight(), 0, 0);
                } else {
                    adparams.setMargins(0, 0, 0, 0);
                }
            }

        } else if( placementPosition.equals("bottom") ) {
            fanBannerView.setGravity(Gravity.BOTTOM);
        }

        // With auto refresh off, each call loads exactly one ad; a new ad needs another
        // loadFanBanner call.
        fanBannerView.disableAutoRefresh();
        fanBannerView.setAdListener(fanManager);
        fanBannerView.setImpressionListener(fanManager);

        // Stored under the placement before loading so the listener can map callbacks back to it
        // with findPlacementByAd.
        fanManager.saveBannerView(placement, fanBannerView);

        fanBannerView.loadAd();
    }

    /**
     * Built with the application context. FanListener.onLoad calls show once it reports the ad as
     * loaded.
     */
    protected static void loadFanInterstitial (String placement, String fanPlacementId) {
        InterstitialAd interstitialAd = new  InterstitialAd(mContext, fanPlacementId);
        interstitialAd.setAdListener( fanManager );
        interstitialAd.setImpressionListener(fanManager);

        fanManager.saveInterstitialView(placement, interstitialAd);
        interstitialAd.loadAd();
    }


    protected static void loadMobFoxInterstitial(String placement, String mobfoxPlacementId) {

        com.mobfox.sdk.interstitialads.InterstitialAd mobfoxInterAd = new com.mobfox.sdk.interstitialads.InterstitialAd(activity);
        mobfoxInterAd.setListener( mobfoxManager );
        mobfoxInterAd.setInventoryHash(mobfoxPlacementId);

        // The MobFox banner API takes autoplay as the string "true", not a boolean.
        mobfoxInterAd.getBanner().setAutoplay("true");
        // From API 23, location use follows the runtime ACCESS_FINE_LOCATION grant; on older
        // devices it follows Utils.isLocationEnabled.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if ( activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
                mobfoxInterAd.getBanner().setGetLocation(true);
            } else {
                mobfoxInterAd.getBanner().setGetLocation(false);
            }
        } else {
            if (Utils.isLocationEnabled( mContext )) {
                mobfoxInterAd.getBanner().setGetLocation(true);
            }else {
                mobfoxInterAd.getBanner().setGetLocation(false);
            }
        }

        // Saved before load so findPlacementForInterstitial can resolve callbacks for this ad.
        mobfoxManager.saveInterstitialView(placement, mobfoxInterAd);
        mobfoxInterAd.load();
    }

    public static void loadMobFoxBanner(String placement, String mobfoxPlacementId, String placementPosition) {

        Banner mobFoxBanner = new Banner(activity);
        mobFoxBanner.setInventoryHash( mobfoxPlacementId);
        mobFoxBanner.setAutoplay("true");

        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        ViewGroup mainView = (ViewGroup) rootView.getChildAt(0);

        // The banner goes into the root first, so the params set below are its own. In a
        // FrameLayout root, FrameLayout params replace those addView assigned. Top and bottom both
        // centre the banner horizontally.
        mainView.addView(mobFoxBanner);

        // In a FrameLayout, "bottom" gets bottom and centre gravity and every other position gets
        // top and centre; these params are the ones the "top" branch below edits.
        if( mainView instanceof FrameLayout && placementPosition.equals("bottom") ) {
           FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
           mobFoxBanner.setLayoutParams(params);

        } else if( mainView instanceof FrameLayout ) {

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            mobFoxBanner.setLayoutParams(params);
        }

        // Only "top" adjusts the params for RelativeLayout and LinearLayout containers; "bottom"
        // leaves those containers' default placement.
        if( placementPosition.equals("top") ) {

            if (mainView instanceof RelativeLayout) {
                android.widget.RelativeLayout.LayoutParams adparams = (android.widget.RelativeLayout.LayoutParams) mobFoxBanner.getLayoutParams();
                adparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                if (!isFullScreen()) {
                    adparams.setMargins(0, Utils.getStatusBarHeight(), 0, 0);
                } else {
                    adparams.setMargins(0, 0, 0, 0);
                }
            } else if (mainView instanceof LinearLayout) {
                android.widget.LinearLayout.LayoutParams adparams = (android.widget.LinearLayout.LayoutParams) mobFoxBanner.getLayoutParams();
                adparams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
                if (!isFullScreen()) {
                    adparams.setMargins(0, Utils.getStatusBarHeight(), 0, 0);
                } else {
                    adparams.setMargins(0, 0, 0, 0);
                }
            } else if ( mainView instanceof FrameLayout) {
                android.widget.FrameLayout.LayoutParams adparams = (FrameLayout.LayoutParams) mobFoxBanner.getLayoutParams();
                adparams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;                
                if (!isFullScreen()) {
                    adparams.setMargins(0, Utils.getStatusBarHeight(), 0, 0);
                } else {
                    adparams.setMargins(0, 0, 0, 0);
                }
            }

        }

        mobFoxBanner.setListener(mobfoxManager);

        // Registered before load so MobFoxListener can map the banner back to its placement.
        mobfoxManager.saveBannerView(placement, mobFoxBanner);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if ( activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
                mobFoxBanner.setGetLocation(true);
            } else {
                mobFoxBanner.setGetLocation(false);
            }
        } else {
            if (Utils.isLocationEnabled( mContext )) {
                mobFoxBanner.setGetLocation(true);
            } else {
                mobFoxBanner.setGetLocation(false);
            }
        }

        mobFoxBanner.load();
    }

    /**
     * Needs the keys "type", "position", "fan_placement_id" and "slug". A missing key throws
     * JSONException, which is caught and printed, so nothing is shown and the waterfall does not
     * advance.
     */
    public static void showFanAd(JSONObject placementObject){
        // Facebook Audience Network Ad
        try {
            String placementType = placementObject.getString("type");
            String placementPosition = placementObject.getString("position");

            String fanPlacementId = placementObject.getString("fan_placement_id");
            // The slug from the config, not the name given to showAd, becomes the key for the
            // manager and all later callbacks.
            String placement = placementObject.getString("slug");
            if (fanPlacementId != null && fanPlacementId.length() > 0) {

                // Here the ad type comes from the config's "type" field, whereas showAd inferred
                // it from the placement name.
                if (placementType != null && placementType.equals("interstitial")) {

                    loadFanInterstitial(placement, fanPlacementId);

                } else {
                    // The previous banner for this slug is destroyed first, so at most one FAN
                    // banner per placement is tracked.
                    if (fanManager.getBannerView( placement ) != null) {
                        fanManager.destroyBannerView( placement );
                    }

                    loadFanBanner(placement, fanPlacementId, placementPosition);
                }


            } else {
                // An empty FAN id skips this network: the index moves on and the waterfall
                // continues without a reset.
                waterFallConfig.setNetworkIndex(waterFallConfig.getNetworkIndex() + 1);
                showAdFromWaterFall(placement, false);
            }
        } catch( Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as showFanAd, but any exception is swallowed silently, which leaves the waterfall
     * where it is.
     */
    public static void showMobfoxAd(JSONObject placementObject) {
        // Mobfox Ad
        try {

            String placementType = placementObject.getString("type");
            String placementPosition = placementObject.getString("position");

            // The MobFox id comes from Placements as a publisher id shared by all placements, not
            // from this placement's JSON.
            String mobfoxPlacementId = placements.getMobFoxPublisherId();
            String placement = placementObject.getString("slug");
            if (mobfoxPlacementId != null && mobfoxPlacementId.length() > 0) {

                if (placementType != null && placementType.equals("interstitial")) {
                    loadMobFoxInterstitial(placement, mobfoxPlacementId);
                } else {
                    if (mobfoxManager.getBannerView(placement) != null) {
                        mobfoxManager.destroyBannerView(placement);
                    }
                    loadMobFoxBanner(placement, mobfoxPlacementId, placementPosition);
                }
            } else {
                waterFallConfig.setNetworkIndex(waterFallConfig.getNetworkIndex() + 1);
                showAdFromWaterFall(placement, false);
            }
        } catch( Exception e){
        }
    }

    public static Activity getActivity() {
        return activity;
    }

    /**
     * Calls removal of ad from userspace. Removes visibility of ad from application screen.
     * A null or empty placement hides all prepared ads.
     *
     * @param placement String name of placement. Needs to be the same name used to prepare this instance using {@link #prepareAd(PrepareAdOptions)}.
     */
    public static void hideAd(String placement) {
        // A null or empty name hides every placement in adslist. Each recursive call only changes
        // views, not the map, so iterating its keys is not disturbed.
        if (placement == null || placement.length() == 0) {
            for(String key: adslist.keySet()) {
                hideAd(key);
            }
            return;
        }

        // A MobFox banner is detached from the activity's root child before the managers destroy
        // it.
        if( mobfoxManager.getBannerView( placement ) != null ) {
            ViewGroup rootView = (ViewGroup) getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            ViewGroup mainView = (ViewGroup) rootView.getChildAt(0);

            mainView.removeView(mobfoxManager.getBannerView( placement ));
        }

        // All four destroy calls run whether or not that placement has an ad with that manager.
        mobfoxManager.destroyBannerView(placement);
        mobfoxManager.destroyInterView(placement);
        fanManager.destroyBannerView(placement);
        fanManager.destroyInterView(placement);

        // onAdClosed fires only for placements prepared through prepareAd; the view is hidden with
        // GONE and reset for reuse.
        if (adslist.containsKey(placement)) {
            CoronaAdView adView = adslist.get(placement);
            adView.setVisibility(View.GONE);
            adView.reset();
            AdEventResponse adEventResponse = new AdEventResponse();
            adEventResponse.setPlacement( placement );
            adlistener.onAdClosed(adEventResponse);
        }
        // Resetting here means the next show for any placement starts its waterfall from the first
        // stage.
        waterFallConfig.resetWaterfall();
    }

    /**
     * Setter for callback events. Calling set from here will overwrite given parameter from {@link #init(Activity, String, CoronaAdListenerInterface)}.
     *
     * @param listener Listener reference to receive event callbacks.
     */
    public static void setAdListener(CoronaAdListenerInterface listener) {
        // A null listener is ignored, so the current one stays.
        if (listener != null) {
            adlistener = listener;
        }
    }

    /**
     * Instance method; returns null for a placement that was never prepared or has been replaced.
     */
    public CoronaAdView getAdView(String placement) {
        if (adslist.containsKey(placement)) {
            return adslist.get(placement);
        }
        return null;
    }

    /**
     * onReady may run more than once; initWasFired makes this object start the init API task only
     * on the first call.
     */
    public static class DeviceInfoListener implements DeviceInfoListenerInterface {
        private boolean initWasFired = false;

        public void onReady(String deviceInfo) {
            if( !initWasFired ) {
                ApiInitTask task = new ApiInitTask( APPKEY, new InitReady() );
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deviceInfo);
                } else {
                    task.execute(deviceInfo);
                }
                initWasFired = true;
            }

        }
    }

    public static class FanListener implements FanListenerInterface {
        @Override
        public void onLoad( Ad ad ) {
            // FAN interstitials are shown here, as soon as they report loaded; banners were
            // already attached to the view tree when loaded.
            String placement = fanManager.findPlacementByAd(ad);

            if (placement.contains("interstitial")) {
                InterstitialAd interAd = fanManager.getInterView(placement);
                if (interAd != null && interAd.isAdLoaded()) {
                    interAd.show();
                }
            }

            AdEventResponse adEventResponse = new AdEventResponse();
            adEventResponse.setProvider(fanManager.PROVIDER).setPlacement(placement).setNetworkIdent( placements.getFanPlacement( placement ) );

            // A FAN load is beaconed as "impression" and reported through onAdFound; the SDK's own
            // impression callback becomes "delivery" below.
            ApiBeaconTask impressionTask = new ApiBeaconTask( APPKEY, placement, "impression", fanManager.PROVIDER );
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                impressionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DeviceInfo.getInstance(mContext).getDeviceInfoString());
            } else {
                impressionTask.execute(DeviceInfo.getInstance(mContext).getDeviceInfoString());
            }
            adlistener.onAdFound( adEventResponse );
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // Sends a "not_found" beacon, then moves the shared network index forward and
            // re-enters the waterfall without a reset, so the next stage is tried.
            String placement = fanManager.findPlacementByAd(ad);
            final String deviceinfo = DeviceInfo.getInstance(mContext).getDeviceInfoString();
            ApiBeaconTask notFoundTask = new ApiBeaconTask( APPKEY, placement, "not_found", fanManager.PROVIDER );
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                notFoundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deviceinfo );
            } else {
                notFoundTask.execute( deviceinfo );
            }
            waterFallConfig.setNetworkIndex(waterFallConfig.getNetworkIndex() + 1);
            showAdFromWaterFall(placement, false);
        }

        /**
         * Maps the SDK impression to a "delivery" beacon and the listener's onAdLoaded.
         */
        @Override
        public void onImpression(Ad ad) {
            String placement = fanManager.findPlacementByAd(ad);
            AdEventResponse adEventResponse = new AdEventResponse();
            adEventResponse.setProvider(fanManager.PROVIDER).setPlacement(placement).setNetworkIdent( placements.getFanPlacement( placement ) );

            ApiBeaconTask deliveryTask = new ApiBeaconTask( APPKEY, placement, "delivery", fanManager.PROVIDER );
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                deliveryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DeviceInfo.getInstance(mContext).getDeviceInfoString());
            } else {
                deliveryTask.execute(DeviceInfo.getInstance(mContext).getDeviceInfoString());
            }
            adlistener.onAdLoaded( adEventResponse );
        }

        @Override
        public void onClosed(Ad ad) {
            // Forwards the close with the FAN placement id as the network ident; no beacon is
            // sent.
            String placement = fanManager.findPlacementByAd(ad);
            AdEventResponse adEventResponse = new AdEventResponse();
            adEventResponse.setProvider(fanManager.PROVIDER).setPlacement(placement).setNetworkIdent( placements.getFanPlacement( placement ) );
            adlistener.onAdClosed(adEventResponse);
        }
    }

    public static class MobFoxListener implements MobFoxListenerInterface {
        @Override
        public void onLoad( Banner ad ) {
            // Banner callbacks are ignored unless the placement resolves and its name contains
            // "banner".
            String placement = mobfoxManager.findPlacementForBanner(ad);
            if (placement == null) return;
            if (!placement.contains( "banner")) return;

            AdEventResponse adEventResponse = new AdEventResponse();
            adEventResponse.setProvider(mobfoxManager.PROVIDER).setPlacement(placement).setNetworkIdent(placements.getMobFoxPlacement(placement));

            // MobFox banner loads send both the "impression" and "delivery" beacons and fire
            // onAdFound then onAdLoaded in one step.
            ApiBeaconTask impressionTask = new ApiBeaconTask(APPKEY, placement, "impression", mobfoxManager.PROVIDER);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                impressionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DeviceInfo.getInstance(mContext).getDeviceInfoString());
            } else {
                impressionTask.execute(DeviceInfo.getInstance(mContext).getDeviceInfoString());
            }
            adlistener.onAdFound(adEventResponse);

            ApiBeaconTask deliveryTask = new ApiBeaconTask( APPKEY, placement, "delivery", mobfoxManager.PROVIDER );
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                deliveryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DeviceInfo.getInstance(mContext).getDeviceInfoString());
            } else {
                deliveryTask.execute(DeviceInfo.getInstance(mContext).getDeviceInfoString());
            }
            adlistener.onAdLoaded( adEventResponse );
        }

        @Override
        public void onError(Banner ad) {
            // The beacon and the index advance happen before the name checks, so even callbacks
            // that are then ignored move the shared network index.
            String placement = mobfoxManager.findPlacementForBanner(ad);
            final String deviceinfo = DeviceInfo.getInstance(mContext).getDeviceInfoString();
            ApiBeaconTask notFoundTask = new ApiBeaconTask( APPKEY, placement, "not_found", mobfoxManager.PROVIDER );
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                notFoundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deviceinfo );
            } else {
                notFoundTask.execute( deviceinfo );
            }
            
            waterFallConfig.setNetworkIndex(waterFallConfig.getNetworkIndex() + 1);
            
            if (placement == null) return;
            if (!placement.contains( "banner")) return;

            showAdFromWaterFall(placement, false);
        }

        @Override
        public void onImpression(Banner ad) {
            // Only a "delivery" beacon is sent here; onAdLoaded was already fired by onLoad for
            // banners.
            String placement = mobfoxManager.findPlacementForBanner(ad);
            if (placement == null) return;
            if (!placement.contains( "banner")) return;

            AdEventResponse adEventResponse = new AdEventResponse();
            adEventResponse.setProvider(mobfoxManager.PROVIDER).setPlacement(placement).setNetworkIdent( placements.getMobFoxPlacement( placement ) );

            ApiBeaconTask deliveryTask = new ApiBeaconTask( APPKEY, placement, "delivery", mobfoxManager.PROVIDER );
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                deliveryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DeviceInfo.getInstance(mContext).getDeviceInfoString());
            } else {
                deliveryTask.execute(DeviceInfo.getInstance(mContext).getDeviceInfoString());
            }
        }

        @Override
        public void onClosed(Banner ad) {
            String placement = mobfoxManager.findPlacementForBanner(ad);
            if (placement == null) return;
            if (!placement.contains( "banner")) return;
            AdEventResponse adEventResponse = new AdEventResponse();
            adEventResponse.setProvider(mobfoxManager.PROVIDER).setPlacement(placement).setNetworkIdent( placements.getMobFoxPlacement( placement ) );
            adlistener.onAdClosed(adEventResponse);
        }

        @Override
        public void onInterstitialLoad(com.mobfox.sdk.interstitialads.InterstitialAd ad) {
            // Interstitial callbacks need a resolved placement whose name contains "interstitial".
            // A load sends an "impression" beacon and onAdFound.
            String placement = mobfoxManager.findPlacementForInterstitial( ad );
            if (placement == null) return;
            if (!placement.contains( "interstitial")) return;

            AdEventResponse adEventResponse = new AdEventResponse();
            adEventResponse.setProvider(mobfoxManager.PROVIDER).setPlacement(placement).setNetworkIdent( placements.getMobFoxPlacement( placement ) );

            ApiBeaconTask impressionTask = new ApiBeaconTask( APPKEY, placement, "impression", mobfoxManager.PROVIDER );
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                impressionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DeviceInfo.getInstance(mContext).getDeviceInfoString());
            } else {
                impressionTask.execute(DeviceInfo.getInstance(mContext).getDeviceInfoString());
            }
            adlistener.onAdFound( adEventResponse );
        }

        @Override
        public void onInterstitialImpression(com.mobfox.sdk.interstitialads.InterstitialAd ad) {
            // The interstitial impression sends "delivery" and onAdLoaded, matching what FAN's
            // onImpression does.
            String placement = mobfoxManager.findPlacementForInterstitial(ad);
            if (placement == null) return;
            if (!placement.contains( "interstitial")) return;
            
            AdEventResponse adEventResponse = new AdEventResponse();
            adEventResponse.setProvider(mobfoxManager.PROVIDER).setPlacement(placement).setNetworkIdent( placements.getMobFoxPlacement( placement ) );

            ApiBeaconTask deliveryTask = new ApiBeaconTask( APPKEY, placement, "delivery", mobfoxManager.PROVIDER );
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                deliveryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DeviceInfo.getInstance(mContext).getDeviceInfoString());
            } else {
                deliveryTask.execute(DeviceInfo.getInstance(mContext).getDeviceInfoString());
            }
            adlistener.onAdLoaded( adEventResponse );
        }

        @Override
        public void onInterstitialClosed(com.mobfox.sdk.interstitialads.InterstitialAd ad){
            // Forwards the close to the listener; no beacon and no waterfall reset happen here.
            String placement = mobfoxManager.findPlacementForInterstitial(ad);
            if (placement == null) return;
            if (!placement.contains( "interstitial")) return;
            AdEventResponse adEventResponse = new AdEventResponse();
            adEventResponse.setProvider(mobfoxManager.PROVIDER).setPlacement(placement).setNetworkIdent( placements.getMobFoxPlacement( placement ) );
            adlistener.onAdClosed(adEventResponse);
        }

        @Override
        public void onInterstitialError(com.mobfox.sdk.interstitialads.InterstitialAd ad) {
            // Unlike the banner error handler, the name checks come first, so an unresolved
            // interstitial neither advances the index nor sends a beacon.
            String placement = mobfoxManager.findPlacementForInterstitial(ad);
            if (placement == null) return;
            if (!placement.contains( "interstitial")) return;
            waterFallConfig.setNetworkIndex(waterFallConfig.getNetworkIndex() + 1);

            

            final String deviceinfo = DeviceInfo.getInstance(mContext).getDeviceInfoString();
            ApiBeaconTask notFoundTask = new ApiBeaconTask(APPKEY, placement, "not_found", mobfoxManager.PROVIDER);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                notFoundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deviceinfo);
            } else {
                notFoundTask.execute(deviceinfo);
            }
            showAdFromWaterFall(placement, false);
        }
    }
}
