/*
 * Checks what init sends and loads, and how prepared ad views are placed. Most tests go through
 * start, so the server serves the written init reply and the library reports onInit before any
 * assertion runs. They then read the server's logged request and Device-Info header, the
 * Placements and WaterFallConfig singletons, and the views in CoronaAds.adslist. Other tests call
 * Placements.load, ApiInitTask or InitReady directly. prepare builds a view for placement p under
 * whatever root the activity currently has.
 */
package com.quatadex.coronaads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

/** Initialising the library and preparing ad views. */
public class InitAndPrepareTest extends AdTestSupport {
    /**
     * Two placements shared with CoronaAdTest, written with ' for " and without brackets, so more
     * entries can be appended.
     */
    static final String PLACEMENTS = "{'slug':'top_banner','type':'banner','position':'top'},"
            + "{'slug':'main_interstitial','type':'interstitial','position':'center'}";

    @Test
    public void initLoadsTheReplyAndPreparesEachPlacement() throws Exception {
        RelativeLayout root = new RelativeLayout(activity);
        // The networks entry carries the MobFox publisher id; fan goes to the before list and
        // mobfox to the after list.
        start(root, initReply(PLACEMENTS, "{'mobfox':'pub-hash'}", "'fan'", "'mobfox'"));

        assertTrue(server.requests.contains("/v3/init.json?api_key=test+key"));
        // These are fields the Device-Info header must hold. Resolution is checked only up to the
        // width and the x, and lat and long are 0.0 without a location fix.
        for (String field : new String[] {"app_bundle_id=org.robolectric.default", "os_name=Android", "lat=0.0",
                "long=0.0", "sdk_version=1.4", "device_resolution=" + Utils.metrics.widthPixels + "x"}) {
            assertTrue(field, server.deviceInfo.contains(field));
        }
        // Without an Amazon manufacturer, no advertising id is sent.
        assertFalse(server.deviceInfo.contains("android_advertising_id"));
        assertEquals("pub-hash", Placements.getInstance().getMobFoxPublisherId());
        assertEquals(Arrays.asList("fan"), WaterFallConfig.beforeContainer);
        assertEquals(Arrays.asList("mobfox"), WaterFallConfig.afterContainer);
        // Views are keyed in the reply's order, and each one waits invisibly in the content root.
        assertEquals(Arrays.asList("top_banner", "main_interstitial"), new ArrayList<String>(CoronaAds.adslist.keySet()));
        assertEquals("INTERSTITIAL_AD", CoronaAds.adslist.get("main_interstitial").adtype);
        for (CoronaAdView view : CoronaAds.adslist.values()) {
            assertSame(root, view.getParent());
            assertEquals(View.INVISIBLE, view.getVisibility());
        }

        // Setting a null listener keeps the one set before: other hears the close and app does
        // not.
        Recorder other = new Recorder();
        CoronaAds.setAdListener(other);
        CoronaAds.setAdListener(null);
        CoronaAds.hideAd("top_banner");
        assertEquals(Arrays.asList("onAdClosed top_banner"), other.heard);
        assertFalse(app.heard.contains("onAdClosed top_banner"));
    }

