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
 * PlaylistManager is responsible for loading, expanding and saving playlists. 
 * The outcome of each request is broadcast. 
 * The current playlist is kept in a static variable; 
 * its status is stored in the shared preferences.
 *
 */
public class Audio266410_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread, and both read and write these fields.
	 */
	private volatile Playlist.PlaylistFile playlistStorage;	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;

	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }


	/**
	 * Reads a playlist from a file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		this.playlistStorage = new Playlist.PlaylistFile();
		if(this.playlistStorage == null) return null;

		Playlist result = null;
		try {
			// The time is taken before loading, so the age is measured from when the request
			// started.
			long now = System.currentTimeMillis();
			this.playlistStorage.load(this, filename);
			// Returns null; the caller treats isCancelled() as a cancellation, and a file that is
			// not a playlist is a load error.
			if(this.playlistStorage.isCancelled() || this.playlistStorage.hasFailed()){
				if(this.playlistStorage.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			long lastStored = this.playlistStorage.timestamp;
			long age = now - lastStored;

			//  Is it too old and are we checking ages?
			if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)){
				// A maxAgeMillis of zero or less skips the age check. A negative age means the
				// stored time is in the future, and that also counts as stale. Example: with a
				// limit of 86400000 ms and a file stored 25 h ago, age 90000000 > 86400000, so the
				// playlist is STALE and null is returned.
				this.setStatus(PlaylistStatus.STALE);
			}else{
				result = this.playlistStorage.toPlaylist(this);
				this.setStatus(result != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
			}

		}
		catch (FileNotFoundException e) {
			// A missing file is not an error broadcast; the caller sends PLAYLIST_NOT_LOADED
			// carrying NOT_FOUND.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;

	}
	
	
	/**
	 * Returns the last known status of a playlist operation, 
	 * as stored in shared preferences of the package.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preference file name and the "STATUS" key must match setStatus. Mode 0 is
		// MODE_PRIVATE.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			String statusName = prefs.contains("STATUS")
					? prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
					: PlaylistStatus.UNKNOWN.name();
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant, for example after a constant is renamed.
			result = PlaylistStatus.valueOf(statusName);
		}

		return result;
	}
	
	
	/**
	 * Allows other code to set the playlist that is current for the application.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist;	}

	
	/**
	 * Default constructor
	 */
	public Audio266410_PlaylistManager() {
		
		// The name is used for the worker thread.
		super("Audio266410_PlaylistManager");
		
	}
	
	
	/**
	 * Saves a playlist to a file
	 * @param playlist Any valid playlist.
	 * @param filename A valid filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null or empty filename is reported with no FILENAME extra, because broadcastError
		// omits null values.
		if(playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		// SAVING must be set before the write so onDestroy does not cancel the storage while it is
		// saving.
		this.setStatus(PlaylistStatus.SAVING);
		
		this.playlistStorage = new Playlist.PlaylistFile(playlist);
		if(this.playlistStorage == null) return;
		
		try {
			this.playlistStorage.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);

            // Broadcast
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", filename);
            this.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		
	}
	
	/**
	 * Sets the current status for the playlist manager.
	 * @param status The new status value.
	 */
	private void setStatus(PlaylistStatus status) {
		
		// The field is set first so broadcastError reports this status.
		this.status = status;
		
		SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus in other components sees the value
				// once this returns.
				editor.commit();
			}
		}
		
	}
	
	
	/**
	 * Creates a broadcast intent to indicate an error has occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is always sent; FILENAME and PLAYLIST_ID are sent only when non-null.
        broadcast.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.STATUS", this.status.name()); 
        if(filename != null) broadcast.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null) broadcast.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.sendBroadcast(broadcast);
		
	}

	
	/**
	 * Returns whether the PlaylistManager is currently expanding a playlist.
	 * @param context Any context.
	 * @return True if playlist is expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
	    
		// Reads the persisted status, so it works without a running service instance.
		return readStatus(context) == PlaylistStatus.EXPANDING;

	}

	
	/**
	 * Returns whether the PlaylistManager is currently loading or expanding a playlist.
	 * @param context Any context.
	 * @return True if playlist is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus currStatus = readStatus(context);
		return (currStatus == PlaylistStatus.LOADING || currStatus == PlaylistStatus.EXPANDING);

	}

	
	/**
	 * Returns whether the PlaylistManager is currently saving or expanding a playlist.
	 * @param context Any context.
	 * @return True if playlist is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus currStatus = readStatus(context);
		return (currStatus ==  PlaylistStatus.SAVING || currStatus == PlaylistStatus.EXPANDING);

	}

	
	/**
	 * Cancel any current operations
	 */
	@Override
	public void onDestroy() {

		// Cancel loading
		if (this.status != PlaylistStatus.SAVING
				&& this.playlistStorage != null
				&& (this.playlistStorage.isRunning() || this.playlistStorage.isPending())) {
			this.playlistStorage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}

		// Cancel expansion
		if(this.expander != null 
				&&(this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	
	@Override
	public void onCreate() {

		super.onCreate();
	}

	
	/**
	 * Responds to requests on this intent service. These can result in loading, expansion or saving of playlists.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;

		final String action = intent.getAction();

		Intent broadcast;
		if ("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is set before the filename is validated.
			this.setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME");
			// Default maximum age is 86400000 ms, or 24 h. Pass zero or less to accept any age.
			long maxAge = intent.getLongExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if ("".equals(filename) || filename == null) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}

			Playlist result = this.loadPlaylist(filename, maxAge);

			// Cancelled?
			if (this.cancelled
					|| ((this.playlistStorage != null) && this.playlistStorage.isCancelled())
					|| ((this.expander != null) && this.expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}

			// Success?
			if (result == null) {
				broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.STATUS", this.status.name());
				broadcast.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(broadcast);
				return;
			}

			// Set before broadcasting so receivers can read it through getCurrentPlaylist.
			Audio266410_PlaylistManager.currentPlaylist = result;
			broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", filename);
			this.sendBroadcast(broadcast);
		}
		else if ("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager.action.EXPAND".equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);

			// Expansion needs a playlist from an earlier LOAD or from setCurrentPlaylist.
			Playlist original = Audio266410_PlaylistManager.currentPlaylist;
			if (original == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}

			String playlistId = original.id;
			// All four ids must be supplied. 0 is not a resource id, and getStringArray throws
			// Resources.NotFoundException for it.
			int filesResId = intent.getIntExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME");
			// "".equals(null) is false, so a null filename still requests a save; savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			// Track lists come from the string-array resources named in the intent
			Resources res;
			String[] files;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;

			Playlist result;
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
				result = null;
				return;
			}
			else if ((res = this.getResources()) == null) {
				result = null;
			}
			else {
				this.expander = new Playlist.PlaylistExpander(original.id, original.name);
				if (this.expander == null) {
					result = null;
				}
				else {
					// Extract track lists
					files = res.getStringArray(filesResId);
					titles = res.getStringArray(titlesResId);
					descriptions = res.getStringArray(descriptionsResId);
					trackTypes = res.getStringArray(trackTypesResId);

					// The expanded playlist keeps the original's timestamps, description and
					// author.
					this.expander.createdAt = original.createdAt;
					this.expander.updatedAt = original.updatedAt;
					this.expander.description = original.description;
					this.expander.author = original.author;
					result = this.expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}

			// A cancel during expansion, or before the new expander, takes priority over any result
			// that was built.
			if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
				return;
			}

			// Success?
			if(result == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
				return;
			}

			// Notify and optionally save
			this.setStatus(PlaylistStatus.EXPANDED);
			Audio266410_PlaylistManager.currentPlaylist = result;
			broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.PLAYLIST_ID", result.id);
			this.sendBroadcast(broadcast);
			// Saving happens after the EXPANDED broadcast. A failed save sends its own ERROR
			// broadcast.
			if(saveAfterExpanding) this.savePlaylist(result, filename);
		}
		else if ("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager.action.SAVE".equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME");
			// Saves whatever is current when this request is handled. If it is null, the result is
			// ERROR_SAVING.
			this.savePlaylist(Audio266410_PlaylistManager.currentPlaylist, filename);
		}

	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
        // This runs on the main thread, so a cancel takes effect at once instead of waiting behind
        // queued requests. The CANCEL intent is still queued, but onHandleIntent matches no branch
        // for it.
        if (intent != null && "com.mivorio.dev695794.app748930.Audio266410.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            
            //  STATE = CANCELLED
        	this.cancelled = true;
            if (this.playlistStorage != null) this.playlistStorage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            if (this.expander != null) this.expander.cancel();
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
	}

}
