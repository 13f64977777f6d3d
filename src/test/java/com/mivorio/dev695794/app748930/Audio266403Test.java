/*
 * Runs the checks inherited from ScreenTestBase against the Audio266403 screen. The overrides give
 * the base class access to Audio266403_PlaylistManager's static current playlist and its status,
 * which is read through readStatus.
 */
package com.mivorio.dev695794.app748930;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio266403Test extends ScreenTestBase<Audio266403> {

    public Audio266403Test() {
        super(Audio266403.class, 2, new Tracks("Whistle", "Hum", "Chime",
                "http://localhost:8765/files/chime.wav", "Local radio (second link)"));
    }

    @Override
    PlaylistStatus managerStatus() {
        // This manager exposes its status through readStatus instead of the getStatus used for
        // Audio266402.
        return Audio266403_PlaylistManager.readStatus(services.app);
    }

    @Override
    Playlist managerPlaylist() {
        return Audio266403_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio266403_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
