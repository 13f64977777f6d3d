package com.mivorio.dev695794.app748930;

/** When an interstitial runs the callback that its caller gave to show(). */
public final class InterstitialState {
    /** Before the ad shows. */
    public static final int CALLBACK_BEFORE_SHOW = 0;
    /** As soon as the ad is up. */
    public static final int CALLBACK_AFTER_SHOW = 1;
    /** When the user closes the ad. */
    public static final int CALLBACK_ON_CLOSE = 2;
    /** When the user closes the ad, or when it fails. */
    public static final int CALLBACK_ON_CLOSE_OR_FAIL = 3;

    private InterstitialState() {
    }
}
