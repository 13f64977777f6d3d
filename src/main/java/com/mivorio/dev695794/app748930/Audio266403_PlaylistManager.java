package com.mivorio.dev695794.app748930;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist loading,
 * expanding and saving tasks on a background thread.
 */
public class Audio266403_PlaylistManager extends IntentService {
  
  // To allow access from other classes
  private static Playlist currentPlaylist;
  
  // To cancel tasks
  private volatile boolean cancelled;
  
  // The playlist store
  private volatile Playlist.PlaylistFile store;
  
  // The playlist expander
  private volatile Playlist.PlaylistExpander expander;
  
  // The current status of any loading, expanding or saving
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Creates the {@link IntentService} with the name of its worker thread.
   */
  public Audio266403_PlaylistManager() {
    // IntentService handles queued intents one at a time on this worker thread, so load, save and
    // expand requests within one instance never overlap.
    super("Audio266403_PlaylistManager");
  }
  
  /**
   * The playlist is static so other classes can read it without binding. It is null until a load
   * or expand succeeds or setCurrentPlaylist is called.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /*
   * Loads the playlist with the specified file name.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist result = null;
    store = new Playlist.PlaylistFile();
    if (store != null) {
      try {
        // The time is taken before loading, so the age is measured from when the load began.
        long now = System.currentTimeMillis();
        store.load(this, filename);
        // A cancelled load that throws nothing leaves the result null and the status unchanged;
        // the caller reports a cancel.
        if (!store.isCancelled() && !store.hasFailed()) {
          // Loaded OK - now check age of playlist
          long age = now - store.timestamp;
          // A maxAge of zero or less turns the age check off. A timestamp later than now gives a
          // negative age and counts as stale. With maxAge 86400000 (one day), a file stamped
          // 90000000 ms ago is STALE and yields null.
          if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
            result = store.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            // Data is stale
            result = null;
            setStatus(PlaylistStatus.STALE);
          }
        } 
        // A file that is not a playlist fails without an exception.
        if (store.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        result = null;
        // No playlist file
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        result = null;
        // Unable to load playlist
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } 
    return result;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    // A null or empty file name, or no playlist, reports ERROR_SAVING. A null file name is left
    // out of the error broadcast.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      store = new Playlist.PlaylistFile(playlist);
      if (store != null) {
        try {
          store.save(this, filename);
          // The status becomes SAVED before PLAYLIST_SAVED is sent, so receivers calling
          // readStatus see SAVED.
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(broadcastIntent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        } 
      } 
    }
  }
    
  /*
   * Gets the current status.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // A missing key yields UNKNOWN. A stored string that is not a PlaylistStatus name makes
    // valueOf throw IllegalArgumentException.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  /*
   * Sets the current status.
   */
  private void setStatus(PlaylistStatus status) {
    // The field is set first because broadcastError reads it. commit() writes synchronously, so
    // readStatus in other components sees the new status once this returns.
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("STATUS", status.name());
        prefsEditor.commit();
      } 
    } 
  }
  
  /*
   * Broadcasts an error with the current status and, where given, the name
   * of the playlist file and the id of the playlist.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra is the last value passed to setStatus, so callers set the status before
    // calling this.
    broadcastIntent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(broadcastIntent);
  }
  
  /*
   * Returns true if the service status is EXPANDING. The status is stored in
   * shared preferences so that it can be read outside the service.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /*
   * Returns true if the service status is LOADING or EXPANDING;
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  /*
   * Returns true if the service status is SAVING or EXPANDING;
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  /*
   * Sets the current playlist.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /* (non-Javadoc)
   * 
   * @see android.app.Service#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();
  }
  
  @Override
  public void onDestroy() {
    // Just in case we haven't been cancelled...
    if (status != PlaylistStatus.SAVING) {
      if (store != null && (store.isPending() || store.isRunning())) {
        store.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
    }
    
    if (expander != null) {
     if (expander.isPending() || expander.isRunning()) {
       expander.cancel();
     }
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME");
        // The maximum age defaults to 86400000 ms, one day, when the intent has no extra.
        final long maxAge = intent.getLongExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (filename == null || "".equals(filename)) {
          // No file name given
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAge);  
          // A cancel that arrives during the load discards any playlist returned. The cancelled
          // flag is set only in onStartCommand and stays set for this instance, which stops itself
          // after a cancel.
          if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
            // Cancelled while loading
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (loadedPlaylist == null) {
            // Load failed
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // This is the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
          } else if (loadedPlaylist != null) {
            // Load succeeded 
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced only when a load succeeds.
            currentPlaylist = loadedPlaylist;
            broadcastIntent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
          }
        }
      }  else if ("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME");
        // This saves the static current playlist, not one carried in the intent. With none set,
        // savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if ("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = currentPlaylist;
        if (playlist != null) {
          // The id is kept so error broadcasts below carry the id of the playlist being expanded.
          String playlistId = playlist.id;
            // Get resource ids
            final int filesResId = intent.getIntExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME");
            // A null file name passes this test, because "".equals(null) is false. A save then
            // requested with a null name reports ERROR_SAVING.
            final boolean resultOfExpansionToBeSaved = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist;
            if (cancelled) {
              expandedPlaylist = null;
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlist.id);
              return;
            } else if (playlist != null) {
              Resources resources = getResources();
              if (resources != null) {
                // Create expander - the new expander overwrites any expander 
                // used for expanding a prior playlist
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  expander.description = playlist.description;
                  expander.author = playlist.author;
                  expander.imageUrl = playlist.imageUrl;
                  expander.category = playlist.category;
                  expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                } else {
                  expandedPlaylist = null;
                }
              } else {
                expandedPlaylist = null;
              }
            } else {
              expandedPlaylist = null;
            }
            // Cancellation is checked before the null test, so a cancelled expansion reports
            // CANCELLED_EXPANDING even if it produced a playlist, also when the cancel came before
            // the new expander.
            if (cancelled || (expander != null && expander.isCancelled())) {
              // Expand cancelled
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
            } else if (expandedPlaylist == null) {
              // Expand failed
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            } else {
              // Expand succeeded
              setStatus(PlaylistStatus.EXPANDED);
              if (expandedPlaylist != null) {
                // Broadcast message
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the static one before the broadcast, so receivers
                // see it.
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                sendBroadcast(broadcastIntent);
              }
              if (resultOfExpansionToBeSaved && expandedPlaylist != null) {
                // The save runs after EXPANDED is broadcast and moves the status on to SAVING,
                // then SAVED or ERROR_SAVING.
                savePlaylist(expandedPlaylist, filename);
              }
            } 
        } else {
          // Unexpanded playlist data not available, so data cannot be expanded
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }
  
  /*
   * Handles a cancel request at once, before it reaches the queue of intents.
   * 
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread, unlike onHandleIntent, so a CANCEL takes effect while an
    // earlier intent is still being handled. The CANCEL intent still goes to super and is queued,
    // but does nothing in onHandleIntent.
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (store != null) {
          store.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      } 
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
