package com.mivorio.dev695794.app748930;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread and reports
 * results only through broadcasts. The current status is also written to SharedPreferences so
 * other components can query it through the static getters.
 */
public class Audio266401_PlaylistManager extends IntentService {
    private final static String PREFS_NAME = "com.mivorio.dev695794.app748930.Audio266401.PlaylistManager";
    private final static String BROADCAST_PREFIX = "com.mivorio.dev695794.app748930.Audio266401.PlaylistManager";
    /**
     * Extra keys use a different prefix from actions and broadcasts, so senders must use these
     * constants, not rebuild the strings.
     */
    private final static String EXTRA_PREFIX = "com.mivorio.dev695794.app748930.PlaylistManager";
    
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    
    static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
            cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws if the stored text is not a PlaylistStatus name, so renaming an enum
            // constant breaks statuses already saved.
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    static boolean isExpanding(final ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        // EXPANDING counts both as loading and as saving, so callers checking either also wait out
        // an expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Static and process-wide, so it outlives each service instance. LOAD and EXPAND replace it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    // Entry points
    public Audio266401_PlaylistManager() {
        super("Audio266401_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // If loading stop all loading.
        // If expanding, cancel the expander.
        // If saving, let the save finish, although the
        //  user will never know when it finished 
        if(status != PlaylistStatus.SAVING && playlistFile != null) {
            // A save in progress is never cancelled here; a pending or running load is cancelled
            // by setting its state directly.
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day: 1000*60*60*24 = 86,400,000 ms. A value of 0 or below
                // disables the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // The cancelled flag is never cleared in this class, so after a CANCEL every
                    // later load on this instance reports CANCELLED_LOADING.
                    if (cancelled || 
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null){
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast goes out, so receivers
                            // that read getCurrentPlaylist see the new list.
                            currentPlaylist = playlist;
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loaded);
                        }
                    } else {
                        Intent notloaded = new Intent();
                        notloaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist last set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notloaded.putExtra(EXTRA_STATUS, status.name());
                        notloaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notloaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Every resource ID defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, so all four
                    // extras must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, which passes this test; savePlaylist then
                    // rejects it and broadcasts ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    Playlist expanded = null;
                    if (cancelled) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.author = playlist.author;
                                playlistExpander.link = playlist.link;
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Checked again after building, because a CANCEL can arrive while expand is
                    // running, or before the new expander was there to be cancelled.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (expanded != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as with LOAD, so receivers read the
                            // expanded list.
                            currentPlaylist = expanded;
                            intent1.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(intent1);
                        }
                        
                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been loaded or expanded, currentPlaylist is null and this
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a load or expansion already in
        // progress on the worker can see the flags. The CANCEL intent is still queued, and
        // onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // If it exists and is not too old, load it into a Playlist.
        // A cancellable operation
        
        Playlist result = null;
        
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Captured before loading, so time spent reading the file does not count toward
                // the age. Example: with maxAge 86,400,000 and a file saved 25 hours earlier, age
                // = 90,000,000, which gives STALE.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = now - playlistFile.timestamp;
                    // A timestamp in the future makes age negative, which counts as STALE unless
                    // the age check is disabled.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // A file that is not a playlist fails without an exception.
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Save the list in playlist
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Every failure path falls through to ERROR_SAVING below; only a successful save
            // returns early.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                
                setStatus(PlaylistStatus.SAVED);
                
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        
    }
    
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getStatus called from elsewhere sees the new
                // value once this returns.
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so setStatus must be called before broadcastError for the broadcast to
        // carry the right status.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }
    
    // Extras for intents fired by others, in order to trigger
    // some manager action
    
    // 1) action = ACTION_LOAD
    //    filename = ...
    //    maxAgeMillisec = ... (optional)
    public static final String ACTION_LOAD =
            BROADCAST_PREFIX + ".action.LOAD";
    //      Will load the current playlist if a filename is specified, 
    //      and loading succeeds
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + ".extra.FILENAME";
    //      the filename (Android location) to be loaded
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    //      maximum age for a saved playlist to be considered as valid
    //      if the file is older it is not loaded.
    
    // fires a broadcast intent after loading:
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + ".broadcast.PLAYLIST_LOADED";
    //      same extras as quoted above
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    //      same extras as quoted above
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + ".extra.STATUS";
    //      indicates reason why loading failed
    
// 2) action = ACTION_EXPAND
    //    expands the current playlist
    //    ids of string array resources with the tracks to add
    //    save = whether or not to save the playlist after expanding
    //    filename = if save is true, then this is the filename
    //      under which the playlist is saved, and it must be
    //      specified when invoked. Ignored if save is false
    public static final String ACTION_EXPAND =
            BROADCAST_PREFIX + ".action.EXPAND";
    //      expand playlist structure
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    //      the id of the playlist, sent with the broadcasts
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + ".extra.FILES_RES_ID";
    //      the ID of the string array of files to add to the playlist
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    //      the ID of the string array of titles for the files to 
    //      add to the playlist
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    //      the ID of the string array of descriptions for the files
    //      to add to the playlist
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    //      the ID of the string array of performance types for
    //      the files to add to the playlist
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    //      the flag that controls whether the playlist is to
    //      be saved after expanding, defaults false
    
    // fires a broadcast intent after expanding:
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    //      same extras as quoted above
    
    //  3) action = ACTION_SAVE
    //     saves the current playlist
    //      filename = file path to save to
    public static final String ACTION_SAVE =
            BROADCAST_PREFIX + ".action.SAVE";
    //      save playlist structure
    //      to disk
    
    // fires a broadcast intent after saving:
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + ".broadcast.PLAYLIST_SAVED";
    //      same extras as quoted above
    
    // fires a broadcast intent in response to an error:
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + ".broadcast.ERROR";
    //      same extras as quoted above
    
    // 4) for any of the foregoing:
    public static final String ACTION_CANCEL =
            BROADCAST_PREFIX + ".action.CANCEL";
    //      cancel any outstanding operation NOW, has
    //      no extras, no results
    
}
