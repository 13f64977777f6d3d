/*
 * Runs the app's audio download cache as an Android service: clients either bind through
 * ServiceBinder or send action intents, and each CacheFileLoader call is forwarded to an in-memory
 * AudioCacheMap. Downloads, cache saves and cache loads are handed to separate services
 * (FileDownloader, AudioCacheSaver and AudioCacheLoader) with startService. Their results come
 * back as broadcasts, caught by three inner receivers that onCreate registers and onDestroy
 * unregisters. The receivers update item states in the store, and the store's listener turns each
 * state change it reports into a STATUS_CHANGE broadcast plus a call to the client's listener.
 * Switching cache files is ordered: the current file is saved first, and the queued file is loaded
 * only when the saver reports back.
 */
package com.mivorio.dev695794.app748930;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every delegating method checks cacheStore for null because onDestroy sets it to null; after
 * that, getters return an empty string, NONE, false or CacheItem.empty(), and setters do nothing.
 */
public class AudioCacheService extends Service implements CacheFileLoader
{
	public AudioCacheService()
	{
		super();
		// The store exists from construction, so the delegating calls work even before onCreate
		// runs; onCreate replaces it only if it is null or the shared EMPTY instance.
		cacheStore = new AudioCacheMap();
	}
	
	@Override
	public final String getCacheDirectory()
	{
		return cacheStore!=null ? cacheStore.getCacheDirectory() : "";
	}

	@Override
	public final void setState( String fromUri, CacheItem.CacheState newstate )
	{
		if ( cacheStore!=null )
			cacheStore.setState( fromUri, newstate );
	}
	
	@Override
	public final void setFileName( String fromUri, String toPath )
	{
		if ( cacheStore!=null )
			cacheStore.setFileName( fromUri, toPath );
	}
	
	@Override
	public final void setPosition( String fromUri, int position )
	{
		if ( cacheStore!=null )
			cacheStore.setPosition( fromUri, position );
	}

	@Override
	public final void setDownloaded( String fromUri, boolean downloaded )
	{
		if ( cacheStore!=null )
			cacheStore.setDownloaded( fromUri, downloaded );
	}

	@Override
	public final void setPositionAndState( String fromUri, int position, CacheItem.CacheState cacheState )
	{
		if ( cacheStore!=null )
			cacheStore.setPositionAndState( fromUri, position, cacheState );
	}

	@Override
	public final CacheItem.CacheState getState( String fromUri )
	{
		return cacheStore!=null ? cacheStore.getState( fromUri ) : CacheItem.CacheState.NONE;
	}

	@Override
	public final boolean isDownloaded( String fromUri )
	{
		return cacheStore!=null ? cacheStore.isDownloaded( fromUri ) : false;
	}
	
	@Override
	public final boolean hasItem( String fromUri )
	{
		return cacheStore!=null ? cacheStore.hasItem( fromUri ) : false;
	}
	
	@Override
	public final String getFilePath( String fromUri )
	{
		return cacheStore!=null ? cacheStore.getFilePath( fromUri ) : "";
	}
	
	@Override
	public final String getFileName( String fromUri )
	{
		return cacheStore!=null ? cacheStore.getFileName( fromUri ) : "";
	}
	
	@Override
	public final String createFileName( String fromUri )
	{
		return cacheStore!=null ? cacheStore.createFileName( fromUri ) : "";
	}
	
	@Override
	public final CacheItem getItem( String fromUri )
	{
		return cacheStore!=null ? cacheStore.getItem( fromUri ) : CacheItem.empty();
	}

	@Override
	public final void setListener( CacheListener listener )
	{
		this.listener = listener;
	}
	
