/*
 * Runs the checks inherited from ScreenTestBase against the Audio266410 screen. It marks asset
 * errors as showing the track and routes the playlist and status queries to
 * Audio266410_PlaylistManager through its readStatus method.
 */
package com.mivorio.dev695794.app748930;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio266410Test extends ScreenTestBase<Audio266410> {

    public Audio266410Test() {
        super(Audio266410.class, 5, new Tracks("Wind", "Tick", "Chime",
                "http://localhost:8765/files/chime.wav", "Local radio (PLS)"));
    }

    @Override
    boolean assetErrorShowsTrack() {
        return true;
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio266410_PlaylistManager.readStatus(services.app);
    }

    @Override
    Playlist managerPlaylist() {
        return Audio266410_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio266410_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
