package com.mivorio.dev695794.app748930;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import standin.LocalWebServer;

@RunWith(RobolectricTestRunner.class)
public class Audio266401Test {

    private static LocalWebServer server;
    private Services services;
    private ActivityController<Audio266401> controller;
    private Audio266401 screen;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalWebServer(LocalWebServer.DEFAULT_PORT, new File("stubs/www")).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        services = new Services();
        Audio266401_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Opens the screen from the home screen, as a user does, and lets its services answer. */
    private void openFromHome() {
        ListView home = (ListView) ((android.view.ViewGroup) Robolectric.setupActivity(activity_000.class)
                .findViewById(android.R.id.content)).getChildAt(0);
        home.performItemClick(null, 0, 0);
        Intent open = shadowOf(services.app).getNextStartedActivity();
        assertEquals(Audio266401.class.getName(), open.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio266401.class, open).setup();
        screen = controller.get();
        services.run();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        services.run();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        services.run();
    }

    private void contextMenu(int track, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, track);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                services.run();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + group);
    }

    @Test
    public void opensFromHomeWithItsExpandedTrackList() {
        openFromHome();
        // Four tracks of the arrays, and the two that the stations playlist lists in place of its entry.
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Local radio (second link)", services.audio.getPlaylist().getItem(4).title);
        assertEquals("http://localhost:8765/files/chime.wav", services.audio.getPlaylist().getItem(5).url);
    }

    @Test
    public void aTapOnARowPlaysIt() {
        openFromHome();
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        services.run();
        assertTrue(services.audio.isPlaying());
        assertEquals("High tone", services.audio.getCurrentItem().title);
        assertEquals("High tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsDriveThePlayerAndFollowIt() {
        openFromHome();
        assertEquals("Low tone", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(services.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(services.audio.isPlaying());
        click(R.id.next);
        assertEquals("High tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low tone", services.audio.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        services.run();
        assertEquals(2000, services.audio.getPosition());
        assertEquals("0:02", text(R.id.time_current));
        menu(R.id.stop);
        assertTrue(services.audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() {
        openFromHome();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, services.audio.getRepeatMode());
        menu(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        services.run();
        openFromHome();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audio.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, services.audio.getPlaylist().shuffleMode);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, services.audio.getShuffleMode());
    }

    @Test
    public void shareSendsWhatIsPlayingAndTheChosenTrack() {
        openFromHome();
        menu(R.id.share);
        Intent shared = shadowOf(services.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Low tone", shared.getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(2, 4);
        assertEquals("Listening to Chime http://localhost:8765/files/chime.wav",
                shadowOf(services.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        openFromHome();
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedPlaylistIsLoadedWhileFreshAndRebuiltWhenStale() throws Exception {
        openFromHome();
        controller.pause().stop().destroy();
        services.run();
        server.stop();
        try {
            openFromHome();
            // Fresh: loaded from the file, so the stations' tracks are there with the web server down.
            assertEquals(6, list().getAdapter().getItemCount());
            controller.pause().stop().destroy();
            services.run();
            File saved = new File(services.app.getFilesDir(), "Audio266401_playlist.json");
            JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8"));
            json.put("timestamp", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
            java.nio.file.Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
            openFromHome();
            // Stale: rebuilt from the arrays, and with the web server down the stations entry gives nothing.
            assertEquals(4, list().getAdapter().getItemCount());
        } finally {
            startServer();
        }
    }

    @Test
    public void refreshExpandsTheListAgain() {
        openFromHome();
        Audio266401_PlaylistManager.setCurrentPlaylist(null);
        menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio266401_PlaylistManager.getStatus(screen));
        assertEquals(6, Audio266401_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(6, list().getAdapter().getItemCount());
    }

    @Test
    public void upReturnsHome() {
        openFromHome();
        menu(android.R.id.home);
        assertEquals(activity_000.class.getName(),
                shadowOf(services.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
