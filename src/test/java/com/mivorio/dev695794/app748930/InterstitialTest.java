/*
 * Shows a PlainInterstitial over the home activity for each InterstitialState. It records when the
 * caller's callback runs and whether the ad dialog was already showing at that moment. It also
 * checks that the static AdManager.interstitialsFinished counter moves once the interstitial is
 * done. The failure cases show that the callback still runs when show returns false.
 */
package com.mivorio.dev695794.app748930;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The interstitial runs its caller's callback when its InterstitialState says, and tells AdManager. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    private Activity activity;
    /**
     * The callbacks recorded in order, so a test can tell one call from two and see what state the
     * ad was in at each call.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Records whether the latest dialog was already showing when the callback ran.
     */
    private final Runnable callback = () -> events.add(adShowing() ? "callback with ad" : "callback");

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(activity_000.class);
        // The counter is static and would otherwise carry over from earlier tests, so the checks
        // for 0 and for greater than 0 depend on this reset.
        AdManager.interstitialsFinished = 0;
    }

    private static boolean adShowing() {
        // The ad counts as showing only if a dialog exists and is visible. With no dialog yet, the
        // result is false.
        Dialog ad = ShadowDialog.getLatestDialog();
        return ad != null && ad.isShowing();
    }

    @Test
    public void beforeShowRunsTheCallbackFirst() {
        assertTrue(new PlainInterstitial(InterstitialState.CALLBACK_BEFORE_SHOW).show(activity, callback));
        assertEquals("[callback]", events.toString());
        // The callback ran before the dialog appeared, as "[callback]" shows, and the dialog is
        // visible once show returns.
        assertTrue(adShowing());
        assertTrue(AdManager.interstitialsFinished > 0);
    }

    @Test
    public void afterShowRunsTheCallbackOnceTheAdIsUp() {
        new PlainInterstitial(InterstitialState.CALLBACK_AFTER_SHOW).show(activity, callback);
        assertEquals("[callback with ad]", events.toString());
    }

    @Test
    public void onCloseWaitsForTheUser() {
        new PlainInterstitial(InterstitialState.CALLBACK_ON_CLOSE).show(activity, callback);
        // Nothing has run and the counter is still 0 while the dialog is open.
        assertTrue(events.isEmpty());
        assertEquals(0, AdManager.interstitialsFinished);
        ShadowDialog.getLatestDialog().dismiss();
        // Dismissal delivers its close handling through the looper, so idling is needed before the
        // callback and counter update can be seen.
        Services.idle();
        assertEquals("[callback]", events.toString());
        assertTrue(AdManager.interstitialsFinished > 0);
    }

    @Test
    public void aFailedAdNeverLeavesTheCallerWaiting() {
        // A finished activity cannot host the dialog, so show fails and returns false.
        activity.finish();
        assertFalse(new PlainInterstitial(InterstitialState.CALLBACK_ON_CLOSE_OR_FAIL).show(activity, callback));
        // CALLBACK_ON_CLOSE_OR_FAIL calls the callback right away on failure.
        assertEquals("[callback]", events.toString());
        PlainInterstitial released = new PlainInterstitial(InterstitialState.CALLBACK_ON_CLOSE);
        // A released interstitial also fails to show, and even under CALLBACK_ON_CLOSE the
        // callback still runs, giving two entries in total.
        released.release();
        assertFalse(released.show(activity, callback));
        assertEquals("[callback, callback]", events.toString());
        assertTrue(AdManager.interstitialsFinished > 0);
    }
}