    @Test
    public void amazonHeaderTakesTheIdFromSettingsUnlessTrackingIsLimited() throws Exception {
        // On an Amazon device the header takes os_name and the ad id from Settings.Secure. It
        // takes lat and long from the last GPS fix when fine location is granted.
        ShadowBuild.setManufacturer("Amazon");
        ContentResolver resolver = activity.getContentResolver();
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 0);
        Settings.Secure.putString(resolver, "advertising_id", "amazon-ad-id");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.25);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        start(new FrameLayout(activity), initReply("", "", "", ""));
        for (String field : new String[] {"android_advertising_id=amazon-ad-id", "os_name=Amazon", "lat=52.5", "long=13.25"}) {
            assertTrue(field, server.deviceInfo.contains(field));
        }
        // heard is cleared before each later start, because start waits for "onInit null", which
        // would otherwise already be present.
        app.heard.clear();
        start(new FrameLayout(activity), initReply("", "", "", ""));
        // After a second init, only the current DeviceInfo listener stays registered for GPS
        // updates.
        assertEquals("a new init drops the old location listener", Arrays.asList(DeviceInfo.getInstance(activity).listener),
                shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER));

        // Without the permission, the location falls back to 0.0 but the ad id is still sent.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.heard.clear();
        start(new FrameLayout(activity), initReply("", "", "", ""));
        for (String field : new String[] {"android_advertising_id=amazon-ad-id", "lat=0.0", "long=0.0"}) {
            assertTrue(field, server.deviceInfo.contains(field));
        }

        // With ad tracking limited the id is left out, while os_name stays Amazon.
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 1);
        app.heard.clear();
        start(new FrameLayout(activity), initReply("", "", "", ""));
        assertTrue(server.deviceInfo.contains("os_name=Amazon"));
        assertFalse(server.deviceInfo.contains("android_advertising_id"));
    }

    @Test
    public void initReplyThatIsNotJsonReportsInitWithNothingLoaded() throws Exception {
        // Init is still reported for a body that is not JSON, with no views or placements loaded.
        start(new FrameLayout(activity), "not json");
        assertTrue(CoronaAds.adslist.isEmpty());
        assertTrue(Placements.container.isEmpty());
    }

    @Test
    public void failedInitRequestOnlyLogs() throws Exception {
        // Stopping the server first makes the request fail, so the task hands null to its
        // listener.
        server.stop();
        List<ApiResponse> replies = new ArrayList<ApiResponse>();
        new ApiInitTask("test key", replies::add).execute("device info");
        await(() -> !replies.isEmpty());
        assertNull(replies.get(0));

        // InitReady given null reports nothing to the app.
        CoronaAds.adlistener = app;
        new InitReady().onReady(null);
        assertTrue(app.heard.isEmpty());
    }

    @Test
    public void placementsKeepTheLastSlugAndTheFirstNetworkIds() throws Exception {
        start(new FrameLayout(activity), initReply("", "{'other':'x'}", "", ""));
        Placements placements = Placements.getInstance();
        // Two entries share slug a and one lacks a slug; a's first entry lists an empty FAN id
        // before a full one.
        placements.load(new JSONArray(q("[{'slug':'a','type':'banner','position':'top','networks':"
                + "[{'fan_placement_id':''},{'fan_placement_id':'fan-2','mobfox_placement_id':'mf-2'}]},"
                + "{'slug':'a','type':'interstitial','position':'center','networks':[]},{'type':'banner'}]")));

        // The later entry for a wins, and the slugless entry is kept under the empty string.
        assertEquals("interstitial", placements.get("a").getString("type"));
        assertEquals("banner", placements.get("").getString("type"));
        assertEquals("INTERSTITIAL_AD", CoronaAds.adslist.get("a").adtype);
        // With no mobfox key in the networks object, the publisher id is empty.
        assertEquals("", placements.getMobFoxPublisherId());
        placements.load(new JSONArray(q("[{'slug':'b','networks':[{'fan_placement_id':''},"
                + "{'fan_placement_id':'fan-2','mobfox_placement_id':'mf-2'}]},{'slug':'c'}]")));
        // Empty FAN ids are passed over, so b takes fan-2 and mf-2 from its second network entry.
        assertEquals("fan-2", placements.getFanPlacement("b"));
        assertEquals("mf-2", placements.getMobFoxPlacement("b"));
        // a gives no FAN id after this load, and c, which lists no networks, gives none for either
        // network.
        assertNull(placements.getFanPlacement("a"));
        assertNull("no networks", placements.getFanPlacement("c"));
        assertNull("no networks", placements.getMobFoxPlacement("c"));
    }

    @Test
    public void prepareAdLaysOutTheViewForEachRootAndPosition() throws Exception {
        start(new RelativeLayout(activity), initReply("", "", "", ""));
        // Under a RelativeLayout, top centres horizontally with a 24 px top margin and a wrapped
        // width, while bottom and center use parent rules.
        RelativeLayout.LayoutParams relative = (RelativeLayout.LayoutParams) prepare("BANNER_AD", "top").getLayoutParams();
        assertEquals(RelativeLayout.TRUE, relative.getRules()[RelativeLayout.CENTER_HORIZONTAL]);
        assertEquals(24, relative.topMargin);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, relative.width);
        relative = (RelativeLayout.LayoutParams) prepare("BANNER_AD", "bottom").getLayoutParams();
        assertEquals(RelativeLayout.TRUE, relative.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        relative = (RelativeLayout.LayoutParams) prepare("BANNER_AD", "center").getLayoutParams();
        assertEquals(RelativeLayout.TRUE, relative.getRules()[RelativeLayout.CENTER_IN_PARENT]);

        // Under a LinearLayout the position becomes gravity, and an interstitial fills its parent.
        activity.setContentView(new LinearLayout(activity));
        LinearLayout.LayoutParams linear = (LinearLayout.LayoutParams) prepare("BANNER_AD", "bottom").getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, linear.gravity);
        linear = (LinearLayout.LayoutParams) prepare("INTERSTITIAL_AD", "center").getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, linear.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, linear.height);

        activity.setContentView(new FrameLayout(activity));
        // random keeps horizontal centring and sets a y from 0 up to, but not including, the
        // screen height less 50.
        CoronaAdView random = prepare("BANNER_AD", "random");
        assertEquals(Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) random.getLayoutParams()).gravity);
        assertTrue(random.getY() >= 0 && random.getY() < Utils.metrics.heightPixels - 50);
        // A full-screen window drops the top margin to 0.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) prepare("BANNER_AD", "top").getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, frame.gravity);
        assertEquals(0, frame.topMargin);
        // Preparing p again destroys the earlier view, leaving its web view null.
        assertNull("the replaced view is destroyed", random.getAdWebView());
    }

    /** Prepares placement "p" and checks that its view is the one kept, invisible in the root. */
    private CoronaAdView prepare(String adType, String position) {
        // Builds the map that PrepareAdOptions reads; isFullScreen is left out, so it reads as
        // false.
        HashMap<String, String> options = new HashMap<String, String>();
        options.put("placementId", "p");
        options.put("adType", adType);
        options.put("adPosition", position);
        CoronaAds.prepareAd(new PrepareAdOptions(options));
        CoronaAdView view = CoronaAds.adslist.get("p");
        // Child 0 of android.R.id.content is the root given to setContentView, so the view must
        // hang directly under it.
        assertSame(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0), view.getParent());
        assertEquals(View.INVISIBLE, view.getVisibility());
        return view;
    }
}