	/**
	 * Hands the whole store to AudioCacheSaver as a parcelable extra, together with the target
	 * name. The cast holds because every store assigned in this class is an AudioCacheMap. The
	 * check against savingFileName drops a second request for the same file while the first is
	 * still outstanding, but a save to a different name still starts. savingFileName is cleared
	 * only when the saver receiver sees SAVED, CANCELLED or ERROR for that name.
	 */
	private void saveCache( String fileName )
	{
		if ( ( fileName==null ) || ( fileName.length()<=0 ) )
			return;
		if ( ( cacheStore!=null )&&( !fileName.equals(savingFileName) ) )
		{
			Intent saverIntent = new Intent( this, AudioCacheSaver.class );
			saverIntent.putExtra( "com.mivorio.dev695794.app748930.extra.AUDIO_CACHE", (AudioCacheMap)cacheStore );
			saverIntent.putExtra( "com.mivorio.dev695794.app748930.extra.FILENAME", fileName );

			saving = true;
			savingFileName = fileName;
			startService( saverIntent );
		}
	}
	
	/**
	 * Returns true when a download was started or the file was already on disk, and false for an
	 * empty URI, a missing store or an unavailable cache. For example, with overwrite false, an
	 * item marked downloaded and its file present, the item is set to READY and ALREADY_IN_CACHE
	 * is broadcast with no network work. If the item is marked downloaded but its file is gone,
	 * the code falls through to a fresh download.
	 */
	public final boolean download( String fromUri, boolean overwrite, boolean autoPlay )
	{
		if ( ( cacheStore==null )||( fromUri==null )||( fromUri.length()<=0 ) )
			return false;
		
		if ( ( overwrite==false )&&( cacheStore.isDownloaded( fromUri ) ) )
		{
			String toPath = cacheStore.getFilePath( fromUri );
			File existing = new File( toPath );
			if ( existing.exists() )
			{
				cacheStore.setState( fromUri, CacheItem.CacheState.READY );
				Intent intent = new Intent();
				intent.setAction( "com.mivorio.dev695794.app748930.AudioCache.broadcast.ALREADY_IN_CACHE" );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra( "com.mivorio.dev695794.app748930.extra.FROM_URI", fromUri );
				intent.putExtra( "com.mivorio.dev695794.app748930.extra.TO_PATH", toPath );
				intent.putExtra( "com.mivorio.dev695794.app748930.extra.AUTOPLAY", autoPlay );
				sendBroadcast( intent );
				return true;
			}
		}

		if ( !CachePrefs.isCacheAvailable() )
			return false;
		
		// QUEUED is set before the downloader starts; cancelDownload ignores items in this state,
		// so only a download the downloader has reported as DOWNLOADING can be cancelled.
		cacheStore.setState( fromUri, CacheItem.CacheState.QUEUED );
		
		File dir = new File(cacheStore.getCacheDirectory());
		// The result of mkdirs is not checked, because the directory may already exist.
		dir.mkdirs();

		// The new name is stored before getFilePath is called, so the TO_PATH extra is read after
		// the name is set.
		String finalName = cacheStore.createFileName( fromUri );
		cacheStore.setFileName( fromUri, finalName );
		
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra( "com.mivorio.dev695794.app748930.extra.FROM_URI", fromUri );
		intent.putExtra( "com.mivorio.dev695794.app748930.extra.TO_PATH", cacheStore.getFilePath( fromUri ) );
		intent.putExtra( "com.mivorio.dev695794.app748930.extra.ACCEPT_HEADER", "audio/*" );
		intent.putExtra( "com.mivorio.dev695794.app748930.extra.AUTOPLAY", autoPlay );
		// The downloader is always told not to overwrite. The caller's overwrite flag only decides
		// whether the already-cached shortcut above is skipped.
		intent.putExtra( "com.mivorio.dev695794.app748930.extra.OVERWRITE", false );
		
		ArrayList<String> badTypes = new ArrayList<String>();
		badTypes.add( "text/html" );
		intent.putStringArrayListExtra( "com.mivorio.dev695794.app748930.extra.UNACCEPTABLE_MIME_TYPES", badTypes );
		
		startService( intent );
		return true;
	}
	
