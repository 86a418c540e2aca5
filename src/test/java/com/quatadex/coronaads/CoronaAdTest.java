/*
 * Exercises Corona ads end to end against a local AdsApiServer. Each test writes the init reply
 * and per-placement JSON files into the served folder and initialises the library through start.
 * It then calls CoronaAds.showAd or hideAd and runs the main looper until the recording listener
 * hears the expected event. Assertions read the view kept in CoronaAds.adslist, the request paths
 * and beacon queries the server logged, and, through Robolectric shadows, what the ad's web view
 * loaded. The last test checks ApiResponse parsing directly, with no server involved.
 */
package com.quatadex.coronaads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.Test;

/** Showing a Corona ad, closing an interstitial, hiding ads. */
public class CoronaAdTest extends AdTestSupport {
    static final String HTML = "<b>house ad</b>";

    /**
     * Shows the placement and waits for onAdLoaded, so the returned view already holds the served
     * ad; a placement that never loads fails the wait after 10 s.
     */
    private CoronaAdView show(String placement) throws Exception {
        CoronaAds.showAd(placement);
        await(() -> app.heard.contains("onAdLoaded " + placement));
        return CoronaAds.adslist.get(placement);
    }

    /**
     * Advances the main looper's clock by the given time and runs whatever falls due, so delays
     * can be stepped through without real sleeping.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void bannerShowsTheHtmlAtBannerSize() throws Exception {
        start(new RelativeLayout(activity), initReply(InitAndPrepareTest.PLACEMENTS, "", "", ""));
        write("top_banner.json", q("{'status':'success','data':{'size':'320x50','content':'" + HTML + "'}}"));
        CoronaAdView view = show("top_banner");

        // The first four events arrive in this order; onInit carries no placement, hence "onInit
        // null".
        assertEquals(Arrays.asList("onInit null", "onAdStart top_banner", "onAdFound top_banner", "onAdLoaded top_banner"), app.heard);
        // The found event's network ident is the placement slug itself.
        assertEquals("top_banner", app.events.get("onAdFound top_banner").getNetworkIdent());
        // URL encoding turns the space in "test key" into +.
        assertTrue(server.requests.contains("/v2/ad.json?api_key=test+key&placement=top_banner"));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(HTML, shadowOf(view.getAdWebView()).getLastLoadData().data);
        // The web view's size is the reply's dp size times the density, truncated: at density 2.0,
        // 320x50 gives 640 by 100 px.
        assertEquals((int) (320 * Utils.metrics.density), view.getAdWebView().getLayoutParams().width);
        assertEquals((int) (50 * Utils.metrics.density), view.getAdWebView().getLayoutParams().height);
        // Beacons are sent off the main thread, so they are awaited rather than checked once.
        await(() -> beacon("placement=top_banner", "event=request") && beacon("placement=top_banner", "event=found")
                && beacon("placement=top_banner", "event=delivery", "api_key=test+key"));
        // Even after 2 s of simulated time, a banner's close button stays hidden.
        idleFor(2000);
        assertEquals(View.INVISIBLE, view.getAdCloseView().getVisibility());
    }

    @Test
    public void interstitialClosesByItsButtonOnlyOnceItShows() throws Exception {
        start(new RelativeLayout(activity), initReply(InitAndPrepareTest.PLACEMENTS, "", "", ""));
        write("main_interstitial.json", q("{'status':'success','data':{'size':'320x480','url':'https://ads.example/a.html'}}"));
        CoronaAdView view = show("main_interstitial");
        assertEquals("https://ads.example/a.html", shadowOf(view.getAdWebView()).getLastLoadedUrl());

        // This first click comes while the button is still invisible and must leave the ad shown.
        view.getAdCloseView().performClick();
        // The close button appears once 2000 ms have passed: at 1900 ms it is still invisible, and
        // at 2000 ms it is visible.
        idleFor(1900);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.INVISIBLE, view.getAdCloseView().getVisibility());
        idleFor(100);
        assertEquals(View.VISIBLE, view.getAdCloseView().getVisibility());

        // Now the click hides the view, reports onAdClosed and blanks the web view.
        view.getAdCloseView().performClick();
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(app.heard.contains("onAdClosed main_interstitial"));
        assertEquals("about:blank", shadowOf(view.getAdWebView()).getLastLoadedUrl());
    }

    @Test
    public void failedAdRepliesResetTheView() throws Exception {
        start(new RelativeLayout(activity), initReply(InitAndPrepareTest.PLACEMENTS
                + q(",{'slug':'no_data','type':'banner','position':'bottom'}"), "", "", ""));
        // No top_banner.json exists here, so the server fails the request; the view goes GONE and
        // onAdNotFound is reported.
        CoronaAds.showAd("top_banner");
        await(() -> app.heard.contains("onAdNotFound top_banner") && beacon("placement=top_banner", "event=not_found"));
        assertEquals(View.GONE, CoronaAds.adslist.get("top_banner").getVisibility());

        // A reply with status error and a success reply without data are both treated as not
        // found: the view resets and onAdFound is never heard.
        write("main_interstitial.json", q("{'status':'error','data':{'size':'320x480','content':'x'}}"));
        write("no_data.json", q("{'status':'success'}"));
        for (String placement : new String[] {"main_interstitial", "no_data"}) {
            CoronaAds.showAd(placement);
            await(() -> beacon("placement=" + placement, "event=not_found"));
            assertEquals(View.GONE, CoronaAds.adslist.get(placement).getVisibility());
            assertFalse(app.heard.contains("onAdFound " + placement));
        }
    }

    @Test
    public void eachRequestKeepsItsOwnStatus() throws Exception {
        start(new RelativeLayout(activity), initReply(InitAndPrepareTest.PLACEMENTS, "", "", ""));
        write("top_banner.json", q("{'status':'success','data':{'size':'320x50','content':'" + HTML + "'}}"));
        // The server answers top_banner from its file and main_interstitial with 404, since no
        // file exists for it.
        CoronaAds.showAd("top_banner");
        CoronaAds.showAd("main_interstitial");
        // Both replies (200, then 404) are read before either result reaches the main thread.
        for (int i = 0; i < 2000 && server.requests.size() < 3; i++) Thread.sleep(5);
        // The loop waits up to 10 s for three requests, the init and the two ads; the extra 300 ms
        // gives the second reply time to be read as well.
        Thread.sleep(300);
        await(() -> app.heard.contains("onAdLoaded top_banner") && app.heard.contains("onAdNotFound main_interstitial"));
        // The banner still turns visible despite the later 404.
        assertEquals(View.VISIBLE, CoronaAds.adslist.get("top_banner").getVisibility());
    }

    @Test
    public void failedAdWithoutAListenerOnlyResetsTheView() throws Exception {
        // The before waterfall names fan here, and app_banner has no JSON file on the server.
        start(new RelativeLayout(activity), initReply(InitAndPrepareTest.PLACEMENTS, "", "'fan'", ""));
        HashMap<String, String> options = new HashMap<String, String>();
        options.put("placementId", "app_banner");
        options.put("adType", "BANNER_AD");
        options.put("adPosition", "top");
        CoronaAds.prepareAd(new PrepareAdOptions(options));
        // With no listener set, a failed ad must still hide its view.
        CoronaAds.adlistener = null;
        CoronaAds.showAd("app_banner");
        await(() -> CoronaAds.adslist.get("app_banner").getVisibility() == View.GONE);
        // The Corona ad request is still made for app_banner.
        assertTrue(server.requests.contains("/v2/ad.json?api_key=test+key&placement=app_banner"));
    }

    @Test
    public void hideAdHidesOnePlacementOrAll() throws Exception {
        start(new RelativeLayout(activity), initReply(InitAndPrepareTest.PLACEMENTS, "", "", ""));
        write("top_banner.json", q("{'status':'success','data':{'size':'320x50','content':'" + HTML + "'}}"));
        CoronaAdView view = show("top_banner");
        // Showing an ad marks the before waterfall as tried; hiding resets the flag.
        assertTrue(WaterFallConfig.getInstance().getIsBeforeTried());

        CoronaAds.hideAd("top_banner");
        assertEquals(View.GONE, view.getVisibility());
        assertEquals("about:blank", shadowOf(view.getAdWebView()).getLastLoadedUrl());
        assertFalse(WaterFallConfig.getInstance().getIsBeforeTried());
        // A null placement hides every view in adslist, in its order, each with onAdClosed;
        // subList(4) skips onInit and the three show events.
        CoronaAds.hideAd(null);
        assertEquals(Arrays.asList("onAdClosed top_banner", "onAdClosed top_banner", "onAdClosed main_interstitial"),
                app.heard.subList(4, app.heard.size()));
    }

    @Test
    public void apiResponseMatchesTheJsonHeaderExactly() throws Exception {
        Header[] json = {new BasicHeader("Content-Type", "application/json")};
        // Header names are matched as written, so a lowercase lookup finds nothing.
        assertNull(new ApiResponse(200, json, "{}").getHeader("content-type"));
        // getJsonData returns the body's data object, or null when there is none; a body that is
        // not JSON gives null.
        assertEquals(7, new ApiResponse(200, json, q("{'data':{'a':7}}")).getJsonData().getInt("a"));
        assertNull(new ApiResponse(200, json, q("{'status':'success'}")).getJsonData());
        assertNull(new ApiResponse(200, json, "not json").getJsonResponse());
        // Any Content-Type other than exactly application/json, even one with a charset, leaves
        // the body unparsed.
        Header[] charset = {new BasicHeader("Content-Type", "application/json; charset=utf-8")};
        assertNull(new ApiResponse(200, charset, "{}").getJsonResponse());
    }
}
