/*
 * Runnable for a failed track-info lookup; it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev695794.app748930;

import android.widget.Toast;

final class Audio266402_TrackInfoErrorRunnable implements Runnable {
    final Audio266402 owner;


    Audio266402_TrackInfoErrorRunnable(final Audio266402 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
