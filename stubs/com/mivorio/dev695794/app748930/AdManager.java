package com.mivorio.dev695794.app748930;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no network and no ads. Banners leave their container empty and
 * hidden; the counters let the app's own code be followed.
 */
public class AdManager {

    static int bannerRequests;
    static int refreshes;
    static int interstitialsFinished;

    /** Puts the banner into the screen's ad container: the stand-in has none to show. */
    public static void showAd(Activity activity, LinearLayout container) {
        bannerRequests++;
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(LinearLayout.GONE);
        }
    }

    /** Asks for fresh ads when a screen comes back. */
    public static void refresh() {
        refreshes++;
    }

    /** Told by an interstitial when it is done, shown or not. */
    public static void onInterstitialFinished() {
        interstitialsFinished++;
    }
}