	/**
	 * Only a DOWNLOADING item leads to a CANCEL intent for FileDownloader; QUEUED and every other
	 * state return without effect. The item is moved to CANCELLED only later, when the
	 * downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
	 */
	public final void cancelDownload( String fromUri )
	{
		if ( ( cacheStore==null )||( fromUri==null )||( fromUri.length()<=0 ) )
			return;

		CacheItem.CacheState cacheState = cacheStore.getState( fromUri );
		if ( cacheState==CacheItem.CacheState.QUEUED )
			return;

		if ( cacheState==CacheItem.CacheState.DOWNLOADING )
		{
			Intent downloadCancel = new Intent("com.mivorio.dev695794.app748930.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			downloadCancel.putExtra( "com.mivorio.dev695794.app748930.extra.FROM_URI", fromUri );
			startService( downloadCancel );
		}
	}
	
	/**
	 * A true result means the deletion was handled or started, not that the file is gone. When the
	 * file exists, DeleteFileTask deletes it asynchronously and the callback broadcasts DELETED or
	 * ERROR; when the file is already missing, the item is reset right away. False covers bad
	 * input, an unavailable cache and items not marked downloaded.
	 */
	public final boolean deleteCachedFile( final String fromUri )
	{
		if ( ( cacheStore==null )||( fromUri==null )||( fromUri.length()<=0 ) )
			return false;

		if ( !CachePrefs.isCacheAvailable() )
			return false;

		if ( !cacheStore.isDownloaded(fromUri) )
			return false;
		
		final String toPath = cacheStore.getFilePath( fromUri );
		// With no stored path there is nothing to delete, so true is returned and the item's state
		// is left unchanged.
		if ( ( toPath==null )||( toPath.length()<=0 ) )
			return true;
		
		File file = new File(toPath);
		if ( file.exists() )
		{
			DeleteFileTask deleteFileTask = new DeleteFileTask( new DeleteFileTask.DeleteFileCallback()
			{
				@Override
				public final void onDeleteFinished( boolean deleted )
				{
					// A file that was deleted goes back to READY with downloaded false, so it can
					// be downloaded again. The service's own setters are used, since the store is
					// gone once the service is destroyed.
					if ( deleted )
					{
						setDownloaded( fromUri, false );
						setState( fromUri, CacheItem.CacheState.READY );
						
						Intent intent = new Intent();
						intent.setAction( "com.mivorio.dev695794.app748930.AudioCache.broadcast.DELETED" );
						intent.addCategory( Intent.CATEGORY_DEFAULT );
						intent.putExtra( "com.mivorio.dev695794.app748930.extra.FROM_URI", fromUri );
						intent.putExtra( "com.mivorio.dev695794.app748930.extra.TO_PATH", toPath );
						sendBroadcast( intent );
					}
					else
					{
						String errMsg = getString( R.string.unable_to_delete_file, toPath );
						
						Intent intent = new Intent();
						intent.setAction( "com.mivorio.dev695794.app748930.AudioCache.broadcast.ERROR" );
						intent.addCategory( Intent.CATEGORY_DEFAULT );
						intent.putExtra( "com.mivorio.dev695794.app748930.extra.ERROR_MESSAGE", errMsg );
						intent.putExtra( "com.mivorio.dev695794.app748930.extra.FILE", fromUri );
						sendBroadcast( intent );
					}
				}
			});
			deleteFileTask.execute( toPath );

		}
		else
		{
			// The file is already missing, so the item is reset at once with no task and no
			// DELETED broadcast.
			cacheStore.setDownloaded( fromUri, false );
			cacheStore.setState( fromUri, CacheItem.CacheState.READY );
		}
		return true;
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		// Bound clients get this service as a CacheFileLoader, so their calls go through the same
		// null-checked delegates.
		return new ServiceBinder<CacheFileLoader>( this );
	}

	@Override
	public void onCreate()
	{
		if ( ( cacheStore==null )||( cacheStore==AudioCacheMap.EMPTY ) )
			cacheStore = new AudioCacheMap();
		
		// Each state change is broadcast first, then passed to the client's listener, if one is
		// set.
		cacheStore.setListener( new CacheFileLoader.CacheListener()
		{
			@Override
			public final void onStateChanged( String fromUri, CacheItem.CacheState cacheState )
			{
				broadcastStatus( fromUri, cacheState );
				if ( listener!=null )
					listener.onStateChanged( fromUri, cacheState );
			}
		});

		// Each receiver is registered only when its field is null, so a receiver is never
		// registered twice; onDestroy nulls the fields after unregistering them.
		if ( downloaderReceiver==null )
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev695794.app748930.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction( "com.mivorio.dev695794.app748930.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.mivorio.dev695794.app748930.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.mivorio.dev695794.app748930.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			downloaderReceiver = new FileDownloaderReceiver();
			if ( downloaderReceiver!=null )
				registerAppReceiver(downloaderReceiver, filter);
		}
		
		if ( saverReceiver==null )
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev695794.app748930.AudioCacheSaver.broadcast.SAVED");
			filter.addAction( "com.mivorio.dev695794.app748930.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "com.mivorio.dev695794.app748930.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			saverReceiver = new AudioCacheSaverReceiver();
			if ( saverReceiver!=null )
			{
				registerAppReceiver(saverReceiver, filter);
				// Save tracking starts out idle, so the first saveCache call is never mistaken for
				// a duplicate.
				saving = false;
				savingFileName = "";
			}
		}
		
		if ( loaderReceiver==null )
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev695794.app748930.AudioCacheLoader.broadcast.LOADED");
			filter.addAction( "com.mivorio.dev695794.app748930.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "com.mivorio.dev695794.app748930.AudioCacheLoader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			loaderReceiver = new AudioCacheLoaderReceiver();
			if ( loaderReceiver!=null )
			{
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * From Android 13 (TIRAMISU) on, registration takes an export flag; RECEIVER_NOT_EXPORTED
	 * keeps these receivers from getting broadcasts sent by other apps.
	 */
	private void registerAppReceiver( BroadcastReceiver receiver, IntentFilter filter )
	{
		if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU )
			registerReceiver( receiver, filter, Context.RECEIVER_NOT_EXPORTED );
		else
			registerReceiver( receiver, filter );
	}

	/**
	 * Receivers are unregistered before the final save, so the result of that save is never seen
	 * here. Clearing savingFileName first stops saveCache from treating the final save as a
	 * duplicate. If no cache file was ever loaded, cacheFileName is empty and saveCache returns at
	 * once. The store is dropped last, so the delegates return their defaults from then on.
	 */
	@Override
	public void onDestroy()
	{
		if ( downloaderReceiver!=null )
		{
			unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}
		
		if ( saverReceiver!=null )
		{
			unregisterReceiver( saverReceiver );
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		
		if ( loaderReceiver!=null )
		{
			unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		saveCache( cacheFileName );
		
		if ( cacheStore!=null )
			cacheStore.setListener((CacheListener)null);

		cacheStore = null;
	}

	/**
	 * Dispatches on the intent's action. START and SET_ITEM only start the service. SAVE_CACHE and
	 * LOAD_CACHE fall back to the default file name when FILENAME is missing or empty.
	 * START_NOT_STICKY means the system does not recreate the service after killing it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		String action = intent.getAction();
		if ( action.equals("com.mivorio.dev695794.app748930.AudioCache.action.START") )
		{
		}
		else if ( action.equals("com.mivorio.dev695794.app748930.AudioCache.action.SAVE_CACHE") )
		{
			String fileName = intent.getStringExtra( "com.mivorio.dev695794.app748930.extra.FILENAME" );
			if ( ( fileName==null )||( fileName.length()==0 ) )
				fileName = "com.mivorio.dev695794.app748930_cache.dat";
			saveCache( fileName );
		}
		else if ( action.equals("com.mivorio.dev695794.app748930.AudioCache.action.LOAD_CACHE") )
		{
			String fileName = intent.getStringExtra( "com.mivorio.dev695794.app748930.extra.FILENAME" );
			if ( ( fileName==null )||( fileName.length()==0 ) )
				fileName = "com.mivorio.dev695794.app748930_cache.dat";
			loadCache( fileName );
		}
		else if ( action.equals("com.mivorio.dev695794.app748930.AudioCache.action.SET_ITEM") )
		{
			// Nothing to do for this action.
		}
		else if ( action.equals("com.mivorio.dev695794.app748930.AudioCache.action.DOWNLOAD") )
		{
			String fromUri = intent.getStringExtra( "com.mivorio.dev695794.app748930.extra.FROM_URI" );
			boolean overwrite = intent.getBooleanExtra( "com.mivorio.dev695794.app748930.extra.OVERWRITE", false );
			boolean autoPlay = intent.getBooleanExtra( "com.mivorio.dev695794.app748930.extra.AUTOPLAY", false );

			if ( ( fromUri!=null )&&( fromUri.length()>0 ) )
			{
				download( fromUri, overwrite, autoPlay );
			}
		}
		else if ( action.equals("com.mivorio.dev695794.app748930.AudioCache.action.DELETE") )
		{
			String fromUri = intent.getStringExtra( "com.mivorio.dev695794.app748930.extra.FROM_URI" );

			if ( ( fromUri!=null )&&( fromUri.length()>0 ) )
			{
				deleteCachedFile( fromUri );
			}
		}
		
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;  // Request onRebind
	}

	/**
	 * The state is sent as its enum name string, and the URI is sent under the FILE extra.
	 */
	final void broadcastStatus( String fromUri, CacheItem.CacheState cacheState )
	{
		Intent notifyClients = new Intent();
		notifyClients.setAction( "com.mivorio.dev695794.app748930.AudioCache.broadcast.STATUS_CHANGE" );
		notifyClients.addCategory( Intent.CATEGORY_DEFAULT );
		notifyClients.putExtra( "com.mivorio.dev695794.app748930.extra.STATUS", cacheState.name() );
		notifyClients.putExtra( "com.mivorio.dev695794.app748930.extra.FILE", fromUri );
		sendBroadcast( notifyClients );
	}

	final void broadcastError()
	{
		String errMsg = "";
		
		Intent intent = new Intent();
		intent.setAction( "com.mivorio.dev695794.app748930.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.mivorio.dev695794.app748930.extra.FILE", errMsg );
		sendBroadcast( intent );
	}
	
	/**
	 * The cancelled save or load is identified by its file name under the FILENAME extra.
	 */
	final void broadcastCancelled( String fromUri )
	{
		Intent intent = new Intent();
		intent.setAction( "com.mivorio.dev695794.app748930.AudioCache.broadcast.CANCELLED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.mivorio.dev695794.app748930.extra.FILENAME", fromUri );
		sendBroadcast( intent );
	}
	
	private final Handler handler = new Handler();
	/**
	 * Typed as the interface but always holds an AudioCacheMap. It is replaced as a whole when the
	 * loader delivers a new map, and it is null after onDestroy.
	 */
	private CacheFileLoader cacheStore;
	/**
	 * The one client listener, replaced by each setListener call and called after the
	 * STATUS_CHANGE broadcast for each state change.
	 */
	private CacheListener listener = null;
	private FileDownloaderReceiver downloaderReceiver = null;

	/**
	 * Turns FileDownloader broadcasts into store states and rebroadcasts them under AudioCache
	 * actions. Each branch acts only for a URI the current store holds, so results for items
	 * missing from a newly loaded cache file are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ( "com.mivorio.dev695794.app748930.FileDownloader.broadcast.DOWNLOADING".equals(action) )
			{
				boolean extract = false;
				
				String fromUri = intent.getStringExtra( "com.mivorio.dev695794.app748930.extra.FROM_URI" );

				if ( ( fromUri!=null )&&( fromUri.length()>0 )&&( cacheStore.hasItem(fromUri) ) )
				{
					extract = true;
				}

				if ( extract )
				{
					String toPath = intent.getStringExtra( "com.mivorio.dev695794.app748930.extra.TO_PATH" );
					cacheStore.setState( fromUri, CacheItem.CacheState.DOWNLOADING );
					
					Intent broadcast = new Intent();
					broadcast.setAction( "com.mivorio.dev695794.app748930.AudioCache.broadcast.DOWNLOADING" );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					broadcast.putExtra( "com.mivorio.dev695794.app748930.extra.FROM_URI", fromUri );
					broadcast.putExtra( "com.mivorio.dev695794.app748930.extra.TO_PATH", toPath );
					sendBroadcast( broadcast );
				}
			}
			
			if ( "com.mivorio.dev695794.app748930.FileDownloader.broadcast.DOWNLOADED".equals(action) )
			{
				boolean extract = false;
				
				String fromUri = intent.getStringExtra( "com.mivorio.dev695794.app748930.extra.FROM_URI" );

				if ( ( fromUri!=null )&&( fromUri.length()>0 )&&( cacheStore.hasItem(fromUri) ) )
				{
					extract = true;
				}

				if ( extract )
				{
					String toPath = intent.getStringExtra( "com.mivorio.dev695794.app748930.extra.TO_PATH" );
					// The downloaded flag is stored before the state changes to DOWNLOADED, so the
					// flag is already set when that state is reported.
					cacheStore.setDownloaded( fromUri, true );
					cacheStore.setState( fromUri, CacheItem.CacheState.DOWNLOADED );
					boolean autoPlay = intent.getBooleanExtra( "com.mivorio.dev695794.app748930.extra.AUTOPLAY", false );

					Intent broadcast = new Intent();
					broadcast.setAction( "com.mivorio.dev695794.app748930.AudioCache.broadcast.DOWNLOADED" );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					broadcast.putExtra( "com.mivorio.dev695794.app748930.extra.FROM_URI", fromUri );
					broadcast.putExtra( "com.mivorio.dev695794.app748930.extra.TO_PATH", toPath );
					broadcast.putExtra( "com.mivorio.dev695794.app748930.extra.AUTOPLAY", autoPlay );
					sendBroadcast( broadcast );
				}
			}
			else if ( "com.mivorio.dev695794.app748930.FileDownloader.broadcast.CANCELLED".equals(action) )
			{
				String fromUri = intent.getStringExtra( "com.mivorio.dev695794.app748930.extra.FROM_URI" );

				if ( ( fromUri!=null )&&( fromUri.length()>0 )&&( cacheStore.hasItem(fromUri) ) )
				{
					cacheStore.setState( fromUri, CacheItem.CacheState.CANCELLED );
				}
			}
			else if ( "com.mivorio.dev695794.app748930.FileDownloader.broadcast.ERROR".equals(action) )
			{
				String fromUri = intent.getStringExtra( "com.mivorio.dev695794.app748930.extra.FROM_URI" );

				if ( ( fromUri!=null )&&( fromUri.length()>0 )&&( cacheStore.hasItem(fromUri) ) )
				{
					// The item is marked ERROR first. The downloader's message is then forwarded
					// under FILE, or broadcastError is used when no message came with it.
					cacheStore.setState( fromUri, CacheItem.CacheState.ERROR );
					
					String errMsg = intent.getStringExtra( "com.mivorio.dev695794.app748930.extra.ERROR_MESSAGE" );

					if ( ( errMsg!=null )&&( errMsg.length()>0 ) )
					{
						Intent intent2 = new Intent();
						intent2.setAction( "com.mivorio.dev695794.app748930.AudioCache.broadcast.ERROR" );
						intent2.addCategory( Intent.CATEGORY_DEFAULT );
						intent2.putExtra( "com.mivorio.dev695794.app748930.extra.FILE", errMsg );
						sendBroadcast( intent2 );
					}
					else
						broadcastError();
				}
			}
		}
	};

	private AudioCacheSaverReceiver saverReceiver = null;
	/**
	 * Set when a save starts and cleared when it ends. savingFileName holds the name of the save
	 * in progress, or an empty string when there is none.
	 */
	private boolean saving;
	private String savingFileName;

	/**
	 * Each outcome (SAVED, CANCELLED or ERROR) that matches the save in progress ends that save
	 * and then starts loading pendingFileName if one is queued. This finishes the save-then-load
	 * order that queueFile starts. Broadcasts for other names are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ( "com.mivorio.dev695794.app748930.AudioCacheSaver.broadcast.SAVED".equals(action) )
			{
				String fileName = intent.getStringExtra( "com.mivorio.dev695794.app748930.extra.FILENAME" );
				if ( ( fileName!=null )&&( fileName.equals(savingFileName) ) )
				{
					Intent broadcast = new Intent();
					broadcast.setAction( "com.mivorio.dev695794.app748930.AudioCache.broadcast.SAVED" );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					broadcast.putExtra( "com.mivorio.dev695794.app748930.extra.FILENAME", fileName );
					sendBroadcast( broadcast );
					saving = false;
					savingFileName = "";

					if ( ( pendingFileName!=null )&&( pendingFileName.length()>0 ) )
					{
						loadCache( pendingFileName );
						// Cleared after loadCache runs. If loadCache skipped the file because the
						// same load was already running, the request is still dropped here.
						pendingFileName = "";
					}
				}
			}
			else if ( "com.mivorio.dev695794.app748930.AudioCacheSaver.broadcast.CANCELLED".equals(action) )
			{
				String fileName = intent.getStringExtra( "com.mivorio.dev695794.app748930.extra.FILENAME" );
				if ( ( fileName!=null )&&( fileName.equals(savingFileName) ) )
				{
					broadcastCancelled(fileName);
					saving = false;
					savingFileName = "";

					if ( ( pendingFileName!=null )&&( pendingFileName.length()>0 ) )
					{
						loadCache( pendingFileName );
						pendingFileName = "";
					}
				}
			}
			else if ( "com.mivorio.dev695794.app748930.AudioCacheSaver.broadcast.ERROR".equals(action) )
			{
				String fileName = intent.getStringExtra( "com.mivorio.dev695794.app748930.extra.FILENAME" );
				if ( ( fileName!=null )&&( fileName.equals(savingFileName) ) )
				{
					broadcastError();
					saving = false;
					savingFileName = "";

					if ( ( pendingFileName!=null )&&( pendingFileName.length()>0 ) )
					{
						loadCache( pendingFileName );
						pendingFileName = "";
					}
				}
			}
		}
	};

	private AudioCacheLoaderReceiver loaderReceiver = null;
	private boolean loading;
	/**
	 * Loading is tracked the same way as saving: loadingFileName names the load in progress, or is
	 * empty, and it both blocks duplicate loads and matches the loader's result broadcasts.
	 */
	private String loadingFileName;
	
	/**
	 * Starts AudioCacheLoader for the file unless the same file is already loading. The loaded map
	 * arrives later in the LOADED broadcast, so the store is not replaced here.
	 */
	final void loadCache( String fileName )
	{
		if ( ( fileName==null )||( fileName.length()<=0 ) )
			return;
		
		if ( ( cacheStore!=null )&&( !fileName.equals(loadingFileName) ) )
		{
			Intent loaderIntent = new Intent( this, AudioCacheLoader.class );
			loaderIntent.putExtra( "com.mivorio.dev695794.app748930.extra.FILENAME", fileName );

			loading = true;
			loadingFileName = fileName;
			startService( loaderIntent );
			
			if ( fileName.equals(pendingFileName) )
				pendingFileName = "";
		}
	}

	/**
	 * On LOADED, the store is replaced by the map carried in the broadcast. The old store is
	 * dropped without being saved, which is why queueFile saves it first. CANCELLED and ERROR keep
	 * the current store and cacheFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ( "com.mivorio.dev695794.app748930.AudioCacheLoader.broadcast.LOADED".equals(action) )
			{
				String fileName = intent.getStringExtra( "com.mivorio.dev695794.app748930.extra.FILENAME" );
				if ( ( fileName!=null )&&( fileName.equals(loadingFileName) ) )
				{
					cacheFileName = fileName;
					// The new store becomes the target of every delegate call from here on, and
					// cacheFileName now names the file it will be saved back to.
					cacheStore = (AudioCacheMap)intent.getParcelableExtra( "com.mivorio.dev695794.app748930.extra.AUDIO_CACHE" );

					if ( fileName.equals(pendingFileName) )
						pendingFileName = "";

					// The parcelled map arrives without a listener, so the same forwarding
					// listener that onCreate attaches is set again; without it, state changes
					// would stop being broadcast.
					cacheStore.setListener(new CacheListener()
					{
						@Override
						public final void onStateChanged( String fromUri, CacheItem.CacheState cacheState )
						{
							broadcastStatus( fromUri, cacheState );
							if ( listener!=null )
								listener.onStateChanged( fromUri, cacheState );
						}
					});
					
					Intent broadcast = new Intent();
					broadcast.setAction( "com.mivorio.dev695794.app748930.AudioCache.broadcast.LOADED" );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					broadcast.putExtra( "com.mivorio.dev695794.app748930.extra.FILENAME", fileName );
					sendBroadcast( broadcast );

					loading = false;
					loadingFileName = "";
				}
			}
			else if ( "com.mivorio.dev695794.app748930.AudioCacheLoader.broadcast.CANCELLED".equals(action) )
			{
				String fileName = intent.getStringExtra( "com.mivorio.dev695794.app748930.extra.FILENAME" );
				if ( ( fileName!=null )&&( fileName.equals(loadingFileName) ) )
				{
					broadcastCancelled(fileName);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ( "com.mivorio.dev695794.app748930.AudioCacheLoader.broadcast.ERROR".equals(action) )
			{
				String fileName = intent.getStringExtra( "com.mivorio.dev695794.app748930.extra.FILENAME" );
				if ( ( fileName!=null )&&( fileName.equals(loadingFileName) ) )
				{
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	};

	/**
	 * Names the file the current store was loaded from, and stays empty until a load completes.
	 * While it is empty, queueFile loads directly and onDestroy saves nothing.
	 */
	private String cacheFileName = "";
	/**
	 * The file waiting for the current save to finish before it is loaded; empty when nothing is
	 * queued.
	 */
	private String pendingFileName = "";
	
	// Saves the current cache first when another cache file is requested, then loads it.
	public final void queueFile( String fileName )
	{
		// An empty name is ignored.
		if ( fileName.length()>0 )
		{
			if ( ( cacheFileName==null )||( cacheFileName.length()==0 ) )
				loadCache( fileName );
			else
			{
				// For example, with a.dat loaded, queueFile("b.dat") records b.dat as pending and
				// saves a.dat; when the saver reports on a.dat, loadCache("b.dat") runs. Asking
				// for a.dat again only clears any pending request.
				if ( !fileName.equals(cacheFileName) )
				{
					pendingFileName = fileName;
					saveCache( cacheFileName );
				}
				else
					pendingFileName = "";
			}
		}
	}
}
