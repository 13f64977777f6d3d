/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev695794.app748930;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{

    final Audio266406 owner;

    TrackInfoErrorTask(Audio266406 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
