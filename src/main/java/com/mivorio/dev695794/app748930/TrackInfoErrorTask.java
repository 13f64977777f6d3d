package com.mivorio.dev695794.app748930;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{

    final Audio266406 this$0;

    TrackInfoErrorTask(Audio266406 audio266406)
    {
        this$0 = audio266406;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
