/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Each step sets the status through setStatus, which keeps
 * it in a volatile field and also writes it to shared prefs, so other components can read it
 * through the static getStatus helpers. A loaded or expanded playlist goes into a static field
 * that outside code reads and replaces through getCurrentPlaylist and setCurrentPlaylist. A cancel
 * intent is handled right away in onStartCommand, which sets the cancelled flag and marks the
 * loader or expander. onHandleIntent checks those marks after each long step.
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

public class Audio266406_PlaylistManager extends IntentService {
	
	// Extras in intents sent to the service to indicate required actions
	private static final String EXTRA_FILENAME = "com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev695794.app748930.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev695794.app748930.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev695794.app748930.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev695794.app748930.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev695794.app748930.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev695794.app748930.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev695794.app748930.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Carries status.name() on the NOT_LOADED and ERROR broadcasts, so listeners can tell which
	 * failure happened.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev695794.app748930.PlaylistManager.extra.STATUS";

	// Action strings for each type of operation
	private static final String ACTION_LOAD = "com.mivorio.dev695794.app748930.Audio266406.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev695794.app748930.Audio266406.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev695794.app748930.Audio266406.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev695794.app748930.Audio266406.PlaylistManager.action.CANCEL";
		
	// Shared prefs key/file info
	private static final String PLAYLIST_MANAGER_SHARED_PREFS_FILENAME = "com.mivorio.dev695794.app748930.Audio266406.PlaylistManager";
	/**
	 * The status is stored as the enum constant's name string, and getStatus parses it back with
	 * valueOf.
	 */
	private static final String PLAYLIST_STATUS_KEY = "STATUS";
	
	// Actions for the broadcast intents sent to listeners
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev695794.app748930.Audio266406.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev695794.app748930.Audio266406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev695794.app748930.Audio266406.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev695794.app748930.Audio266406.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev695794.app748930.Audio266406.PlaylistManager.broadcast.ERROR";
	
