// Stand-in for the MobFox SDK (com.mobfox.sdk), an ad service that no registry here serves: only
// the members the library calls.
package com.mobfox.sdk.bannerads;

import android.view.View;

public interface BannerListener {
    void onBannerError(View banner, Exception e);

    void onBannerFinished();

    void onBannerLoaded(View banner);

    void onBannerClicked(View banner);

    void onBannerClosed(View banner);

    void onNoFill(View banner);
}
