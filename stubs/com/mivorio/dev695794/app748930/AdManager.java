package com.mivorio.dev695794.app748930;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no network and no ads. Banners leave their container empty and
 * hidden; it counts the interstitials that told it they are done.
 */
public class AdManager {

    static int interstitialsFinished;

    /** Puts the banner into the screen's ad container: the stand-in has none to show. */
    public static void showAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(LinearLayout.GONE);
        }
    }

    /** Asks for fresh ads when a screen comes back: the stand-in has none to fetch. */
    public static void refresh() {
    }

    /** Told by an interstitial when it is done, shown or not. */
    public static void onInterstitialFinished() {
        interstitialsFinished++;
    }
}
