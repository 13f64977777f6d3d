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
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
