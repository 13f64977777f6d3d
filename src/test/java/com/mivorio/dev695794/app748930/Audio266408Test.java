/*
 * Runs the checks inherited from ScreenTestBase against the Audio266408 screen. It reports that an
 * asset error shows the track, and it bridges to Audio266408_PlaylistManager, whose status is read
 * through readStatus.
 */
package com.mivorio.dev695794.app748930;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio266408Test extends ScreenTestBase<Audio266408> {

    public Audio266408Test() {
        super(Audio266408.class, 4, new Tracks("Rain", "Beep", "Chime",
                "http://localhost:8765/files/chime.wav", "Local radio (second link)"));
    }

    @Override
    boolean assetErrorShowsTrack() {
        return true;
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio266408_PlaylistManager.readStatus(services.app);
    }

    @Override
    Playlist managerPlaylist() {
        return Audio266408_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio266408_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
