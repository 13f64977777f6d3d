package com.mivorio.dev695794.app748930;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.HashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import standin.LocalWebServer;

/** The context menu's track info on Audio266401, for each kind of track, and the status page rules. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final int TRACK_INFO = 6;
    private LocalWebServer server;
    private Services services;
    private Audio266401 screen;

    @Before
    public void setUp() throws Exception {
        server = new LocalWebServer(LocalWebServer.DEFAULT_PORT, new File("stubs/www")).start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Audio266401_PlaylistManager.setCurrentPlaylist(null);
        services = new Services();
        screen = Robolectric.buildActivity(Audio266401.class).setup().get();
        services.run();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Asks for the track's info from its context menu and gives the dialog that shows it. */
    private View trackInfo(int track) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, track);
        assertEquals(TRACK_INFO, menu.getItem(0).getGroupId());
        screen.onContextItemSelected(menu.getItem(0));
        services.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? dialog.findViewById(R.id.scrollview) : null;
    }

    private static String text(View info, int id) {
        TextView view = (TextView) info.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        AssetFileDescriptor file = services.app.getAssets().openFd("Audio266401/tone_low.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(),
                file.getStartOffset(), file.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Low A");
        View info = trackInfo(0);
        assertEquals("Low tone\n\nLow A", text(info, R.id.title_text));
        assertEquals("A low tone from the app", text(info, R.id.description_text));
    }

    @Test
    public void remoteFileShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8765/files/chime.wav",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime in E");
        assertEquals("Chime\n\nChime in E", text(trackInfo(2), R.id.title_text));
    }

    @Test
    public void liveStreamShowsItsServersStatus() {
        View info = trackInfo(3);
        assertEquals("Local radio\n\nLocal radio tone", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
                + "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void streamWhoseStatusCannotBeReadShowsWhatIsKnownAndIsNotFetchedAgain() throws Exception {
        server.stop();
        View info = trackInfo(3);
        assertEquals("Local radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        server = new LocalWebServer(LocalWebServer.DEFAULT_PORT, new File("stubs/www")).start();
        assertNull(text(trackInfo(3), R.id.shoutcast_text));
    }

    @Test
    public void assetThatCannotBeOpenedGivesTheErrorToast() {
        services.audio.getPlaylist().getItem(1).url = "missing.wav";
        assertNull(trackInfo(1));
        assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusPageRules() {
        PlaylistResult online = PlaylistResult.parse("<html><body>3,1,7,32,5,128,Song, with comma</body></html>");
        assertEquals(3, online.currentListeners);
        assertEquals(1, online.online);
        assertEquals(7, online.peakListeners);
        assertEquals(32, online.maxListeners);
        assertEquals(5, online.uniqueListeners);
        assertEquals(128, online.bitrate);
        assertEquals("Song, with comma", online.getSongTitle());

        PlaylistResult offline = PlaylistResult.parse("<html><body>0,0,2,32,0,0,</body></html>");
        assertEquals(0, offline.online);
        assertEquals("", offline.getSongTitle());

        PlaylistResult shortPage = PlaylistResult.parse("1,1");
        assertEquals(1, shortPage.currentListeners);
        assertEquals(0, shortPage.bitrate);
        assertEquals("", shortPage.getSongTitle());

        assertNull(PlaylistResult.parse("<html><body>Not found</body></html>"));
        assertNull(PlaylistResult.parse("4,x,1"));
    }
}
