// Stand-in for the ad SDK: it shows no ad content and reaches no server.
package com.anythink.banner.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import com.anythink.core.api.ATAdInfo;

/**
 * An empty view; loadAd answers onBannerLoaded, then onBannerShow, later on the main thread.
 */
public class ATBannerView extends FrameLayout {
    private ATBannerListener listener;

    public ATBannerView(Context context) {
        super(context);
    }

    public void setPlacementId(String placementId) {
    }

    public void setBannerAdListener(ATBannerListener listener) {
        this.listener = listener;
    }

    /**
     * Never fails or auto-refreshes, unlike the SDK, which reports these through onBannerFailed
     * and the refresh callbacks.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onBannerLoaded();
            listener.onBannerShow(new ATAdInfo());
        });
    }
}
