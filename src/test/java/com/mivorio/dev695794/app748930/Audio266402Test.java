/*
 * Runs the checks inherited from ScreenTestBase against the Audio266402 screen. The three
 * overrides connect the base class to the static current playlist and the getStatus result of
 * Audio266402_PlaylistManager.
 */
package com.mivorio.dev695794.app748930;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio266402Test extends ScreenTestBase<Audio266402> {

    public Audio266402Test() {
        // Hands the base class the screen class, an integer, and a Tracks value made of three
        // names, the chime URL on port 8765 and a stream title.
        super(Audio266402.class, 1, new Tracks("Bell", "Drum", "Chime",
                "http://localhost:8765/files/chime.wav", "Local radio (PLS)"));
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio266402_PlaylistManager.getStatus(services.app);
    }

    @Override
    Playlist managerPlaylist() {
        return Audio266402_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio266402_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
