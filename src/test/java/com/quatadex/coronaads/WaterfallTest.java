/*
 * These tests check the ad waterfall from end to end. Each test starts the library with an init
 * reply built from placement JSON, calls CoronaAds.showAd and then acts as the ad SDK by calling
 * the managers' listener methods. It then checks the events the app heard, the views in the
 * layout, the calls the stub server got and its beacons. Most SDK callbacks are posted to the main
 * looper, so the checks wait with await before they assert.
 */
package com.quatadex.coronaads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.mobfox.sdk.bannerads.Banner;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** The waterfall through Facebook Audience Network and MobFox. */
public class WaterfallTest extends AdTestSupport {
    /**
     * These are the same manager instances the library uses, as the assertions on their banner
     * views show, so the tests read and drive the views the library made.
     */
    final FanManager fan = FanManager.getInstance();
    final MobFoxManager mobfox = MobFoxManager.getInstance();

    /**
     * For example, placement("top_banner","banner","top","fan-top") gives one network entry with
     * fan_placement_id fan-top and mobfox_placement_id mf-top_banner; the MobFox tests expect that
     * mf- name as the network ident.
     */
    static String placement(String slug, String type, String position, String fanId) {
        return "{'slug':'" + slug + "','type':'" + type + "','position':'" + position + "','fan_placement_id':'" + fanId
                + "','networks':[{'fan_placement_id':'" + fanId + "','mobfox_placement_id':'mf-" + slug + "'}]}";
    }

    /**
     * AdsApiServer serves /v2/ad.json?placement=P from P.json, so this lets the Corona ad step
     * find an ad; without the file that step gets a 404.
     */
    private void coronaAd(String placement) throws Exception {
        write(placement + ".json", q("{'status':'success','data':{'size':'320x50','content':'house'}}"));
    }

