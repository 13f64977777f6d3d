package com.mivorio.dev695794.app748930;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand, save and cancel requests on one worker thread, one at a time. Each outcome
 * goes out as a broadcast with category DEFAULT. The last status is also stored in shared
 * preferences so other components can poll it without binding.
 */
public class Audio266402_PlaylistManager extends IntentService {

	private static final String ACTION_EXPAND = "com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.action.CANCEL";

    // Action broadcasts sent by IntentService when it has completed loading or expanding asynchronous task.
    public static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR               = "com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.broadcast.ERROR";

    // Extras for action broadcasts.
    public static final String EXTRA_STATUS      = "com.mivorio.dev695794.app748930.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME    = "com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev695794.app748930.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev695794.app748930.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev695794.app748930.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev695794.app748930.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.mivorio.dev695794.app748930.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev695794.app748930.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev695794.app748930.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String STATUS = "STATUS";

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty.
     * The load and expand paths replace it only on success.
     */
    private static Playlist currentPlaylist; // current playlist that has been loaded or expanded

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * It is never reset, so one cancel covers the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value in preferences; broadcastError and onDestroy read this copy rather than
     * the stored one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio266402_PlaylistManager() {
        super("Audio266402_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or stale; the status
     * set here tells which. A cancelled open sets no status, so the caller's LOADING stays.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;

        // Create new loader object
        loader = new Playlist.PlaylistFile();

        // Assuming we have a loader object...
        if (loader != null) {
            // Open the file and read it
            try {
                // Age is measured from before the open, so a slow open does not make the file look
                // older.
                long starttime = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check if saved file is too old to use
                    long age = starttime - loader.timestamp;
                    // A maxAgeMs of 0 or less turns the age check off. With the one-day default of
                    // 86,400,000 ms, a file last modified 90,000,000 ms before the start is STALE.
                    // A negative age, meaning a modified time ahead of the clock, is also STALE.
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                // A file that is not a playlist fails without an exception.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // NOT_FOUND lets receivers tell a missing file from a read error. This catch must
                // stay ahead of the IOException one, since FileNotFoundException extends it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get playlist status from shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Must be the same preferences name that setStatus writes to.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev695794.app748930.Audio266402.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                // A missing key gives UNKNOWN.
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Use a new file object for saving
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Do a broadcast to notify that playlist has just been saved
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // Returning here keeps the success path from reaching the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Save playlist status in shared preferences, where callers can read it later.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so a broadcastError on this thread reports the new status.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev695794.app748930.Audio266402.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status at the time of the call as the reason for the error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    // Convenience methods

    /**
     * Are we currently expanding a playlist (synchronous check)?
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Are we currently loading or expanding?
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Are we currently saving or expanding?
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Also cancel loading or expanding operation.
     */
    @Override
    public void onDestroy() {
        // If we're not saving (as opposed to loading or expanding) then cancel file operation
        if (status != PlaylistStatus.SAVING) {
            // If still loading or saving, set cancelled flag
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // A save is left to finish. Only a file operation still in progress during a load
                // or expand is marked cancelled.
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        // Cancel an expansion that is still in progress
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Save status as LOADING.
                setStatus(PlaylistStatus.LOADING);

                // Get playlist filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day are treated as stale. Pass 0 or less
                // to accept any age.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // default to 24 hour max age

                Playlist playlist = null;

                // Load playlist
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMs);

                    // If cancelled, stop here
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Save status as CANCELLED_LOADING and send error broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Cancellation is checked before the result, so a playlist read before the
                        // cancel arrived is dropped and not made current.
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Let receivers know that new playlist has been successfully loaded
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before sending, so receivers
                            // calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        // Let receivers know we couldn't load playlist
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name()); // status describes why load failed
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                } else {
                    // Reached when the filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Save status as EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the current playlist, so a load must have succeeded first.
                // Otherwise the result is ERROR_EXPANDING with no ids.
                Playlist playlist = getCurrentPlaylist();
                Playlist newPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id; // id of the playlist being expanded

                    // Get playlist arrays resource ids
                    int filesResId       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId      = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Filename to save expanded playlist to
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveAfterExpanding = false;
                    // An empty filename turns saving off. A null filename still reads the flag and
                    // later ends in ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // If cancelled, stop here
                    if (cancelled) {
                        // Save status as CANCELLED_EXPANDING and send error broadcast
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Checked before the resource arrays are read, so no expansion starts
                        // after a cancel request.
                        broadcastError(null, playlist.id);
                        return;
                    }

                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Create expander object
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null) {
                                // The four arrays are passed to expand in this order: files,
                                // titles, descriptions, types.
                                String[] files      = resources.getStringArray(filesResId);
                                String[] titles      = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types         = resources.getStringArray(trackTypesResId);

                                // Copied so the expanded playlist keeps the source playlist's
                                // title, icon, description and sort order.
                                expander.name = playlist.name;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                newPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // If cancelled, stop here, also when the cancel came before the new expander
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        // Save status as CANCELLED_EXPANDING and send error broadcast.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (newPlaylist != null) {
                        // Save status as EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null) {
                            // Let receivers know that expansion was successful
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast, as in the load path.
                            setCurrentPlaylist(newPlaylist);
                            i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(i);
                        }

                        // Save newly expanded playlist to file
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so receivers may see
                            // EXPANDED before the file is written. Status then moves on to SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Save status as ERROR_EXPANDING and send error broadcast.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // The id was taken before expansion began, so this reports the playlist
                        // that failed.
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Save status as ERROR_EXPANDING and send error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save status as SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever is current; with no current playlist the result is ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled above in onStartCommand(), but adding it here just in case.
            }
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent runs intents in
            // order. A cancel queued behind a long load would otherwise arrive too late.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf ends the service, and onDestroy then cancels any running expander as
                // well.
                stopSelf();
            }
        }

        // super still queues this intent, so the CANCEL branch in onHandleIntent receives it and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
