/*
 * Tests Playlist on its own: how advance and previous behave at the ends of the list under each
 * repeat mode, shuffling, and the round trip through PlaylistFile. It also checks how
 * PlaylistExpander expands M3U and PLS entries fetched from a local web server. The last test
 * calls Audio266401_PlaylistManager.onHandleIntent directly, so each step finishes at once. After
 * each step it reads the last broadcast and the manager's status, going from an empty state
 * through expand and save to load.
 */
package com.mivorio.dev695794.app748930;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.LocalWebServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds size asset tracks named t0.wav, t1.wav and so on, using the same array for files,
     * titles and descriptions, under the key "Folder/list".
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeat) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Folder/list", "List");
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "asset";
        }
        expander.repeatMode = repeat;
        return expander.expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With OFF, an automatic advance from the last index fails and the index stays at 2.
        // Likewise, previous from index 0 fails and the index stays at 0.
        assertFalse(off.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // With ALL_TRACKS, advancing from index 2 wraps to 0, and previous from 0 wraps back to 2.
        assertTrue(all.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // With ONE_TRACK, an AUTOMATIC advance stays on index 1, while a MANUAL one still moves on
        // to 2.
        assertTrue(one.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shuffleStartsWithTheCurrentTrackAndPlaysEachOnce() {
        // Twenty tracks make it very unlikely that a shuffle leaves the list in order, so the
        // hasSameOrder check below is reliable.
        Playlist list = playlist(20, Playlist.RepeatMode.OFF);
        Playlist sequential = playlist(20, Playlist.RepeatMode.OFF);
        list.setCurrentIndex(7);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        assertFalse(list.hasSameOrder(sequential));
        List<Integer> played = new ArrayList<>();
        played.add(list.getCurrentIndex());
        // Under OFF, advance returns false after the last shuffled track, so this loop visits the
        // whole shuffled order once.
        while (list.advance(Playlist.AdvanceType.MANUAL))
            played.add(list.getCurrentIndex());
        // Twenty distinct indexes among 20 plays means each track played exactly once, and the
        // first one played was the current track, 7.
        assertEquals(20, new HashSet<>(played).size());
        assertEquals(20, played.size());
        assertEquals(Integer.valueOf(7), played.get(0));
    }

    @Test
    public void fileKeepsThePlaylistAndItsAge() throws Exception {
        Playlist list = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        list.setCurrentIndex(1);
        list.getItem(2).artist = "Band";
        // Taken before the save, so the saved timestamp can be bounded between this value and the
        // time just after loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(list).save(app, "list.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "list.json");
        assertFalse(file.hasFailed());
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        Playlist loaded = file.toPlaylist(app);
        // The loaded list must match in its items, its shuffled order, its current index and its
        // repeat mode. The folder must be "Folder", taken from the "Folder/list" key, and the
        // artist set after building must be kept.
        assertTrue(loaded.contentEquals(list));
        assertTrue(loaded.hasSameOrder(list));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Folder", loaded.folder);
        assertEquals("Band", loaded.getItem(2).artist);
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingFileSaysSo() throws Exception {
        // A missing file raises an exception instead of being reported through hasFailed.
        new Playlist.PlaylistFile().load(app, "none.json");
    }

    @Test
    public void aFileThatIsNotAPlaylistFails() throws Exception {
        // A file that exists but is not JSON is reported through hasFailed, not by an exception.
        java.nio.file.Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "not json".getBytes());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "bad.json");
        assertTrue(file.hasFailed());
    }

    @Test
    public void expandingReplacesM3uAndPlsEntriesWithTheirTracks() throws Exception {
        LocalWebServer server = new LocalWebServer(0, new File("stubs/www")).start();
        try {
            String base = "http://localhost:" + server.port() + "/playlists/";
            // Four entries expand to five items. The asset stays at 0, stations.m3u gives items 1
            // and 2, stations.pls gives items 3 and 4, and missing.pls adds none.
            Playlist list = new Playlist.PlaylistExpander("A/b", "B").expand(
                    new String[]{"one.wav", base + "stations.m3u", base + "stations.pls", base + "missing.pls"},
                    new String[]{"One", "M3U", "PLS", "Missing"},
                    new String[]{"", "from m3u", "from pls", ""},
                    new String[]{"asset", "m3u", "pls", "pls"}).build();
            assertEquals(5, list.size());
            assertEquals("Local radio (second link)", list.getItem(1).title);
            assertTrue(list.getItem(1).source.isLive());
            assertEquals("http://localhost:" + server.port() + "/files/chime.wav", list.getItem(2).url);
            assertEquals(AudioItem.TrackType.FILE, list.getItem(2).source);
            // An expanded track takes the description of the entry it came from.
            assertEquals("from m3u", list.getItem(2).description);
            assertEquals("Local radio (PLS)", list.getItem(3).title);
            assertEquals("Chime (PLS)", list.getItem(4).title);
        } finally {
            server.stop();
        }
    }

    private Intent managerIntent(String action) {
        // Builds an explicit intent for the manager whose action is its prefix plus action, with
        // every step reading and writing the file m.json.
        return new Intent("com.mivorio.dev695794.app748930.Audio266401.PlaylistManager.action." + action,
                null, app, Audio266401_PlaylistManager.class)
                .putExtra(Audio266401_PlaylistManager.EXTRA_FILENAME, "m.json");
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void managerReportsLoadExpandSaveAndErrors() {
        // Clears the static current playlist left over from earlier tests, so the first steps run
        // with no playlist.
        Audio266401_PlaylistManager.setCurrentPlaylist(null);
        Audio266401_PlaylistManager manager = org.robolectric.Robolectric.buildService(Audio266401_PlaylistManager.class).create().get();
        manager.onHandleIntent(managerIntent("LOAD"));
        // Loading before any save finds no m.json and reports status "NOT_FOUND".
        assertEquals(Audio266401_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(Audio266401_PlaylistManager.EXTRA_STATUS));

        // With no current playlist, both SAVE and the plain EXPAND fail, each leaving its own
        // error status.
        manager.onHandleIntent(managerIntent("SAVE"));
        assertEquals(Audio266401_PlaylistManager.BROADCAST_ERROR, lastBroadcast().getAction());
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio266401_PlaylistManager.getStatus(app));

        manager.onHandleIntent(managerIntent("EXPAND"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio266401_PlaylistManager.getStatus(app));

        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.key = "Audio266401/list";
        // A playlist with only a key becomes current, so the next EXPAND has a playlist to fill
        // from the Audio266401 resource arrays.
        Audio266401_PlaylistManager.setCurrentPlaylist(shell.build());
        manager.onHandleIntent(managerIntent("EXPAND")
                .putExtra(Audio266401_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio266401_track_files)
                .putExtra(Audio266401_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio266401_track_titles)
                .putExtra(Audio266401_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio266401_track_descriptions)
                .putExtra(Audio266401_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio266401_track_types)
                .putExtra(Audio266401_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // With EXTRA_SAVE_AFTER_EXPANDING, one request sends two broadcasts: EXPANDED, which
        // carries the playlist key, and then SAVED as the last broadcast.
        assertEquals(Audio266401_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, sent.get(sent.size() - 2).getAction());
        assertEquals("Audio266401/list", sent.get(sent.size() - 2).getStringExtra(Audio266401_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(Audio266401_PlaylistManager.BROADCAST_PLAYLIST_SAVED, lastBroadcast().getAction());
        assertEquals(PlaylistStatus.SAVED, Audio266401_PlaylistManager.getStatus(app));

        // Loading the file just saved reports FRESH and brings back the four tracks that the
        // resource arrays expanded to.
        manager.onHandleIntent(managerIntent("LOAD"));
        assertEquals(Audio266401_PlaylistManager.BROADCAST_PLAYLIST_LOADED, lastBroadcast().getAction());
        assertEquals(PlaylistStatus.FRESH, Audio266401_PlaylistManager.getStatus(app));
        assertEquals(4, Audio266401_PlaylistManager.getCurrentPlaylist().size());

    }
}
