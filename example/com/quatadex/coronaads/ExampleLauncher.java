package com.quatadex.coronaads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quatadex.coronaads.example.ExampleActivity;
import com.quatadex.coronaads.stubs.AdsApiServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example: the ads API stand-in on stubs/sample, the example activity under Robolectric,
 * the main looper until both ads are delivered (30 s at most), then the beacons the stand-in got.
 * Run it with: mvn -B test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        AdsApiServer server = new AdsApiServer(new File("stubs/sample"));
        Constants.URLs.BASE = server.getBase();
        Robolectric.buildActivity(ExampleActivity.class).setup();
        long end = System.currentTimeMillis() + 30000;
        while (delivered(server) < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("Beacons the ads API stand-in received:");
        for (String beacon : server.beacons) {
            System.out.println("  " + beacon);
        }
        server.stop();
    }

    private static int delivered(AdsApiServer server) {
        int count = 0;
        for (String beacon : server.beacons) {
            if (beacon.contains("event=delivery")) count++;
        }
        return count;
    }
}
