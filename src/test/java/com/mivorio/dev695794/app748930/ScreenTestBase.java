/*
 * Abstract Robolectric test base that runs the same user journeys against each audio screen. A
 * subclass supplies the screen class, the row to click on the home list, the titles and URLs of
 * its tracks, and read and write access to its playlist manager's state. Each test opens the
 * screen by clicking its row on the home list, checks the started intent, builds the activity from
 * that intent, then drains `Services` so that started services handle what they were sent. Every
 * helper that acts on the screen (`click`, `tapRow`, `menu`, `contextMenu`, `close`) ends with
 * `services.run()`, so an assertion that follows sees the result. The web server is static and
 * shared by all tests of a class, while `services`, `controller` and `screen` are new for each
 * test.
 */
package com.mivorio.dev695794.app748930;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import standin.LocalWebServer;

/**
 * The jobs every audio screen does, run through the screen as the app starts it: opened from the
 * home screen, with its services answering as the system would and the stand-in web server up.
 * Each screen's test gives its class, its place on the home screen and its track data.
 */
public abstract class ScreenTestBase<T extends Activity> {

    /** The screen's tracks as its arrays give them, and the two that its playlist entry expands to. */
    static final class Tracks {
        /**
         * Titles of list rows 0 and 1. Tests compare them with the player's current item and with
         * the track title view.
         */
        final String first;
        final String second;
        /**
         * Title and URL of row 2, a remote file. The share and track-info tests look for them.
         */
        final String remoteTitle;
        final String remoteUrl;
        /**
         * Title of row 4, the first of the two rows that the playlist entry expands to.
         */
        final String expandedTitle;

        Tracks(String first, String second, String remoteTitle, String remoteUrl, String expandedTitle) {
            this.first = first;
            this.second = second;
            this.remoteTitle = remoteTitle;
            this.remoteUrl = remoteUrl;
            this.expandedTitle = expandedTitle;
        }
    }

    /**
     * One server serves every test of the class. Tests that stop it start a new one in `finally`,
     * so later tests find the server up.
     */
    private static LocalWebServer server;
    private final Class<T> screenClass;
    private final int homePosition;
    private final Tracks tracks;
    /**
     * Made fresh in `setUp`. `controller` and `screen` stay null until `openFromHome` runs.
     */
    Services services;
    ActivityController<T> controller;
    T screen;

    /**
     * `homePosition` is the index of the row clicked on the home list to open this screen.
     */
    ScreenTestBase(Class<T> screenClass, int homePosition, Tracks tracks) {
        this.screenClass = screenClass;
        this.homePosition = homePosition;
        this.tracks = tracks;
    }

    /**
     * Read the screen's playlist manager state. `setManagerPlaylist(null)` clears it, which
     * `setUp` and the refresh test rely on.
     */
    abstract PlaylistStatus managerStatus();

    abstract Playlist managerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    @BeforeClass
    public static void startServer() throws Exception {
        // The folder path is relative to the working directory the tests run in.
        server = new LocalWebServer(LocalWebServer.DEFAULT_PORT, new File("stubs/www")).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Every media source reports a duration of 3000 ms, which is why the seek bar's maximum is
        // 3000 in the controls test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // AsyncTasks run at once on the calling thread, so a look-up finishes within the action
        // that started it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Asset descriptors are keyed only by their offset. A `DataSource` built from the same
        // asset in a test then matches the one the app opens, so metadata added for it is found.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        services = new Services();
        // Clears whatever playlist a previous test left with the manager.
        setManagerPlaylist(null);
    }

    /** Opens the screen from the home screen, as a user does, and lets its services answer. */
    void openFromHome() {
        // The home list is taken as the first child of the home screen's content view.
        ListView home = (ListView) ((ViewGroup) Robolectric.setupActivity(activity_000.class)
                .findViewById(android.R.id.content)).getChildAt(0);
        home.performItemClick(null, homePosition, 0);
        // The click only records the started activity. Its intent is read back, checked to name
        // this screen, and then used to build it.
        Intent open = shadowOf(services.app).getNextStartedActivity();
        assertEquals(screenClass.getName(), open.getComponent().getClassName());
        controller = Robolectric.buildActivity(screenClass, open).setup();
        screen = controller.get();
        // Services started by the screen during create, start and resume handle their intents
        // here.
        services.run();
    }

    void close() {
        // Runs the full lifecycle down to destroy, then delivers whatever the screen sent to
        // services while closing.
        controller.pause().stop().destroy();
        services.run();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        services.run();
    }

    void tapRow(int position) {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        services.run();
    }

