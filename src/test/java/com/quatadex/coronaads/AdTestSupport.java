package com.quatadex.coronaads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.quatadex.coronaads.stubs.AdsApiServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the ads API stand-in on an empty folder and points Constants.URLs.BASE at it, gives each
 * test a fresh activity, and records what the app's listener hears. The library's singletons live
 * on between tests, so their maps are emptied first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestSupport {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    AdsApiServer server;
    Activity activity;
    Recorder app = new Recorder();

    /** Hears the events as "event placement", in order, with the last event object for each. */
    static class Recorder implements CoronaAdListenerInterface {
        final List<String> heard = new ArrayList<String>();
        final Map<String, AdEventResponse> events = new HashMap<String, AdEventResponse>();

        private void hear(String name, AdEventResponse event) {
            heard.add(name + " " + event.getPlacement());
            events.put(name + " " + event.getPlacement(), event);
        }

        public void onInit(AdEventResponse event) { hear("onInit", event); }
        public void onAdStart(AdEventResponse event) { hear("onAdStart", event); }
        public void onAdFound(AdEventResponse event) { hear("onAdFound", event); }
        public void onAdNotFound(AdEventResponse event) { hear("onAdNotFound", event); }
        public void onAdLoaded(AdEventResponse event) { hear("onAdLoaded", event); }
        public void onAdClosed(AdEventResponse event) { hear("onAdClosed", event); }
    }

    @Before
    public void startServer() throws IOException {
        server = new AdsApiServer(folder.getRoot());
        Constants.URLs.BASE = server.getBase();
        CoronaAds.adslist.clear();
        Placements.getInstance().container.clear();
        FanManager.getInstance().banners.clear();
        FanManager.getInstance().inters.clear();
        MobFoxManager.getInstance().banners.clear();
        MobFoxManager.getInstance().inters.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** JSON written with ' for ". */
    static String q(String json) {
        return json.replace('\'', '"');
    }

    static String initReply(String placements, String networks, String before, String after) {
        return q("{'data':{'placements':[" + placements + "],'networks':[" + networks + "],'waterfall':{'before':["
                + before + "],'after':[" + after + "]}}}");
    }

    void write(String name, String json) throws IOException {
        Files.write(new File(folder.getRoot(), name).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Lays out root as the activity's content, initialises the library and waits for onInit. */
    void start(ViewGroup root, String initReply) throws Exception {
        write("init.json", initReply);
        activity.setContentView(root);
        CoronaAds.init(activity, "test key", app);
        await(() -> app.heard.contains("onInit null"));
    }

    /** Measures and lays out the activity's window, as a frame would. */
    void layOut() {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Whether the stand-in got a beacon whose query holds all these key=value pairs. */
    boolean beacon(String... params) {
        for (String query : server.beacons) {
            if (Arrays.asList(query.split("&")).containsAll(Arrays.asList(params))) return true;
        }
        return false;
    }
}
