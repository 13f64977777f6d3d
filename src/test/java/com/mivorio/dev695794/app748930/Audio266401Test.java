/*
 * Runs the screen tests of ScreenTestBase for Audio266401, supplying the expected track list and
 * hooks that read and replace the playlist state of Audio266401_PlaylistManager.
 */
package com.mivorio.dev695794.app748930;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio266401Test extends ScreenTestBase<Audio266401> {

    public Audio266401Test() {
        super(Audio266401.class, 0, new Tracks("Low tone", "High tone", "Chime",
                "http://localhost:8765/files/chime.wav", "Local radio (second link)"));
    }

    @Override
    String assetErrorToast() {
        return "Could not get the selected track.";
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio266401_PlaylistManager.getStatus(services.app);
    }

    @Override
    Playlist managerPlaylist() {
        return Audio266401_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * The manager's playlist is reached through static methods, so a playlist set here is seen by
     * any instance of the screen.
     */
    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio266401_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
