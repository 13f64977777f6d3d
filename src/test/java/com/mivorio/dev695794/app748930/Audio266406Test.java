/*
 * Runs the checks inherited from ScreenTestBase against the Audio266406 screen. It also tells the
 * base class that an asset error shows the track, and it routes the playlist and status queries to
 * Audio266406_PlaylistManager.
 */
package com.mivorio.dev695794.app748930;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio266406Test extends ScreenTestBase<Audio266406> {

    public Audio266406Test() {
        super(Audio266406.class, 3, new Tracks("Gong", "Click", "Chime",
                "http://localhost:8765/files/chime.wav", "Local radio (PLS)"));
    }

    @Override
    boolean assetErrorShowsTrack() {
        return true;
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio266406_PlaylistManager.getStatus(services.app);
    }

    @Override
    Playlist managerPlaylist() {
        return Audio266406_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio266406_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