	// Currently loaded playlist
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * writes and uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent. Load and expand check it once their work returns.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio266406_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio266406_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		/*
		 * When the service is being destroyed, cancel any action that's in progress,
		 * except for saving.
		 */
		if(status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			// The loader is cancelled by writing its state directly. A save in progress is left to
			// finish.
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if(expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/*
	 * Handles the cancel action as soon as it arrives, before it is queued
	 * for onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null) {
			final String action = intent.getAction();
			
            // The cancel has to be acted on here, because onHandleIntent takes intents in order,
            // and a cancel queued behind a long load would only run after that load.
            if(ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if(loader != null) {
    				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    			}
    			if(expander != null) {
    				expander.cancel();
    			}
            	stopSelf();
            }
		}
		// Every intent, including a cancel, is still queued for onHandleIntent, which ignores the
		// cancel.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/*
	 * Once the service is initialized, this handles the intent passed through 
	 * from the activity, which indicates its operation.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
            if(ACTION_LOAD.equals(action)) {
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// If the extra is missing, the max age is 86400000 ms, which is 24 hours. Zero or
            	// less turns off the staleness check in loadPlaylist.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	Playlist pl;
            	setStatus(PlaylistStatus.LOADING);
            	
            	// A missing or empty filename skips the load and reports ERROR_LOADING.
            	if(filename != null && !"".equals(filename)) {
            		pl = loadPlaylist(filename, maxAge);
            		// Any of the three cancel signals wins over a result that loadPlaylist
            		// returned.
            		if(cancelled || (loader != null && loader.isCancelled())
            				|| (expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
            		} else if(pl != null) {
                    	Intent loadedIntent = new Intent();
                    	loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	currentPlaylist = pl;
                    	loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    	sendBroadcast(loadedIntent);
            		} else {
                    	Intent notLoadedIntent = new Intent();
                    	notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	notLoadedIntent.putExtra(EXTRA_STATUS,status.name());
                    	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    	sendBroadcast(notLoadedIntent);
            		}
            	}
            	else  {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	}
            } else if(ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Takes one snapshot of the static playlist, so the rest of this branch uses a
            	// single reference even if setCurrentPlaylist runs meanwhile.
            	Playlist original = currentPlaylist;
            	if(original != null) {
                	String playlistId = original.id;
                	// All four array ids must be supplied. The default of 0 is not a valid
                	// resource id for getStringArray.
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A save needs both the SAVE_AFTER_EXPANDING flag and a filename other than an
                	// empty one.
                	boolean save = (!"".equals(filename) && 
                			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                	
                	Playlist expandedPlaylist = null;
                	// A cancel that arrived before expansion started ends the branch here, before
                	// any expander exists.
                	if(cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null,original.id);
                    	return;
                	} else if(original != null) {
	                	Resources res = getResources();
	                    if(res != null) {
	                    	// The expander is stored in the field before expand runs, so a cancel
	                    	// that arrives during expansion can reach it.
	                    	expander = new Playlist.PlaylistExpander(original.id,
	                    			original.name);
	                    	if(expander != null) {
		                		String[] files = res.getStringArray(filesResId);
		                		String[] titles = res.getStringArray(titlesResId);
		                		String[] descs = res.getStringArray(descsResId);
		                		String[] types = res.getStringArray(typesResId);
		                    	
		                		// The expanded playlist keeps the original's category, format,
		                		// cache expiry and description. The constructor supplies its id
		                		// and name.
		                		expander.category = original.category;
		                		expander.format = original.format;
		                		expander.cacheExpiry = original.cacheExpiry;
		                		expander.description = original.description;
		                		expandedPlaylist = expander.expand(files, titles, descs, types).build();
	                    	}
		                }
            		}
                	
	            	// A cancel that came before the new expander is caught by the flag.
	            	if(cancelled || (expander != null && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	            	} else {
		            	if(expandedPlaylist != null) {
		            		// The status is set to EXPANDED before the broadcast. A requested save
		            		// then moves it on to SAVING, and after that to SAVED or ERROR_SAVING.
		            		setStatus(PlaylistStatus.EXPANDED);
	                    	
	            			if(expandedPlaylist != null) {
		                    	Intent expandedIntent = new Intent();
		                    	expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
		                    	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    	currentPlaylist = expandedPlaylist;
		                    	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                    	sendBroadcast(expandedIntent);
		                    }
	                    	if(save) {
	                    		// savePlaylist sends its own SAVED or ERROR broadcast, which
	                    		// follows the EXPANDED one.
	                    		savePlaylist(expandedPlaylist,filename);
	                    	}
		            	} else {
		            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		                	broadcastError(null, playlistId);
		            	}
	            	}
            	} else {
            		// With no current playlist, the error broadcast carries neither a filename nor
            		// an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null,null);
            	}
            } else if(ACTION_SAVE.equals(action)) {
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	setStatus(PlaylistStatus.SAVING);
            	// currentPlaylist may be null here, in which case savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
		}
	}
	
	/*
	 * Loads the playlist from the file and returns the reference, saving
	 * the resulting status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		// A new loader replaces the previous one, so onStartCommand and onDestroy cancel this load
		// rather than an old one.
		loader = new Playlist.PlaylistFile();
		if(loader != null) {
			try {
				// The time is read before loading, so the age is measured from when the load
				// began.
				long now = System.currentTimeMillis();
				loader.load(this,filename);	
				// A cancelled load returns null and leaves the status as LOADING.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Example: maxAge is 86400000 and the file timestamp is 90000000 ms before
					// now, so age 90000000 > maxAge gives STALE and pl stays null. A timestamp in
					// the future makes age negative and is also treated as stale.
					long age = now - loader.timestamp;
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				// A file that is not a playlist fails without an exception.
				if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			
		return pl;
	}

	/* 
	 * Gets the status saved in shared prefs.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Reads the same prefs file that setStatus writes, so a caller outside the service sees
		// the last stored status.
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PLAYLIST_STATUS_KEY)) {
			// The stored string must be an exact PlaylistStatus constant name, as setStatus writes
			// it.
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/* 
	 * Tells whether some kind of expansion operation is occurring.
	 */ 
	static boolean isExpanding(ContextWrapper context) {
		// Only EXPANDING counts. LOADING and SAVING return false.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/* 
	 * Tells whether some kind of loading or expansion operation is occurring.
	 */    
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/* 
	 * Tells whether some kind of save or expansion operation is occurring.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/* 
	 * Sets the status and saves it to shared prefs.
	 */
	private void setStatus(PlaylistStatus status) {
		
		// The field is updated first, because broadcastError reads this.status rather than a
		// parameter.
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PLAYLIST_STATUS_KEY, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}
	
	/*
	 * Broadcasts an intent containing the error status, the filename and the playlist ID.
	 */
	private void broadcastError(String filename, String playlistId) {
    	// The status comes from the field, so callers must call setStatus before this.
    	Intent notLoadedIntent = new Intent();
    	notLoadedIntent.setAction(BROADCAST_ACTION_ERROR);
    	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	notLoadedIntent.putExtra(EXTRA_STATUS,status.name());
    	if(filename != null) {
    		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if(playlistId != null) {
    		notLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	sendBroadcast(notLoadedIntent);
	}
	
	/*
	 * Saves the passed playlist.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist, or a missing or empty filename, goes straight to ERROR_SAVING.
		if(pl != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// The loader field is reused for the save. While status is SAVING, onDestroy leaves it
			// running.
			loader = new Playlist.PlaylistFile(pl);
			if(loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
            	Intent savedIntent = new Intent();
            	savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	savedIntent.putExtra(EXTRA_FILENAME, filename);
            	sendBroadcast(savedIntent);
            	// This return skips the error tail, so that tail runs only if a precondition
            	// failed or save threw.
            	return;
            } catch (IOException e) {
            	e.printStackTrace();
            }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	
	/*
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/*
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		// Installs a playlist that the next EXPAND or SAVE intent works on.
		currentPlaylist = pl;
	}
}
