/*
 * An IntentService that loads a playlist from a file, expands the last loaded playlist with
 * string-array resources, and saves playlists to files, reporting each outcome by broadcast.
 * IntentService hands queued requests one at a time to onHandleIntent on its worker thread, while
 * a cancel intent is caught earlier in onStartCommand so it can flag the running job. Progress is
 * kept both in the volatile status field and, through setStatus, in private shared preferences,
 * which the static is* helpers read from other components. The loaded or expanded playlist sits in
 * a static field, so EXPAND and SAVE work on whatever the last successful LOAD or EXPAND left
 * there.
 */
package com.mivorio.dev695794.app748930;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio266408_PlaylistManager extends IntentService {

	/* IntentService actions */
	private static final String ACTION_LOAD = "com.mivorio.dev695794.app748930.Audio266408.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev695794.app748930.Audio266408.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev695794.app748930.Audio266408.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev695794.app748930.Audio266408.PlaylistManager.action.CANCEL";

	/* IntentService parameters */
	private static final String EXTRA_FILENAME = "com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME";
	/**
	 * Read with getLongExtra, so it takes effect only when sent as a long; a value of 0 or less
	 * turns the age check in loadPlaylist off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev695794.app748930.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev695794.app748930.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev695794.app748930.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev695794.app748930.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev695794.app748930.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev695794.app748930.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev695794.app748930.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev695794.app748930.PlaylistManager.extra.PLAYLIST_ID";

	/* Default maximum age of a loaded playlist */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/* Current playlist */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that later EXPAND and SAVE requests will use, the same field that
	 * successful LOAD and EXPAND requests overwrite.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// The preference file name and the "STATUS" key must match those written in setStatus, or
		// this always falls back to UNKNOWN.
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev695794.app748930.Audio266408.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// Read status as string and convert to PlaylistStatus
			String stringPlaylistStatus = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// Enum.valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			playlistStatus = PlaylistStatus.valueOf(stringPlaylistStatus);
		}

		return playlistStatus;

	}

	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus playlistStatus = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, so both report true
		// during an expansion.
		return (playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING);

	}

	static boolean isExpanding(ContextWrapper context) {

		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);

	}

	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING);

	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. After a
	 * cancel the status stays LOADING, because nothing overwrites it; a failure is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;

		// Stored in the field rather than a local so that onStartCommand and onDestroy can mark
		// this load as cancelled while it runs.
		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {

			try {

				// The time is taken before the file is read, so the age is measured from when the
				// request started, not from when reading ended.
				long now = System.currentTimeMillis();

				// Load playlist from file
				playlistFile.load(this, filename);

				// Continue only if loading was neither cancelled nor failed
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

					// Determine the age of the playlist
					long age = now - playlistFile.timestamp;

					// A timestamp in the future gives a negative age and is treated as stale; for
					// example, with the one-day default of 86,400,000 ms, a file written
					// 90,000,000 ms ago has age 90,000,000 and is STALE, so result stays null.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {

						// Too old to load
						setStatus(PlaylistStatus.STALE);

					} else {

						// Load the playlist
						result = playlistFile.toPlaylist(this);
						// FRESH is the only status this method sets when it returns a playlist;
						// onHandleIntent leaves it as is after broadcasting PLAYLIST_LOADED.
						setStatus(PlaylistStatus.FRESH);

					}

				}

				// A file that is not a playlist fails without an exception
				if (playlistFile.hasFailed()) {
					// Checked after the age block because a failed load skips that block without
					// setting any status.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// File was not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Read error
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return result;

	}

	private void savePlaylist(Playlist playlist, String saveFilename) {

		// A null playlist, or a null or empty filename, falls through to the ERROR_SAVING path
		// below without touching the file.
		if (playlist != null && saveFilename != null && !"".equals(saveFilename)) {

			// Save data to file
			setStatus(PlaylistStatus.SAVING);

			// Create a playlist file from the playlist
			playlistFile = new Playlist.PlaylistFile(playlist);

			if (playlistFile != null) {

				try {

					// Save the playlist
					playlistFile.save(this, saveFilename);

					// Update save status
					setStatus(PlaylistStatus.SAVED);

					// Broadcast playlist saved
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev695794.app748930.Audio266408.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, saveFilename);
					sendBroadcast(intent);

					// Returning here is what keeps a successful save from reaching the error
					// status and broadcast below.
					return;

				} catch (IOException e) {
					// Write error
					e.printStackTrace();
				}

			}

		}

		// Just in case something went wrong above
		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcastError reads the status field, so ERROR_SAVING must be set first for the
		// broadcast to carry it.
		broadcastError(saveFilename, null);

	}

	private void setStatus(PlaylistStatus playlistStatus) {

		// The field is set first because the broadcasts read it right after a status change.
		status = playlistStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev695794.app748930.Audio266408.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				// commit writes synchronously, so the new status is stored before the next step
				// runs and readStatus in other components sees it.
				editor.commit();
			}
		}

	}

	private void broadcastError(String loadFilename, String playlistId) {

		// Broadcast error
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev695794.app748930.Audio266408.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the reason from the status name, so every caller sets a status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (loadFilename != null) {
			intent.putExtra(EXTRA_FILENAME, loadFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);

	}

	/* Playlist file and access */
	private volatile Playlist.PlaylistFile playlistFile;

	/* Playlist expander */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/* Current playlist status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* Track cancellations */
	private volatile boolean cancelled;

	public Audio266408_PlaylistManager() {
		super("Audio266408_PlaylistManager");
	}

	@Override
	public void onCreate() {

		super.onCreate();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread while the job runs on the worker thread;
				// the volatile flag lets the worker see the change.
				cancelled = true; // Blunt end service
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}

		}

		// Every intent, cancel included, is passed on so IntentService queues it; the queued
		// cancel then reaches onHandleIntent, which does nothing with it.
		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// Loading playlist
				setStatus(PlaylistStatus.LOADING);

				// Extract loading parameters
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives the one-day default, 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {

					// Perform load process and get new playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Make sure activity has not been cancelled
					if (cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {

						// Cancelled by user
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Cancellation is tested after loadPlaylist returns, so even a playlist
						// that loaded fully is dropped if a cancel was flagged meanwhile.
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Broadcast that a playlist was loaded, but was not expanded
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev695794.app748930.Audio266408.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on a load that was neither
							// cancelled nor failed.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					} else {
						// Broadcast error
						Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction("com.mivorio.dev695794.app748930.Audio266408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
						intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
						intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intentNotLoaded);
					}

				} else {

					// Invalid filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				}

			} else if (ACTION_EXPAND.equals(action)) {

				// Expanding playlist
				setStatus(PlaylistStatus.EXPANDING);

				// Get last loaded playlist
				Playlist oldPlaylist;
				// The static field is copied to a local so this run keeps using the same playlist
				// even if another component replaces it.
				if ((oldPlaylist = currentPlaylist) != null) {

					String playlistId = oldPlaylist.id;

					// Extract expansion parameters
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving even when the flag is set; a null filename
					// passes this test and is rejected later by savePlaylist.
					final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;

					// Checked before any work, so a cancel flagged before this request began skips
					// building the expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {

						Resources resources = getResources();
						if (resources != null) {

							// Kept in a field so a cancel from onStartCommand or onDestroy can
							// reach the expander while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

							if (playlistExpander != null) {

								// Get playlist processing parameters such as arrays
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions;
								descriptions = resources.getStringArray(descriptionsResId);
								String[] tracks;
								tracks = resources.getStringArray(trackTypesResId);

								// Expand playlist
								playlistExpander.author = oldPlaylist.author;
								playlistExpander.link = oldPlaylist.link;
								playlistExpander.description = oldPlaylist.description;
								playlistExpander.imageUrl = oldPlaylist.imageUrl;
								newPlaylist = playlistExpander.expand(files, titles, descriptions, tracks)
										.build();

							}
						}
					}

					// Make sure activity has not been cancelled, also before the new expander was made
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						// Cancelled by user
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Uses the id captured before expansion, so the error names the playlist
						// that was being expanded.
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// Expanded gracefully, not necessarily any errors
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast playlist was expanded
						if (newPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev695794.app748930.Audio266408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before any save, so a
							// later SAVE request writes the expanded version.
							currentPlaylist = newPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// Save if requested
						if (saveAfterExpanding) {
							// savePlaylist moves the status on to SAVING and then SAVED or
							// ERROR_SAVING, so EXPANDED does not remain after a requested save.
							savePlaylist(newPlaylist, saveFilename);
						}
					} else {
						// Failed to expand playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {

					// Failed to expand playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist was loaded, so the error carries neither filename nor playlist
					// id.
					broadcastError(null, null);

				}

			} else if (ACTION_SAVE.equals(action)) {

				// Saving playlist
				setStatus(PlaylistStatus.SAVING);

				// Extract saving parameters
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever the static field holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}

	}

	@Override
	public void onDestroy() {

		// A file is not marked cancelled while a save is in progress, whereas a running or pending
		// expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();

	}

}