    @Test
    public void fanBannersLoadBeforeTheCoronaAdAndReportClose() throws Exception {
        // The type of the root decides which LayoutParams the banner gets, so the cast to
        // RelativeLayout.LayoutParams below depends on this choice.
        RelativeLayout root = new RelativeLayout(activity);
        start(root, initReply(placement("top_banner", "banner", "top", "fan-top") + ","
                + placement("bottom_banner", "banner", "bottom", "fan-bottom"), "", "'fan'", ""));
        CoronaAds.showAd("top_banner");
        CoronaAds.showAd("bottom_banner");
        await(() -> app.heard.contains("onAdLoaded top_banner") && app.heard.contains("onAdLoaded bottom_banner"));
        layOut();

        AdView top = fan.getBannerView("top_banner");
        assertSame(root, top.getParent());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) top.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_HORIZONTAL]);
        // The banner carries the margin itself, while the next line checks that the root's own
        // params stay at 0.
        assertEquals(24, params.topMargin);
        assertEquals("the app's root keeps its params", 0, ((FrameLayout.LayoutParams) root.getLayoutParams()).topMargin);
        // The mask drops the horizontal bits, so only the bottom placement is compared.
        assertEquals(Gravity.BOTTOM, fan.getBannerView("bottom_banner").getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        assertEquals("fan-top", app.events.get("onAdFound top_banner").getNetworkIdent());
        assertEquals("fan", app.events.get("onAdLoaded top_banner").getProvider());
        // A single request shows that FAN filled both slots and the library never asked the server
        // for a Corona ad.
        assertEquals("only the init call", 1, server.requests.size());
        // Beacons arrive asynchronously. Request, impression and delivery are each expected with
        // network=fan.
        await(() -> beacon("placement=top_banner", "event=request", "network=fan")
                && beacon("placement=top_banner", "event=impression", "network=fan")
                && beacon("placement=top_banner", "event=delivery", "network=fan"));

        // The stub never closes a banner by itself, so the test calls the listener as the SDK
        // would; the close also drops the view from the manager.
        fan.onAdClosed(top);
        assertTrue(app.heard.contains("onAdClosed top_banner"));
        assertNull(fan.getBannerView("top_banner"));
    }

    @Test
    public void fanInterstitialShowsOnLoadAndReportsDismiss() throws Exception {
        start(new FrameLayout(activity), initReply(placement("main_interstitial", "interstitial", "center", "fan-i"), "", "'fan'", ""));
        CoronaAds.showAd("main_interstitial");
        await(() -> app.heard.contains("onAdLoaded main_interstitial"));
        // The exact list fixes the order of events and shows that nothing, such as a close, comes
        // before the dismiss.
        assertEquals(Arrays.asList("onInit null", "onAdStart main_interstitial", "onAdFound main_interstitial",
                "onAdLoaded main_interstitial"), app.heard);

        fan.onInterstitialDismissed(fan.getInterView("main_interstitial"));
        assertTrue(app.heard.contains("onAdClosed main_interstitial"));
        assertNull(fan.getInterView("main_interstitial"));
    }

    @Test
    public void failedStepsGoBeforeThenCoronaAdThenAfterThenNotFound() throws Exception {
        start(new FrameLayout(activity), initReply(placement("top_banner", "banner", "top", "fan-top"), "", "'fan'", "'mobfox'"));
        CoronaAds.showAd("top_banner");
        // The stub AdView never fails a load, so the error is raised by calling the listener
        // directly; the failed view is then removed.
        fan.onError(fan.getBannerView("top_banner"), new AdError());
        assertNull(fan.getBannerView("top_banner"));
        // Four events means both not-found reports have arrived, one after the Corona ad and one
        // after the after list.
        await(() -> app.heard.size() == 4);

        // FAN fails, the Corona ad isn't there (404), MobFox has no publisher id.
        assertEquals(Arrays.asList("onInit null", "onAdStart top_banner", "onAdNotFound top_banner", "onAdNotFound top_banner"), app.heard);
        // This proves the Corona ad was requested after FAN failed, with the placement slug as the
        // query.
        assertTrue(server.requests.contains("/v2/ad.json?api_key=test+key&placement=top_banner"));
        await(() -> beacon("placement=top_banner", "event=not_found", "network=fan"));
        assertNull(mobfox.getBannerView("top_banner"));
    }

    @Test
    public void emptyFanPlacementIdGoesStraightToTheCoronaAd() throws Exception {
        // An empty fan_placement_id is passed here, so the FAN step must be skipped.
        start(new FrameLayout(activity), initReply(placement("top_banner", "banner", "top", ""), "", "'fan'", ""));
        coronaAd("top_banner");
        CoronaAds.showAd("top_banner");
        await(() -> app.heard.contains("onAdLoaded top_banner"));
        // The stub server sets X-Network-Ident to the placement name, so "top_banner" shows that
        // the Corona ad served it.
        assertEquals("top_banner", app.events.get("onAdFound top_banner").getNetworkIdent());
        assertNull(fan.getBannerView("top_banner"));
    }

    @Test
    public void mobfoxBannerLoadsAndLeavesTheLayoutOnCloseOrHide() throws Exception {
        LinearLayout root = new LinearLayout(activity);
        // The second argument gives MobFox a publisher hash and the FAN ids are blank, so MobFox
        // serves both banners.
        start(root, initReply(placement("top_banner", "banner", "top", "") + "," + placement("bottom_banner", "banner", "bottom", ""),
                "{'mobfox':'pub-hash'}", "'mobfox'", ""));
        CoronaAds.showAd("top_banner");
        CoronaAds.showAd("bottom_banner");
        // The banners are checked for a parent before the load callback is awaited, so showAd must
        // attach them to the root straight away.
        Banner banner = mobfox.getBannerView("top_banner");
        assertSame(root, banner.getParent());
        assertSame(root, mobfox.getBannerView("bottom_banner").getParent());
        await(() -> app.heard.contains("onAdLoaded top_banner") && app.heard.contains("onAdLoaded bottom_banner"));
        layOut();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) banner.getLayoutParams();
        // A LinearLayout child is positioned by the gravity in its params, and this banner is
        // centred at the top.
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, params.gravity);
        assertEquals(24, params.topMargin);
        assertEquals("the app's root keeps its params", 0, ((FrameLayout.LayoutParams) root.getLayoutParams()).topMargin);
        assertEquals("mf-top_banner", app.events.get("onAdFound top_banner").getNetworkIdent());
        assertEquals("mobfox", app.events.get("onAdFound top_banner").getProvider());
        await(() -> beacon("placement=top_banner", "event=impression", "network=mobfox")
                && beacon("placement=top_banner", "event=delivery", "network=mobfox"));

        // Closing the banner takes it out of the layout and reports onAdClosed.
        mobfox.onBannerClosed(banner);
        assertNull(banner.getParent());
        assertTrue(app.heard.contains("onAdClosed top_banner"));

        // Showing the ad again gives a new banner, and hideAd must both detach it and forget it.
        CoronaAds.showAd("top_banner");
        banner = mobfox.getBannerView("top_banner");
        CoronaAds.hideAd("top_banner");
        assertNull(banner.getParent());
        assertNull(mobfox.getBannerView("top_banner"));
    }

    @Test
    public void mobfoxInterstitialLoadsShowsClosesAndStepsOnError() throws Exception {
        start(new FrameLayout(activity), initReply(placement("main_interstitial", "interstitial", "center", ""),
                "{'mobfox':'pub-hash'}", "'mobfox'", ""));
        CoronaAds.showAd("main_interstitial");
        await(() -> app.heard.contains("onAdLoaded main_interstitial"));
        assertEquals("mf-main_interstitial", app.events.get("onAdLoaded main_interstitial").getNetworkIdent());
        // inters holds the MobFox interstitials keyed by placement slug.
        mobfox.onInterstitialClosed(mobfox.inters.get("main_interstitial"));
        assertTrue(app.heard.contains("onAdClosed main_interstitial"));

        // The Corona ad file gives the fallback something to load, and clearing heard keeps the
        // first round's events out of the later checks.
        coronaAd("main_interstitial");
        app.heard.clear();
        CoronaAds.showAd("main_interstitial");
        // The failure is raised as the SDK would raise it, so the waterfall moves on to the Corona
        // ad, whose network ident is the placement name.
        mobfox.onInterstitialFailed(mobfox.inters.get("main_interstitial"), new Exception("no fill"));
        await(() -> app.heard.contains("onAdLoaded main_interstitial"));
        assertEquals("main_interstitial", app.events.get("onAdLoaded main_interstitial").getNetworkIdent());
        assertTrue(beacon("placement=main_interstitial", "event=not_found", "network=mobfox"));
    }

    @Test
    public void waterfallConfigStepsThroughItsStages() throws Exception {
        WaterFallConfig config = WaterFallConfig.getInstance();
        config.loadConfig(new JSONObject(q("{'before':['fan','mobfox'],'after':['mobfox']}")));
        config.resetWaterfall();
        assertEquals("fan", config.getBeforeWaterFallSDKString());
        // Index 1 of the before list ["fan","mobfox"] is mobfox, and index 2 goes past its end, so
        // the before list counts as tried.
        config.setNetworkIndex(1);
        assertEquals("mobfox", config.getBeforeWaterFallSDKString());
        config.setNetworkIndex(2);
        assertTrue(config.getIsBeforeTried());
        // The after list is held back until the Corona ad is tried, so this setNetworkIndex(1)
        // leaves the index at 0.
        config.setNetworkIndex(1);
        assertEquals("the after list waits for the Corona ad", 0, config.getNetworkIndex());
        config.setCoronaAdTried(true);
        assertEquals("mobfox", config.getAfterWaterFallSDKString());
        config.setNetworkIndex(1);
        assertTrue("an index past the after list closes it", config.getIsAfterTried());

        // With an empty config both lists are empty, so nothing is left to try before the Corona
        // ad.
        config.loadConfig(new JSONObject());
        config.resetWaterfall();
        assertEquals(0, config.getBeforeWaterfallSize());
        assertTrue("an empty before list counts as tried", config.getIsBeforeTried());
        assertFalse(config.getCoronaAdTried());
    }
}
