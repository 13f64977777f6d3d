/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev695794.app748930;

import android.widget.Toast;

final class Audio266403_TrackInfoErrorRunnable implements Runnable {
    final Audio266403 owner;
    Audio266403_TrackInfoErrorRunnable(Audio266403 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
