/*
 * Runs the checks inherited from ScreenTestBase against the Audio266412 screen. It flags asset
 * errors as showing the track and passes the playlist and status queries to
 * Audio266412_PlaylistManager, using its readStatus method.
 */
package com.mivorio.dev695794.app748930;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio266412Test extends ScreenTestBase<Audio266412> {

    public Audio266412Test() {
        super(Audio266412.class, 6, new Tracks("Chirp", "Buzz", "Chime",
                "http://localhost:8765/files/chime.wav", "Local radio (second link)"));
    }

    @Override
    boolean assetErrorShowsTrack() {
        return true;
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio266412_PlaylistManager.readStatus(services.app);
    }

    @Override
    Playlist managerPlaylist() {
        return Audio266412_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio266412_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
