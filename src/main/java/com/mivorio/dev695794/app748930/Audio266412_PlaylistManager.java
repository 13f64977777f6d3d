/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job by intent action string and reporting each outcome as a broadcast. Every step
 * writes a PlaylistStatus name into a private SharedPreferences file, which the static isLoading,
 * isExpanding and isSaving helpers read back so other components can check progress. A loaded or
 * expanded playlist is kept in a static field for the whole process, and SAVE writes whatever is
 * held there, so a SAVE with nothing held reports ERROR_SAVING. Cancel requests arrive on the main
 * thread through onStartCommand and set volatile state that the worker checks after each long
 * step.
 */
package com.mivorio.dev695794.app748930;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio266412_PlaylistManager extends IntentService {

  /**
   * Static, so it outlives any one service instance; it is replaced only after a successful load
   * or expand, never cleared here.
   */
  private static Playlist currentPlaylist = null;

  /**
   * These three fields are volatile because onStartCommand and onDestroy write them on the main
   * thread while onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander = null; // For expanding playlist files
  private volatile Playlist.PlaylistFile loader = null; // For loading/saving playlist files
  private volatile boolean cancelled = false;  // To cancel loading or expanding

  /**
   * In-memory copy of the last persisted status, used for the STATUS extra in broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  static Playlist getCurrentPlaylist() {
    return Audio266412_PlaylistManager.currentPlaylist;
  }

  static void setCurrentPlaylist( Playlist list ) {
    Audio266412_PlaylistManager.currentPlaylist = list;
  }

  /**
   * Returns UNKNOWN when the key was never written; the stored string must be a PlaylistStatus
   * name, as persistStatus writes it.
   */
  static PlaylistStatus readStatus( ContextWrapper context ) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences statusPrefs = context.getSharedPreferences(
        "com.mivorio.dev695794.app748930.Audio266412.PlaylistManager", Context.MODE_PRIVATE );
    if ( statusPrefs != null && statusPrefs.contains( "STATUS" ) ) {
      String biggles = statusPrefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
      result = PlaylistStatus.valueOf( biggles );
    }
    return result;
  }

  /**
   * EXPANDING counts as loading here, so callers see a busy state during either job.
   */
  static boolean isLoading( ContextWrapper context ) {
    PlaylistStatus status = readStatus( context );
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding( ContextWrapper context ) {
    return readStatus( context ) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING also counts as saving, since an expand can end by saving the result.
   */
  static boolean isSaving( ContextWrapper context ) {
    PlaylistStatus status = readStatus( context );
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /** A constructor is required, and must call the super IntentService(String)
   *  constructor with a name for the worker thread.
   */
  public Audio266412_PlaylistManager() {
    super( "Audio266412_PlaylistManager" );
  }

  /** Clean up resources allocated for runs, load/save etc. */
  @Override
  public void onDestroy() {
    // Don't do this if saving
    if ( status != PlaylistStatus.SAVING &&
        loader != null && ( loader.isPending() || loader.isRunning() ) ) {
      loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    }

    if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * The IntentService calls this method from the default worker thread with
   * the intent that started the service. When this method returns, IntentService
   * stops the service, as appropriate.
   */
  @Override
  protected void onHandleIntent( Intent intent ) {
    if ( intent == null ) {
      return;
    }

    final String action = intent.getAction();
    if ( "com.mivorio.dev695794.app748930.Audio266412.PlaylistManager.action.LOAD".equals( action ) ) {
      persistStatus( PlaylistStatus.LOADING );

      final String playlistFilename
          = intent.getStringExtra( "com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME" );

      // Defaults to one day; a value of zero or less turns the age check off in loadPlaylist.
      final long maxAge = intent.getLongExtra(
          "com.mivorio.dev695794.app748930.PlaylistManager.extra.MAX_AGE_MILLISECS",
          DateUtils.DAY_IN_MILLIS );

      Playlist playlist = null;
      if ( playlistFilename == null || "".equals( playlistFilename ) ) {
        persistStatus( PlaylistStatus.ERROR_LOADING );
        broadcastError( playlistFilename, null );
      } else {
        playlist = loadPlaylist( playlistFilename, maxAge );
        // Three cancel sources are checked: the flag, the loader state, and the expander field,
        // which may still hold an expander from an earlier EXPAND handled by this instance.
        if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
          playlist = null;
          persistStatus( PlaylistStatus.CANCELLED_LOADING );
          broadcastError( playlistFilename, null );
        } else {
          // A null playlist here means not found, stale, failed or not a playlist; loadPlaylist
          // has already persisted which, and the broadcast carries it.
          if ( playlist != null ) {
            if ( playlist != null ) {
              Intent broadcast = new Intent();
              broadcast.setAction( "com.mivorio.dev695794.app748930.Audio266412.PlaylistManager.broadcast.PLAYLIST_LOADED" );
              broadcast.addCategory( Intent.CATEGORY_DEFAULT );
              // Stored before sending so receivers that call getCurrentPlaylist see the new list;
              // the persisted status stays FRESH as loadPlaylist set it.
              Audio266412_PlaylistManager.setCurrentPlaylist( playlist );
              broadcast.putExtra( "com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", playlistFilename );
              sendBroadcast( broadcast );
            }
          } else {
            Intent broadcast = new Intent();
            broadcast.setAction( "com.mivorio.dev695794.app748930.Audio266412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
            broadcast.putExtra( "com.mivorio.dev695794.app748930.PlaylistManager.extra.STATUS", status.name() );
            broadcast.putExtra( "com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", playlistFilename );
            sendBroadcast( broadcast );
          }
        }
      }
    } else if ( "com.mivorio.dev695794.app748930.Audio266412.PlaylistManager.action.EXPAND".equals( action ) ) {
      persistStatus( PlaylistStatus.EXPANDING );

      Playlist playlist = null;
      // Copied to a local so the whole expand works on one list even if the static field is
      // replaced meanwhile.
      final Playlist unplaylist = currentPlaylist;
      if ( unplaylist == null ) {
        persistStatus( PlaylistStatus.ERROR_EXPANDING );
        broadcastError( null, null );
      } else {
        Resources res = null;
        final String loadId = unplaylist.id;
        // All four array resource ids must be supplied; a missing extra leaves 0, which is not a
        // valid resource id for getStringArray.
        final int filesId
          = intent.getIntExtra( "com.mivorio.dev695794.app748930.PlaylistManager.extra.FILES_RES_ID", 0 );
        final int titlesId
          = intent.getIntExtra( "com.mivorio.dev695794.app748930.PlaylistManager.extra.TITLES_RES_ID", 0 );
        final int descsId
          = intent.getIntExtra( "com.mivorio.dev695794.app748930.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
        final int typesId
          = intent.getIntExtra( "com.mivorio.dev695794.app748930.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
        final String saveAfterExpand
            = intent.getStringExtra( "com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME" );
        // Saving needs SAVE_AFTER_EXPANDING true and a non-empty filename; a missing filename
        // (null) still passes this test and is then rejected by savePlaylist with ERROR_SAVING.
        final boolean save = ! "".equals( saveAfterExpand )
            && intent.getBooleanExtra(
                "com.mivorio.dev695794.app748930.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
        // Checks for a cancel that arrived before any expand work started.
        if (cancelled) {
          persistStatus( PlaylistStatus.CANCELLED_EXPANDING );
          broadcastError( null, unplaylist.id);
          return;
        } else if (unplaylist != null) {
          res = this.getResources();
          if (res != null) {
            expander = new Playlist.PlaylistExpander( unplaylist.id, unplaylist.name );
            if ( expander != null ) {
              final String[] files = res.getStringArray( filesId );
              final String[] titles = res.getStringArray( titlesId );
              final String[] descs = res.getStringArray( descsId );
              final String[] types = res.getStringArray( typesId );

              // The expander is built from id and name only, so the remaining metadata is copied
              // across by hand.
              expander.description = unplaylist.description;
              expander.imageUrl = unplaylist.imageUrl;
              expander.category = unplaylist.category;
              expander.link = unplaylist.link;

              playlist = expander.expand( files, titles, descs, types ).build();
            }
          }
        }
        // The flag also catches a cancel that came before the new expander was made.
        if (cancelled || (expander != null && expander.isCancelled())) {
          persistStatus( PlaylistStatus.CANCELLED_EXPANDING );
          // No playlist anyway...
          broadcastError( null, loadId);
        } else if (playlist == null) {
          persistStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, loadId);
        } else {
          persistStatus( PlaylistStatus.EXPANDED );
          if ( playlist != null ) {
            Intent broadcast = new Intent();
            broadcast.setAction( "com.mivorio.dev695794.app748930.Audio266412.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
            // The expanded list replaces the current one before the broadcast, which carries the
            // playlist id instead of a filename.
            Audio266412_PlaylistManager.setCurrentPlaylist( playlist );
            broadcast.putExtra( "com.mivorio.dev695794.app748930.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
            sendBroadcast( broadcast );

            // Saving follows the EXPANDED broadcast, so the persisted status then moves on to
            // SAVING and SAVED or ERROR_SAVING.
            if ( save ) {
              savePlaylist( playlist, saveAfterExpand );
            }
          }
        }
      }
    } else if ( "com.mivorio.dev695794.app748930.Audio266412.PlaylistManager.action.SAVE".equals( action ) ) {
      persistStatus( PlaylistStatus.SAVING );

      final String filename
          = intent.getStringExtra( "com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME" );
      // Saves the shared current playlist, which must have been set by an earlier load or expand.
      savePlaylist( getCurrentPlaylist(), filename );
    } else if ( "com.mivorio.dev695794.app748930.Audio266412.PlaylistManager.action.CANCEL".equals( action ) ) {
      // Cancelling is handled in onStartCommand()
    }
  }

  private Playlist loadPlaylist( final String filename, final long maxAge ) {
    Playlist playlist = null;

    // Kept in the field so onStartCommand and onDestroy can cancel this load while it runs.
    if ( ( loader = new Playlist.PlaylistFile() ) != null ) {
      // Open the playlist file
      try {
        // Taken before loading, so time spent reading the file is not counted in the age.
        final long now = System.currentTimeMillis();
        loader.load( this, filename );
        if ( ! loader.isCancelled() && ! loader.hasFailed() ) {
          // Did we manage to determine that the file is more than "maxAge" milliseconds old?
          long age = now - loader.timestamp;
          // With maxAge of one day (86,400,000 ms) and a file stamped two hours ago, age is
          // 7,200,000 and the list is FRESH; a timestamp in the future gives a negative age and
          // STALE; maxAge 0 is always FRESH.
          if ( maxAge <= 0 || ( age >= 0 && age <= maxAge ) ) {
            // NO - make a playlist object
            playlist = loader.toPlaylist( this );
            persistStatus( PlaylistStatus.FRESH );
          } else {
            // YES - so do NOT make a playlist object
            playlist = null;
            persistStatus( PlaylistStatus.STALE );
          }
        } else {
          // Playlist file not loaded - cancelled, or not a playlist
          playlist = null;
        }
        // A failed load never reaches the FRESH/STALE branch, so this is its only status; a
        // cancelled load leaves LOADING for the caller to replace.
        if ( loader.hasFailed() ) {
          persistStatus( PlaylistStatus.ERROR_LOADING );
        }
      } catch ( FileNotFoundException fnf ) {
        // Caught before IOException because FileNotFoundException is a subclass of it.
        persistStatus( PlaylistStatus.NOT_FOUND );
      } catch ( IOException ioe ) {
        ioe.printStackTrace();
        persistStatus( PlaylistStatus.ERROR_LOADING );
      }
    }
    return playlist;
  }

  private void savePlaylist( Playlist p, final String filename ) {
    // Null or empty input reports ERROR_SAVING without touching any file.
    if ( p == null || filename == null || "".equals( filename ) ) {
      persistStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( filename, null );
    } else {
      persistStatus( PlaylistStatus.SAVING );
      // Replaces the loader field, so a cancel now targets this save, while onDestroy spares it
      // because the status is SAVING.
      loader = new Playlist.PlaylistFile( p );
      if ( loader != null ) {
        try {
          loader.save( this, filename );
          // Persisted before the broadcast so receivers reading the status see SAVED.
          persistStatus( PlaylistStatus.SAVED );
          {
            final Intent notifyIntent = new Intent();
            notifyIntent.setAction(
                "com.mivorio.dev695794.app748930.Audio266412.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            notifyIntent.addCategory( Intent.CATEGORY_DEFAULT );
            notifyIntent.putExtra(
                "com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", filename );
            sendBroadcast( notifyIntent );
          }
        } catch ( IOException ioe ) {
          ioe.printStackTrace();
          persistStatus( PlaylistStatus.ERROR_SAVING );
          broadcastError( filename, null );
        }
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand( Intent intent, int flags, int startId ) {
    if ( intent != null ) {
      final String action = intent.getAction();
      // CANCEL is handled here on the main thread because IntentService queues intents, so
      // onHandleIntent would see it only after the running job ended.
      if ( "com.mivorio.dev695794.app748930.Audio266412.PlaylistManager.action.CANCEL".equals( action ) ) {
        cancelled = true;
        if ( loader != null ) {
          loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if ( expander != null ) {
          expander.cancel();
        }
        // The CANCEL intent is still passed to super below and queued, and onHandleIntent ignores
        // it when it arrives.
        stopSelf();
      }
    }
    return super.onStartCommand( intent, flags, startId );
  }

  /**
   * The field is updated first so broadcastError picks up the new status; commit writes
   * synchronously, so readStatus sees the value once this returns.
   */
  private void persistStatus( PlaylistStatus status ) {
    this.status = status;
    final SharedPreferences statusPrefs
        = this.getSharedPreferences( "com.mivorio.dev695794.app748930.Audio266412.PlaylistManager", Context.MODE_PRIVATE );
    if ( statusPrefs != null ) {
      final SharedPreferences.Editor edit = statusPrefs.edit();
      if ( edit != null ) {
        edit.putString( "STATUS", status.name() );
        edit.commit();
      }
    }
  }

  /**
   * The STATUS extra reads the current field, so callers persist the error status before calling
   * this; filename and id extras are added only when non-null.
   */
  private void broadcastError( final String filename, final String loadId ) {
    final Intent error = new Intent();
    error.setAction( "com.mivorio.dev695794.app748930.Audio266412.PlaylistManager.broadcast.ERROR" );
    error.addCategory( Intent.CATEGORY_DEFAULT );
    error.putExtra( "com.mivorio.dev695794.app748930.PlaylistManager.extra.STATUS", status.name() );
    if ( filename != null ) {
      error.putExtra( "com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", filename );
    }
    if ( loadId != null ) {
      error.putExtra( "com.mivorio.dev695794.app748930.PlaylistManager.extra.PLAYLIST_ID", loadId );
    }
    sendBroadcast( error );
  }
}
