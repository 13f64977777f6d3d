package com.mivorio.dev695794.app748930;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio266401Test {

    @Test
    public void opensWithItsTrackList() {
        Services services = new Services();
        ActivityController<Audio266401> controller = Robolectric.buildActivity(Audio266401.class).setup();
        services.run();
        Audio266401 screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
    }
}
