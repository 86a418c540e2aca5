package com.quatadex.coronaads.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.quatadex.coronaads.AdEventResponse;
import com.quatadex.coronaads.CoronaAdListenerInterface;
import com.quatadex.coronaads.CoronaAds;

/**
 * An app's part: its own layout as the content view, then the library is initialised and, once
 * init is reported, both placements of the sample init reply are shown.
 */
public class ExampleActivity extends Activity implements CoronaAdListenerInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        CoronaAds.init(this, "example-app-key", this);
    }

    private void print(String event, AdEventResponse response) {
        System.out.println(event + " " + response.getPlacement());
    }

    public void onInit(AdEventResponse event) {
        System.out.println("onInit");
        CoronaAds.showAd("top_banner");
        CoronaAds.showAd("main_interstitial");
    }

    public void onAdStart(AdEventResponse event) {
        print("onAdStart", event);
    }

    public void onAdFound(AdEventResponse event) {
        print("onAdFound", event);
    }

    public void onAdNotFound(AdEventResponse event) {
        print("onAdNotFound", event);
    }

    public void onAdLoaded(AdEventResponse event) {
        print("onAdLoaded", event);
    }

    public void onAdClosed(AdEventResponse event) {
        print("onAdClosed", event);
    }
}
