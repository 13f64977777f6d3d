package com.mivorio.dev695794.app748930;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

/**
 * Stand-in for the ad network's interstitial: a plain full-screen dialog that says "Ad", with
 * nothing fetched from a network. Closing it reports the close; showing it on a finishing screen,
 * or after release, reports a failure.
 */
public class PlainInterstitial extends InterstitialHelperBase {

    private final int state;
    private boolean released;
    private Dialog dialog;

    /** state: one of InterstitialState's constants. */
    public PlainInterstitial(int state) {
        this.state = state;
    }

    @Override
    protected boolean isLoaded(Activity activity) {
        return !released;
    }

    @Override
    protected boolean showAd(Activity activity) {
        if (released || activity.isFinishing()) {
            onAdFailed();
            return false;
        }
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        ad.setTextSize(48);
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(ad);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialog = null;
                onAdDismissed();
            }
        });
        dialog.show();
        return true;
    }

    @Override
    protected boolean isReady() {
        return !released;
    }

    @Override
    protected int getState() {
        return state;
    }

    @Override
    protected void release() {
        released = true;
        if (dialog != null)
            dialog.dismiss();
    }
}