    void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        services.run();
    }

    /**
     * Builds the menu the screen fills for the given track and selects the first item whose group
     * id equals `group`. It matches by group id, not item id, and throws `AssertionError` if no
     * item matches.
     */
    void contextMenu(int track, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((TrackListAdapter.OnContextMenuCreator) screen).onCreateTrackContextMenu(menu, track);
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
        // Four tracks of the arrays, and the two that the playlist entry lists in its place.
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals(tracks.expandedTitle, ((TrackListAdapter) list().getAdapter()).getItem(4).title);
    }

    @Test
    public void aTapOnARowPlaysIt() {
        openFromHome();
        tapRow(1);
        assertTrue(services.audio.isPlaying());
        assertEquals(tracks.second, services.audio.getCurrentItem().title);
        assertEquals(tracks.second, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsDriveThePlayerAndFollowIt() {
        openFromHome();
        tapRow(0);
        click(R.id.pause);
        assertTrue(services.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(services.audio.isPlaying());
        click(R.id.next);
        assertEquals(tracks.second, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(tracks.first, services.audio.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // 3000 is the duration set in `setUp`.
        assertEquals(3000, seekBar.getMax());
        // Calls the listener directly with `fromUser` true, as a drag would. 2000 ms shows as
        // "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        services.run();
        assertEquals(2000, services.audio.getPosition());
        assertEquals("0:02", text(R.id.time_current));
        menu(R.id.stop);
        assertTrue(services.audio.isStopped());
        // Stopping resets the shown time to "0:00".
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() {
        openFromHome();
        tapRow(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        // The repeat indicator sets `ONE_TRACK`, and the menu then sets `ALL_TRACKS`. After the
        // close and reopen below, the playlist still holds `ALL_TRACKS` and `SHUFFLE`.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, services.audio.getRepeatMode());
        menu(R.id.repeat_mode_all);
        close();
        openFromHome();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audio.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, services.audio.getPlaylist().shuffleMode);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, services.audio.getShuffleMode());
    }

    @Test
    public void shareSendsWhatIsPlayingAndTheChosenTrack() {
        openFromHome();
        tapRow(0);
        menu(R.id.share);
        Intent shared = shadowOf(services.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to " + tracks.first, shared.getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 on row 2, the remote file: the shared text adds the track's URL after its title.
        contextMenu(2, 4);
        assertEquals("Listening to " + tracks.remoteTitle + " " + tracks.remoteUrl,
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
        close();
        // With the server down, the expanded rows on the next open can only come from the saved
        // file.
        server.stop();
        try {
            openFromHome();
            // Fresh: loaded from the file, so the expanded tracks are there with the web server down.
            assertEquals(6, list().getAdapter().getItemCount());
            close();
            // The saved list is named after the screen's simple class name plus "_playlist.json",
            // in the app's files folder.
            File saved = new File(services.app.getFilesDir(), screenClass.getSimpleName() + "_playlist.json");
            JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
            // Moves the save time back 2 days, that is 2·24·60·60·1000 = 172,800,000 ms, so the
            // file counts as stale.
            json.put("timestamp", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
            Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
            openFromHome();
            // Stale: rebuilt from the arrays, and with the web server down the playlist entry gives nothing.
            assertEquals(4, list().getAdapter().getItemCount());
        } finally {
            // Replaces the static server with a new running one.
            startServer();
        }
    }

    @Test
    public void refreshExpandsTheListAgain() {
        openFromHome();
        // With the manager's playlist cleared, refresh must rebuild and save it: status `SAVED`
        // and 6 entries.
        setManagerPlaylist(null);
        menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, managerStatus());
        assertEquals(6, managerPlaylist().size());
        assertEquals(6, list().getAdapter().getItemCount());
    }

    /** Asks for a track's info from its context menu and gives the dialog's view, or null for none. */
    View trackInfo(int track) {
        // Group 6 asks for track info. The latest dialog may not show, so `isShowing` decides
        // between its view and null.
        contextMenu(track, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? dialog.findViewById(R.id.scrollview) : null;
    }

    /**
     * Returns null for a view that is not visible, so assertions treat hidden fields as absent.
     */
    static String text(View info, int id) {
        TextView view = (TextView) info.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        openFromHome();
        // Opens the asset as the screen's folder (its simple class name) plus row 0's url.
        AssetFileDescriptor file = services.app.getAssets().openFd(
                screenClass.getSimpleName() + "/" + ((TrackListAdapter) list().getAdapter()).getItem(0).url);
        DataSource asset = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged");
        View info = trackInfo(0);
        // Each screen shows the tags its own way: in the title, or as the artist.
        assertTrue((text(info, R.id.title_text) + "|" + text(info, R.id.artist_text)).contains("Tagged"));
        assertEquals(((TrackListAdapter) list().getAdapter()).getItem(0).description, text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        openFromHome();
        DataSource remote = DataSource.toDataSource(tracks.remoteUrl, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime in E");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Chime in E");
        View info = trackInfo(2);
        assertTrue((text(info, R.id.title_text) + "|" + text(info, R.id.artist_text)).contains("Chime in E"));
    }

    @Test
    public void trackInfoOfAStreamShowsItsServersStatus() {
        openFromHome();
        View info = trackInfo(3);
        // The title field holds the stream's name, a blank line, then the song title from the
        // status page.
        assertEquals("Local radio\n\nLocal radio tone", text(info, R.id.title_text));
        // The listener count varies with the connections open, so only the prefix is checked.
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: "));
    }

    @Test
    public void streamWhoseStatusCannotBeReadShowsWhatIsKnownAndIsNotFetchedAgain() throws Exception {
        openFromHome();
        server.stop();
        try {
            View info = trackInfo(3);
            assertEquals("Local radio", text(info, R.id.title_text));
            // With the server down there is no status, so the field is hidden.
            assertNull(text(info, R.id.shoutcast_text));
            ShadowDialog.getLatestDialog().dismiss();
        } finally {
            startServer();
        }
        // The server is back up, yet the field stays hidden, so the failed read was not retried.
        assertNull(text(trackInfo(3), R.id.shoutcast_text));
    }

    /** The toast that the screen shows when an asset's info cannot be read, null for none. */
    String assetErrorToast() {
        // Default: no toast. Screens that show one override this.
        return null;
    }

    /** Whether the screen then shows the track's own title and description. */
    boolean assetErrorShowsTrack() {
        return false;
    }

    @Test
    public void assetThatCannotBeOpenedEndsTheLookUp() {
        openFromHome();
        ((TrackListAdapter) list().getAdapter()).getItem(1).url = "missing.wav";
        View info = trackInfo(1);
        // `trackInfo` gives null when no dialog shows, so both sides are null for screens that
        // show no track.
        assertEquals(assetErrorShowsTrack() ? tracks.second : null, info == null ? null : text(info, R.id.title_text));
        assertEquals(assetErrorToast(), ShadowToast.getTextOfLatestToast());
    }

    /** The last broadcast of this screen's playlist manager with the given name. */
    Intent managerBroadcast(String name) {
        // Keeps the last matching broadcast. Null if none was sent.
        Intent last = null;
        for (Intent sent : shadowOf(services.app).getBroadcastIntents()) {
            if (sent.getAction().equals(managerPrefix() + "broadcast." + name))
                last = sent;
        }
        return last;
    }

    String managerPrefix() {
        return "com.mivorio.dev695794.app748930." + screenClass.getSimpleName() + ".PlaylistManager.";
    }

    @Test
    public void savedListThatCannotBeReadIsReportedAsALoadErrorAndRebuilt() throws Exception {
        // Writes unparseable data into the saved list before the screen opens, so loading it must
        // fail.
        Files.write(new File(services.app.getFilesDir(), screenClass.getSimpleName() + "_playlist.json").toPath(),
                "not a playlist".getBytes("UTF-8"));
        openFromHome();
        assertEquals("ERROR_LOADING", managerBroadcast("PLAYLIST_NOT_LOADED")
                .getStringExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.STATUS"));
        assertEquals(6, list().getAdapter().getItemCount());
    }

    @Test
    public void cancelledExpansionIsReportedOnce() throws Exception {
        // A playlist with only its key set, handed to the manager before the manager's service is
        // built.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(services.app);
        shell.key = screenClass.getSimpleName() + "/list";
        setManagerPlaylist(shell.build());
        // The manager's class is named after the screen class with "_PlaylistManager" added.
        Class<? extends Service> type = Class.forName(screenClass.getName() + "_PlaylistManager").asSubclass(Service.class);
        Service manager = Robolectric.buildService(type).create().get();
        // The cancel is delivered before the expand is handled, so the expansion starts already
        // cancelled.
        manager.onStartCommand(new Intent(managerPrefix() + "action.CANCEL"), 0, 1);
        Method handler = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handler.setAccessible(true);
        handler.invoke(manager, new Intent(managerPrefix() + "action.EXPAND"));
        int errors = 0;
        // Exactly one `ERROR` broadcast must have been sent.
        for (Intent sent : shadowOf(services.app).getBroadcastIntents())
            errors += sent.getAction().equals(managerPrefix() + "broadcast.ERROR") ? 1 : 0;
        assertEquals(1, errors);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, managerStatus());
    }

    @Test
    public void reopenedScreenFollowsTheTrackThatPlaysMeanwhile() {
        openFromHome();
        tapRow(1);
        close();
        // Sends the audio service its next action while the screen is closed. The reopened
        // screen's playlist must then follow the track the service moved to.
        services.app.startService(new Intent(services.audio.getNextAction(), null, services.app, AudioService.class));
        services.run();
        openFromHome();
        Playlist playing = services.audio.getPlaylist();
        assertEquals(services.audio.getCurrentItem().title, playing.getCurrentItem().title);
    }

    @Test
    public void turningWhileAnAssetsInfoIsFetchedEndsTheLookUpWithoutACrash() {
        openFromHome();
        // Queued tasks are dropped from here on, so the asset look-up never finishes.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(0, 6);
        controller.recreate();
        // As the system does on restore: the progress dialog is made and prepared again while the
        // playlist is still loading.
        controller.get().showDialog(3);
        services.run();
        // The look-up ends with the same toast, or no toast, as for an asset that cannot be
        // opened.
        assertEquals(assetErrorToast(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upReturnsHome() {
        openFromHome();
        // Up goes to the home screen, and the screen finishes.
        menu(android.R.id.home);
        assertEquals(activity_000.class.getName(),
                shadowOf(services.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
