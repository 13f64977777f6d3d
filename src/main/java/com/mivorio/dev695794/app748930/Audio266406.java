/*
 * Shows a list of audio tracks, plays them through a bound AudioService and mirrors the service's
 * state in a control bar with a seek bar, play and pause buttons, times and shuffle and repeat
 * indicators. The playlist is either built at once from resource arrays or, when those arrays make
 * it expandable, loaded, expanded and saved by the Audio266406_PlaylistManager service, whose
 * results come back as broadcasts to PlaylistManagerReceiver. onStart binds the player and
 * registers three receivers, and onStop saves, unbinds and unregisters them. Shuffle and repeat
 * choices live in a shared preferences file and are reapplied to each playlist that replaces the
 * current one.
 */
package com.mivorio.dev695794.app748930;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the two TrackListAdapter callbacks, so row taps reach onTrackSelected and long
 * presses reach onCreateTrackContextMenu; refreshTrackList hands this activity to the adapter for
 * both.
 */
public class Audio266406 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.OnTrackPlayListener, TrackListAdapter.OnContextMenuCreator {
  /**
   * Ids for managed dialogs: showDialog creates each one once through onCreateDialog and refills
   * it in onPrepareDialog on every show, while removeDialog makes the next show build a fresh one.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Request code for the system write-settings screen, matched in onActivityResult; it stays apart
   * from the storage permission request codes 1 to 3 that saveToStorageWithPermission uses.
   */
  static final int REQUEST_WRITE_SETTINGS = 50;

  private static boolean defaultFlag = true;

  /**
   * Static, so all instances share one helper for the isParentReachable check.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private AudioService audioService;
  /**
   * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
   * bindService is called; onStart checks both so a bind still in flight is not repeated, and
   * onStop unbinds when either is set.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * The activity's own playlist; it can be swapped for the service's instance when both describe
   * the same list, or for the one the playlist manager publishes.
   */
  private Playlist playlist;
  private CacheFileLoader cacheObserver;
  /**
   * Ringtone type (1 ringtone, 2 notification, 3 alarm) and row index carried across the
   * write-settings screen and the storage permission prompt; -1 means nothing is pending, and the
   * refusal and cancel paths reset both.
   */
  private int pendingRingtoneType = -1;
  private int pendingItemIndex = -1;
  /**
   * Player mode reread from PodcastPreferences on each onStart.
   */
  private PlayerMode streamMode = PlayerMode.STREAM;

  /**
   * True when the resource arrays describe a playlist the manager must expand; it selects the
   * load, expand and save path and is kept in the saved instance state.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next onServiceConnected or refreshTrackList with both playlist and service
   * present starts track 0 and clears it; onCreate resets it to false.
   */
  private boolean pendingExpand;
  /**
   * Refresh entry of the options menu, null while the menu is absent or has no refresh entry;
   * showRefreshSpinner and hideRefreshSpinner swap its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can apply it;
   * it is saved across recreation.
   */
  private boolean refreshSpinnerPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh entry; onCreate sets it for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainingConfig;

  /**
   * One Toast reused by showToast, so a new message replaces the text of the previous one instead
   * of creating another toast.
   */
  private Toast toast = null;

  /**
   * Tint for the playback controls and the active shuffle or repeat indicator; applyTheme replaces
   * this starting value.
   */
  private int tintColor = -536870913;
  /**
   * Weaker tint for inactive shuffle and repeat indicators, derived from tintColor in applyTheme.
   */
  private int indicatorTintColor = -536870913;

  /**
   * Running cache sync task, if any; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheCheckTask;
  /**
   * Set only by cacheConnection; while it is null the cache actions in onContextItemSelected fall
   * back to starting AudioCacheService with an intent.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Gates for the context menu entries and for their handlers in onContextItemSelected; ringtone,
   * notification and alarm start off, sharing starts on.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * Whether onCreateOptionsMenu pins the share action to the bar or removes it.
   */
  private boolean shareMenuVisible = true;

  // UI Elements
  private SeekBar seekBar;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private View trackInfoView;

  /**
   * Phase of the blinking current-time label, flipped by blinkTimer on each tick.
   */
  private boolean blinkVisible = false;

  /**
   * Created with the activity, so runnables posted to it run on the thread that built the
   * activity; showTrackInfo and the track info error paths post through it.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation captured once in onCreate.
   */
  private int displayRotation = -1;

  /**
   * Index passed to AppInfoHelper to name the app in share text; -1 until onCreate resolves it.
   */
  int themeIndex = -1;

  private int toolbarColor;
  /**
   * Text last shown as the track title, kept even while the title view is absent and saved in the
   * instance state so onCreate can put it back.
   */
  private String statusText;

  /**
   * Track info dialog state, held in fields and in the saved instance state so the dialog can be
   * refilled after recreation; trackInfoItem is the item whose look-up is pending.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared by isNewHtml to decide whether a live stream's metadata is fetched again; volatile,
   * so a write on any thread is visible to the thread that reads it.
   */
  volatile String lastBadHtml;
  /**
   * True while the track info dialog is up; its OK button and cancel clear it.
   */
  boolean showingTrackInfo;

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isParentReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio266406_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * A title color of -1 leaves the controls background alone; the body color goes to applyTheme,
   * where -1 means resolve the tint from the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
    if (titleTextColor != -1) {
      toolbarColor = titleTextColor;
      LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyTheme(bodyTextColor);
  }

  /**
   * Inflates the controls, wires their clicks, prepares the list and restores saved track info and
   * refresh state, then picks one of three playlist paths: wait for a busy manager, ask the
   * manager to load a saved expandable playlist, or build the playlist at once from resources.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio266406_activity_title);

    // music_controls starts as a ViewStub; setInflatedId(View.NO_ID) lets the inflated root keep
    // whatever id its own layout declares instead of taking the stub's id.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      // A stub that inflates nothing is hidden so it takes no space.
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Button fields may already hold views; each lookup and listener is null-checked so a layout
    // without one of the controls still works.
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The recycler has no null check, so the layout must contain R.id.recycler.
    recyclerView = findViewById(R.id.recycler);
    // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so row
    // updates skip a relayout of the list itself.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // themeIndex keeps an already set value; -1 means unset.
    if (themeIndex == -1) {
      themeIndex = AppInfoHelper.getAppNameId(this);
    }

    boolean hasTrackInfo = false;
    // Restores the fields written by onSaveInstanceState under the same keys; a missing string key
    // gives null, a missing boolean false and the scroll offset 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A pending look-up or an open dialog later makes loadPlaylistIfStale use a maximum age of
      // 0.
      hasTrackInfo = (trackInfoItem != null) || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Puts the last title back only when one was saved.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // A recreated activity drops any earlier request to start track 0.
    pendingExpand = false;

    // While the manager is loading or expanding, no new request is sent, since its broadcast will
    // deliver the playlist. Expandability is computed here only on a fresh start, as it was not
    // restored; the spinner appears only while expanding.
    if (Audio266406_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio266406_track_types, R.array.Audio266406_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio266406_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }
    else {
      // With the manager idle, an expandable playlist goes through loadPlaylistIfStale and arrives
      // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a non-expandable one is built right here.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio266406_track_types, R.array.Audio266406_track_files);
      if (playlistExpandable) {
        // Example: a plain launch passes 86400000 ms, the same one-day age onRestart uses, while
        // restoring a track info dialog or a pending look-up passes 0.
        long maxAgeMillis = (showingTrackInfo || hasTrackInfo) ? 0L : 86400000L;
        needRefreshAction = true;
        loadPlaylistIfStale(maxAgeMillis);
      }
      else {
        // Builds from the four resource arrays under a fixed key, with shuffle and repeat taken
        // from preferences rather than resources, then attaches or updates the adapter through
        // refreshTrackList.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio266406/playlist_748930_695794_266406";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio266406_track_files, R.array.Audio266406_track_titles, R.array.Audio266406_track_descriptions, R.array.Audio266406_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = loadPlaylistMode();
        resourceBuilder.repeatMode = loadRepeatMode();
        resourceBuilder.className = getClass().getName();
        playlist = resourceBuilder.build();
        refreshTrackList();
      }
    }

    // this makes the hardware volume control keys work appropriately
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Ads
    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdManager.showAd(this, adLayout);

    // Rotation read once from the default display.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyTheme take the tint from the toolbar theme until onToolbarSwatchReady supplies
    // a color.
    applyTheme(-1);
  }

  /**
   * Runs on each start after onStop tore everything down: rereads the player mode, binds the
   * player, registers the receivers and refreshes the controls.
   */
  @Override
  protected void onStart() {
    super.onStart();

    streamMode = PodcastPreferences.getPlayerMode(this);

    // The bind intent carries START with player type 0, the same type the play button sends.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;

      Intent intent = new Intent("com.mivorio.dev695794.app748930.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev695794.app748930.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null; onStop unregisters and nulls all
    // three, so registrations pair with stops.
    if (audioReceiver == null) {
      // AudioServiceReceiver hears state, now-playing text, position, track and error broadcasts.
      IntentFilter filter = new IntentFilter("com.mivorio.dev695794.app748930.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev695794.app748930.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev695794.app748930.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev695794.app748930.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev695794.app748930.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      // Results from SetRingtoneService: success and error.
      IntentFilter filter = new IntentFilter("com.mivorio.dev695794.app748930.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev695794.app748930.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      // Playlist manager results: loaded, not loaded, saved, expanded and error.
      IntentFilter filter = new IntentFilter("com.mivorio.dev695794.app748930.Audio266406.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev695794.app748930.Audio266406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev695794.app748930.Audio266406.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev695794.app748930.Audio266406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev695794.app748930.Audio266406.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    // Uses whatever service reference survived onStop; onServiceConnected refreshes again once the
    // new bind completes.
    updateSeekBar();
  }

  /**
   * Acts only for expandable playlists: an EXPANDED status expands again, a SAVED status reloads
   * when older than one day, and any other status leaves the playlist as is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio266406_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(86400000L); // 24 hours
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Stores the list scroll position, playback state and current index while the activity can still
   * write them.
   */
  @Override
  protected void onPause() {
    super.onPause();

    savePlaybackPosition();
    retainingConfig = false;
  }

  /**
   * Saves the expandable playlist unless the manager is already saving or expanding, so two writes
   * do not overlap, then cancels the cache task, unbinds the player and unregisters every
   * receiver.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio266406_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancel any existing task
    if (cacheCheckTask != null) {
      cacheCheckTask.cancel(true);
      cacheCheckTask = null;
    }

    // Unbinds when either flag is set, which also covers a bind whose connection never arrived.
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Don't keep references to views for long
    trackTitleView = null;
    seekBar = null;
    hideRefreshSpinner();
  }

  /**
   * Cancels a running track info look-up and drops the service reference kept since the last bind.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
  }

  /**
   * Player connection, used by onStart, playTrackAt and onStop.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // binder.serviceReference holds the AudioService; the cast expects the player to bind with a
      // ServiceBinder.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;

      // The seek bar and buttons are refreshed now that a service is present.
      updateSeekBar();

      // A player that is already paused starts the blinking time label at once.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      // Reconciles playlists: an empty service takes this one without autoplay; a service on the
      // same playlist lends its instance, so both sides share index and order and the adapter
      // shows it; a service on another playlist keeps playing that one.
      if (playlist != null && audioService != null) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist)) {
          // The service already plays this playlist; adopt its instance.
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // A deferred request to start track 0 runs now that the service exists.
        if (pendingExpand) {
          playTrackAt(0);
          pendingExpand = false;
        }
      }

      // Indicators follow the stored preferences, not the service's modes.
      updateShuffleIndicator(loadPlaylistMode());
      updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  /**
   * Cache connection: on connect it keeps the cache service, marks it bound and queues the file
   * Audio266406_cache.dat.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;
      audioCacheService.queueFile("Audio266406_cache.dat");
    }

    // A lost cache service also drops cacheObserver.
    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      cacheObserver = null;
    }
  };

  /**
   * Each broadcast is ignored unless the service plays this activity's playlist, so events from
   * another playlist leave this screen untouched.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (isPlayingPlaylist()) {
        if ("com.mivorio.dev695794.app748930.broadcast.STATE_CHANGED".equals(action)) {
          String stateString = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.STATE");
          intent.getIntExtra("com.mivorio.dev695794.app748930.extra.PLAYER_TYPE", 0);

          // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for an unknown
          // name and for null.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
          switch (state) {
            // Preparing shows the now-playing text, the pause button and a steady 0:00 time.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }

              updatePlayPauseButtons(true);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            // Stopped resets seek bar and time, shows play, stops blinking and blanks the title
            // unless it already reads no_track.
            case Stopped:
              if (seekBar == null) {
                seekBar = findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            // Playing restarts the seek bar updates and shows a steady time with the pause button.
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            // Paused shows play and blinks the time label until another state stops it.
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
            default:
              break;
          }

          // Rows are redrawn after each state change so their play markers follow the service.
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev695794.app748930.broadcast.POSITION_CHANGED".equals(action)) {
          // Position updates reach the bar only while its view is cached; the value shares units
          // with the bar's max, which updateSeekBar takes from getDuration.
          if (seekBar != null) {
            int currentPosition = intent.getIntExtra("com.mivorio.dev695794.app748930.extra.SEEK_POSITION", 0);
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          }
        }
        else if ("com.mivorio.dev695794.app748930.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // Example: with the service Stopped and the title reading "Song", a new text "Other"
          // becomes ""; an empty or null text becomes no_track.
          String newText = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.NOW_PLAYING_TEXT");
          if (newText != null && newText.length() != 0) {
            if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              newText = "";
            }
          }
          else {
            // Don't let the track title be empty.
            newText = getString(R.string.no_track);
          }

          setTrackTitle(newText);
        }
        else if ("com.mivorio.dev695794.app748930.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.mivorio.dev695794.app748930.broadcast.ERROR".equals(action)) {
          // An error message replaces the title; a null message leaves it.
          String message = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.ERROR_MESSAGE");
          if (message != null) {
            setTrackTitle(message);
          }
        }
      }
    }
  }

  /**
   * Handles the manager's results: LOADED and EXPANDED replace the playlist, NOT_LOADED falls back
   * to expanding, and an expansion error only hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // hasOverride below is computed before playlist is replaced, so it compares the service's
      // list with the old one: true when the service has no list or the same list.
      if ("com.mivorio.dev695794.app748930.Audio266406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Check if we need to override this playlist
        boolean hasOverride = (audioService != null)
                               &&
                               ((audioService.getPlaylist() == null)
                                ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

        // Retain user's settings from the last set of shuffle/repeat overrides
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // Preference values win over the modes stored in the loaded file.
        Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

        // The manager's static current playlist; null leaves the screen unchanged.
        Playlist fromFile = Audio266406_PlaylistManager.getCurrentPlaylist();
        if (fromFile != null) {
          playlist = fromFile;

          // Reset shuffle and repeat using the user's own settings.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Carries the service's position over to the new list; the adapter is then refreshed and
          // the list saved back with the preferred modes.
          loadExistingPlaylist(playlist);

          refreshTrackList();

          updateShuffleIndicator(loadPlaylistMode());
          updateRepeatIndicator(loadRepeatMode());
          savePlaylist();

          // Hands the new list to the service when it had none or the same one before.
          if (hasOverride) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          // Controls resync with the service, and a paused player blinks the time label.
          updateSeekBar();

          if (audioService != null && isPlayingPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev695794.app748930.Audio266406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The manager reports no playlist loaded, so the resource arrays are expanded instead.
        expandPlaylist();
      }
      else if ("com.mivorio.dev695794.app748930.Audio266406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Check if we need to override this playlist
        boolean hasOverride = (audioService != null)
                               &&
                               ((audioService.getPlaylist() == null)
                                ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

        // Retain user's settings from the last set of shuffle/repeat overrides
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

        // Same replacement as LOADED but without saving here, since expandPlaylist asks the
        // manager to save after expanding.
        Playlist fromFile = Audio266406_PlaylistManager.getCurrentPlaylist();
        if (fromFile != null) {
          playlist = fromFile;

          // Reset shuffle and repeat using the user's own settings.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          loadExistingPlaylist(playlist);

          refreshTrackList();
          updateShuffleIndicator(loadPlaylistMode());
          updateRepeatIndicator(loadRepeatMode());

          if (hasOverride) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // The spinner is hidden even when no playlist came back.
        hideRefreshSpinner();
      }
      else if ("com.mivorio.dev695794.app748930.Audio266406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev695794.app748930.Audio266406.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING has an effect; a present STATUS extra must name a PlaylistStatus
        // constant or valueOf throws.
        String stateString = intent.getStringExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.STATUS");
        if (stateString != null) {
          PlaylistStatus state = PlaylistStatus.valueOf(stateString);
          switch (state) {
            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev695794.app748930.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev695794.app748930.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // Keeps the service's current track position when it switches to the reloaded playlist.
  private void loadExistingPlaylist(Playlist newPlaylist) {
    // Nothing happens without a service or a new list; when the service has no list the new one is
    // handed over directly.
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.ensureLoaded();
        // By the time both receivers call this, the playlist field already refers to newPlaylist,
        // so this compares the service's list with the incoming one. When the service holds this
        // very list, its position is kept as is and only the player state is copied across.
        if (current != playlist) {
          // A service playing a different playlist keeps it, because the method returns before
          // setPlaylist.
          if (!current.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service list's index is trusted only when its item is the service's current item;
          // otherwise the current item is looked up in the new list, first as an item and then by
          // its url.
          int index = current.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOf(item.url);
              }
            }
            else {
              index = -1;
            }
          }
          // Example: service index 2 holding the current item Y sets index 2 on the new list; if
          // index 2 held another item and Y sat at 4 in the new list, it gets 4; an index the new
          // list rejects leaves its own index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied whether or not the index moved.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  @Override
  public void onClick(View viewClicked) {
    if (viewClicked == null) {
      return;
    }

    final int id = viewClicked.getId();
    // Play hands this playlist to the service and asks it to play the playlist's current index, or
    // 0 without a playlist.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.mivorio.dev695794.app748930.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev695794.app748930.extra.PLAYER_TYPE", 0);
        startService(intent);

        getBroadcastEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev) {
      // While the service plays this playlist it moves to the previous track; otherwise only the
      // local index moves and rows redraw, with no playback, and without a playlist a toast
      // explains.
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.previous();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        CharSequence text = getText(R.string.error_no_playlist);
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      // Same split as previous, with the local list advancing as a manual step.
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.advance(Playlist.AdvanceType.MANUAL);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        CharSequence text = getText(R.string.error_no_playlist);
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE from the stored mode, not from the playlist's
      // field.
      Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with a toast.
      Playlist.RepeatMode repeatMode = loadRepeatMode();
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Builds share text: title, then artist, album and year in parentheses with empty parts skipped,
   * then the url when shareable. Example: title "Song", artist "", album "LP", year "1999" gives
   * "Song (LP, 1999)", plus a space and the url if shareable, wrapped by listening_to.
   */
  private String formatNowPlaying(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      nowPlaying = item.title;
      if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          nowPlaying += " (";
          if (hasArtist) {
            nowPlaying += artist;
            if (hasAlbum) {
              nowPlaying += ", " + album;
            }
            if (hasYear) {
              nowPlaying += ", " + year;
            }
          }
          else {
            if (hasAlbum) {
              nowPlaying += album;
              if (hasYear) {
                nowPlaying += ", " + year;
              }
            }
            else if (hasYear) {
              nowPlaying += year;
            }
          }
          nowPlaying += ")";
        }

        // The shareable url follows the title part after one space.
        if (item.hasShareableUrl()) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += item.url;
        }
      }
      else {
        // Without a title the url stands alone, with no parentheses and no shareable check.
        String path = item.url;
        if ((path != null) && (path.length() > 0)) {
          nowPlaying = item.url;
        }
        else {
          nowPlaying = "";
        }
      }
    }

    // A null item, or one with neither title nor URI, gives an empty text.
    String listeningText = nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
    return listeningText;
  }

  /**
   * statusText records the title even when no view is found, so onSaveInstanceState keeps it; the
   * view is looked up once and cached until onStop or playTrackAt drops it.
   */
  private void setTrackTitle(String title) {
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * The view is looked up lazily and cached; blinkTimer toggles the same view.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Null or empty messages show nothing.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Re-finds the seek bar on each call, as onStop drops the cached view. The bar is enabled only
   * while the service plays this playlist; then max and progress come from the service, a -1
   * position or duration shows 0:00, and a playing service schedules progressUpdater one second
   * later.
   */
  private void updateSeekBar() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingPlaylist()) {
        seekBar.setEnabled(false);
      }
      else {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The title is refetched only when its view is not cached, as after playTrackAt.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int totalPosition = audioService.getDuration();
          if (totalPosition != -1) {
            setTotalTimeText(TimeFormatter.format(totalPosition));
          }
          else {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        // A user drag seeks only while this playlist plays; the time label follows the thumb
        // either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Exactly one of play and pause is visible, pause only when playing and the service is on this
   * playlist; a service playing another playlist still shows play here.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean hidePlayButton = isPlaying && isPlayingPlaylist();

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (hidePlayButton) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (hidePlayButton) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Shared gate for receivers, seek bar, seeking and previous or next: false without a service or
   * playlist, else isSamePlaylist decides.
   */
  private boolean isPlayingPlaylist() {
    return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
  }

  /**
   * False without a cache service or with a null or empty uri; otherwise checks for the file at
   * the cache service's path.
   */
  private boolean isCachedFileAvailable(String uri) {
    return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
  }

  /**
   * Ticks once a second through seekBar.postDelayed while the service plays, and stops
   * rescheduling when the service is gone, the seek bar was dropped or playback ended.
   */
  private final Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int currentPosition = audioService.getPosition();
        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          setCurrentTimeText(TimeFormatter.format(currentPosition));
        }
        else {
          seekBar.setProgress(currentPosition);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Name used in toast messages; any type other than the three RingtoneManager types throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }

    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
  }

  /**
   * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as absent.
   */
  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Before API 23 writing system settings needs no runtime grant, so true is returned.
   */
  private boolean canWriteSettings() {
    // Check if we have permission to write system settings
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Remembers the request, then asks the user; OK opens the system write-settings screen for this
   * package and onActivityResult resumes, while Cancel, any other button and back clear the
   * pending request.
   */
  private void requestWriteSettingsThen(int ringtoneType, int itemIndex) {
    pendingRingtoneType = ringtoneType;
    pendingItemIndex = itemIndex;

    String message = getString(R.string.write_settings_permission_request);

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
            break;

          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev695794.app748930"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;

          default:
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
      }
    };

    showConfirmDialog(message, listener, cancelListener);
  }

  /**
   * The screen's result code is not used; permission is checked again directly, and when granted a
   * pending request moves on to the storage permission step.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
          saveToStorageWithPermission(pendingRingtoneType, pendingItemIndex);
        }
      }
      else {
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Maps types 1, 2 and 3 to ringtone, notification and alarm. With storage permission the sound
   * is set at once; otherwise the user is asked, first through an explanation dialog if they
   * declined before, with the type itself as request code so onRequestPermissionsResult can map it
   * back.
   */
  private void saveToStorageWithPermission(int ringtoneType, int itemIndex) {
    pendingRingtoneType = ringtoneType;
    pendingItemIndex = itemIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      switch (ringtoneType) {
        case 1:
          setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      // The direct path has finished, so nothing stays pending.
      pendingRingtoneType = -1;
      pendingItemIndex = -1;

      return;
    }

    // Check whether the user has rejected this request in the past
    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      String message = getString(R.string.file_save_permission_request);
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // pendingRingtoneType was set from ringtoneType above, so the request code is the
              // type, 1 to 3.
              ActivityCompat.requestPermissions(Audio266406.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRingtoneType = -1;
              pendingItemIndex = -1;
              break;
          }
        }
      };

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRingtoneType = -1;
          pendingItemIndex = -1;
        }
      };

      showConfirmDialog(message, listener, cancelListener);
    }
    else {
      // No explanation needed, we can request the permission.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
    }
  }

  /**
   * Request codes 1 to 3 are the types from saveToStorageWithPermission; an empty result array
   * means the request was cancelled. The pending request is cleared in every case, including codes
   * passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // If request is cancelled, the result arrays are empty.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRingtoneType = -1;
    pendingItemIndex = -1;
  }

  /**
   * Checks in order external storage mounted, a playlist, a valid index, a non-live item and, for
   * ringtones, telephony; each failure ends with a long toast. SetRingtoneService then receives
   * the item, the playlist folder and the RingtoneManager type.
   */
  private void setRingtone(int itemIndex, int ringtoneType) {
    String status = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(status)) {
      CharSequence text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
      Toast.makeText(this, text, Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
      if (item == null) {
        CharSequence text = getText(R.string.error_could_not_get_selected_item);
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        return;
      }

      if (item.source.isLive()) {
        CharSequence text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        return;
      }

      // Ringtones can't be set on devices without telephony
      if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
        CharSequence text = getText(R.string.unable_to_set_ringtone_on_wifi);
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        return;
      }

      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.mivorio.dev695794.app748930.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.mivorio.dev695794.app748930.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.mivorio.dev695794.app748930.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      startService(intent);
    }
    else {
      CharSequence text = getText(R.string.error_no_playlist);
      Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
   * index savePlaybackPosition stored in the activity's private preferences.
   */
  private void refreshTrackList() {
    if (recyclerView != null) {
      // Recreate the playlist list.
      if (recyclerView.getAdapter() == null) {
        TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266406);
        recyclerView.setAdapter(adapter);
      }
      else {
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      // A pending start plays track 0 when the service is stopped, or paused on another playlist;
      // it stays pending while playlist or service is missing, so onServiceConnected can finish
      // it.
      if (pendingExpand) {
        if (playlist != null && audioService != null) {
          boolean override = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() ||
              (audioService.isPaused() && (!override))) {
            playTrackAt(0);
          }
          pendingExpand = false;
        }
      }
    }
  }

  /**
   * Publishes a playlist built with only key, modes and class name as the manager's current
   * playlist, then asks the manager to expand the resource arrays into it and save it to
   * Audio266406_playlist.json. The answer arrives as PLAYLIST_EXPANDED or ERROR, and both hide the
   * spinner shown here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev695794.app748930.Audio266406.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266406_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.key = "Audio266406/playlist_748930_695794_266406";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = loadPlaylistMode();
    builder.repeatMode = loadRepeatMode();
    builder.className = getClass().getName();
    Audio266406_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266406_track_files);
    intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266406_track_titles);
    intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266406_track_descriptions);
    intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266406_track_types);
    intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", "Audio266406_playlist.json");
    intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshSpinner();
  }

  /**
   * Without the menu item the request is deferred; onCreateOptionsMenu shows it once the item
   * exists.
   */
  private void showRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      refreshSpinnerPending = false;
    }
    else {
      refreshSpinnerPending = true;
    }
  }

  /** The track info opens at its top. */
  void applyTrackInfo() {
    trackInfoScrollY = 0;
  }

  /** The look-up is over, so it is not asked for again after a restart. */
  void onTrackInfoReady() {
    trackInfoTask = null;
    trackInfoItem = null;
  }

  /**
   * Clears a deferred request too, so a later menu creation shows no spinner.
   */
  void hideRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }

    refreshSpinnerPending = false;
  }

  /**
   * The manager loads Audio266406_playlist.json if no older than maxAgeMillis and answers with
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistIfStale(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev695794.app748930.Audio266406.PlaylistManager.action.LOAD", null, this, Audio266406_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", "Audio266406_playlist.json");
    intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The manager saves the instance in its static current playlist, so that is set before the SAVE
   * intent starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev695794.app748930.Audio266406.PlaylistManager.action.SAVE", null, this, Audio266406_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", "Audio266406_playlist.json");
    Audio266406_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Reads REPEAT_MODE, defaulting to OFF; a stored name must be a RepeatMode constant or valueOf
   * throws. The playlist, service and OFF fallbacks apply only when no preferences object came
   * back.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev695794.app748930.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Same as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode loadPlaylistMode() {
    Playlist.ShuffleMode playlistMode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev695794.app748930.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      playlistMode = Playlist.ShuffleMode.valueOf(name);
    }

    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        playlistMode = audioService.getShuffleMode();
      }
      else {
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return playlistMode;
  }

  /**
   * Negative row indexes are ignored.
   */
  @Override
  public final void onTrackSelected(int index) {
    if (index < 0) {
      return;
    }

    playTrackAt(index);
    getBroadcastEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Selects the row locally, then, when the adapter has an item there and a service is held, makes
   * the service play it from this playlist. The title view is dropped so updateSeekBar refetches
   * the now-playing text, and an unbound activity binds with the same play intent.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev695794.app748930.extra.TRACK_INDEX", index);
      startService(intent);

      trackTitleView = null;

      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
        updateSeekBar();
    }
  }

  /**
   * Each entry's group id is its action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
   * its item id the row, which onContextItemSelected reads back; invalid rows get no entries.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry appears only when hasTelephony returns true, the same check setRingtone
      // applies.
      if (ringtoneAllowed && hasTelephony())
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      if (notificationAllowed)
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      if (alarmAllowed)
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed)
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  /**
   * True for a non-null uri that differs from lastBadHtml.
   */
  private boolean isNewHtml(String uri) {
    return (uri != null) && (!uri.equals(lastBadHtml));
  }

  /**
   * Lowercases "Audio", giving "audio_event".
   */
  private static String getBroadcastEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Ends a look-up: clears the task state at once, then on the handler thread closes the progress
   * dialog, fills the track info fields from the item and, for a stream with metadata, from the
   * result, and shows the track info dialog.
   */
  void showTrackInfo(final AudioItem item, final PlaylistResult metaData) {
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          // PlaylistResult.empty() is compared by identity, so only that instance counts as no
          // metadata.
          if ((metaData != null) && (metaData != PlaylistResult.empty())) {
            String lineSep = System.getProperty("line.separator");
            // A song title, if present, follows the item title after a blank line.
            if (metaData.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineSep + lineSep + metaData.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }

            // A non-zero online flag picks the online text; listener counts and bitrate then join
            // on the line separator.
            String status = (metaData.online != 0)
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, metaData.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, metaData.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, metaData.bitrate);
            trackInfoShoutcast = status + lineSep + currentListeners + lineSep + peakListeners + lineSep + maxListeners + lineSep + bitrate;
          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          // Artist, album and year stay empty so onPrepareDialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;

          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.url);
        }
      });
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; back or a touch
   * outside calls cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The progress dialog's cancel stops the look-up and removes the dialog so the next show builds
   * a fresh one. The track info dialog keeps its inflated view in trackInfoView for
   * onPrepareDialog and onSaveInstanceState; OK or cancel clears showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        String message = getString(R.string.getting_track_info);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      case DIALOG_TRACK_INFO:
        LayoutInflater li = LayoutInflater.from(this);
        trackInfoView = li.inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
        break;
    }

    // Unknown ids go to the superclass.
    if (dialog == null) {
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * For track info, fills each section and shows its heading, rule and text only when the value is
   * non-empty. For the progress dialog, starts the look-up for trackInfoItem each time it is
   * shown.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && (trackInfoView != null)) {
          TextView trackInfoTitleText = trackInfoView.findViewById(R.id.title_text);
          if (trackInfoTitleText != null) {
            // An empty title shows track_has_no_title.
            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
              trackInfoTitleText.setText(trackInfoTitle);
            }
            else {
              trackInfoTitleText.setText(getString(R.string.track_has_no_title));
            }
          }

          {
            View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView trackInfoArtistText = trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
              if (trackInfoArtistHeading != null) {
                trackInfoArtistHeading.setVisibility(View.VISIBLE);
              }
              if (trackInfoArtistLine != null) {
                trackInfoArtistLine.setVisibility(View.VISIBLE);
              }
              if (trackInfoArtistText != null) {
                trackInfoArtistText.setText(trackInfoArtist);
                trackInfoArtistText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (trackInfoArtistHeading != null) {
                trackInfoArtistHeading.setVisibility(View.GONE);
              }
              if (trackInfoArtistLine != null) {
                trackInfoArtistLine.setVisibility(View.GONE);
              }
              if (trackInfoArtistText != null) {
                trackInfoArtistText.setVisibility(View.GONE);
              }
            }
          }

          {
            final View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
            TextView trackInfoAlbumText = trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
              if (trackInfoAlbumHeading != null) {
                trackInfoAlbumHeading.setVisibility(View.VISIBLE);
              }
              if (trackInfoAlbumLine != null) {
                trackInfoAlbumLine.setVisibility(View.VISIBLE);
              }
              if (trackInfoAlbumText != null) {
                trackInfoAlbumText.setText(trackInfoAlbum);
                trackInfoAlbumText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (trackInfoAlbumHeading != null) {
                trackInfoAlbumHeading.setVisibility(View.GONE);
              }
              if (trackInfoAlbumLine != null) {
                trackInfoAlbumLine.setVisibility(View.GONE);
              }
              if (trackInfoAlbumText != null) {
                trackInfoAlbumText.setVisibility(View.GONE);
              }
            }
          }

          {
            final View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
            TextView trackInfoYearText = trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
              if (trackInfoYearHeading != null) {
                trackInfoYearHeading.setVisibility(View.VISIBLE);
              }
              if (trackInfoYearLine != null) {
                trackInfoYearLine.setVisibility(View.VISIBLE);
              }
              if (trackInfoYearText != null) {
                trackInfoYearText.setText(trackInfoYear);
                trackInfoYearText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (trackInfoYearHeading != null) {
                trackInfoYearHeading.setVisibility(View.GONE);
              }
              if (trackInfoYearLine != null) {
                trackInfoYearLine.setVisibility(View.GONE);
              }
              if (trackInfoYearText != null) {
                trackInfoYearText.setVisibility(View.GONE);
              }
            }
          }

          {
            final View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView trackInfoShoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
              if (trackInfoShoutcastHeading != null) {
                trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
              }
              if (trackInfoShoutcastLine != null) {
                trackInfoShoutcastLine.setVisibility(View.VISIBLE);
              }
              if (trackInfoShoutcastText != null) {
                trackInfoShoutcastText.setText(trackInfoShoutcast);
                trackInfoShoutcastText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (trackInfoShoutcastHeading != null) {
                trackInfoShoutcastHeading.setVisibility(View.GONE);
              }
              if (trackInfoShoutcastLine != null) {
                trackInfoShoutcastLine.setVisibility(View.GONE);
              }
              if (trackInfoShoutcastText != null) {
                trackInfoShoutcastText.setVisibility(View.GONE);
              }
            }
          }

          {
            final View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView trackInfoDescriptionText = trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
              if (trackInfoDescriptionHeading != null) {
                trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
              }
              if (trackInfoDescriptionLine != null) {
                trackInfoDescriptionLine.setVisibility(View.VISIBLE);
              }
              if (trackInfoDescriptionText != null) {
                trackInfoDescriptionText.setText(trackInfoDescription);
                trackInfoDescriptionText.setVisibility(View.VISIBLE);

                // Posted so the saved offset is applied on a later pass of the message queue,
                // after the text was set on the view.
                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            }
            else {
              if (trackInfoDescriptionHeading != null) {
                trackInfoDescriptionHeading.setVisibility(View.GONE);
              }
              if (trackInfoDescriptionLine != null) {
                trackInfoDescriptionLine.setVisibility(View.GONE);
              }
              if (trackInfoDescriptionText != null) {
                trackInfoDescriptionText.setVisibility(View.GONE);
              }
            }
          }
        }
        break;

      case DIALOG_GETTING_TRACK_INFO:
        // A live stream fetches metadata unless its url equals lastBadHtml, in which case the
        // dialog shows with empty metadata.
        if (trackInfoItem != null) {
          final AudioItem item = trackInfoItem;
          if (item.source.isLive()) {
            if (isNewHtml(item.url)) {
              trackInfoItem = item;
              PlaylistResultListener listener = new PlaylistResultListener(this, item);
              MetadataFetchTask task = new MetadataFetchTask(listener);
              trackInfoTask = task;
              task.execute(new String[]{item.url});
            }
            else {
              showTrackInfo(item, PlaylistResult.empty());
            }
          }
          else {
            trackInfoItem = item;
            TrackInfoListener listener = new TrackInfoListener(this, item);
            // Example: folder "audio" and url "a.mp3" open "audio/a.mp3"; a null or empty folder
            // opens the url alone. An IOException clears the look-up and posts
            // ShowTrackDialogTask.
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              trackInfoTask = task;
              try {
                String fname = item.url;
                String folder = playlist != null ? playlist.folder : null;
                String path = (folder != null && !"".equals(folder)) ? folder + "/" + fname : fname;
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              }
              catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new ShowTrackDialogTask(this, item));
                }
              }
            }
            else {
              // Other non-live items fetch their info from the url with DownloadTrackInfoTask.
              DownloadTrackInfoTask task = new DownloadTrackInfoTask(listener);
              trackInfoTask = task;
              task.execute(new String[]{item.url});
            }
          }
        }
        else {
          // With no pending item, TrackInfoErrorTask is posted instead.
          if (handler != null) {
            handler.post(new TrackInfoErrorTask(this));
          }
        }
        break;
    }
  }

  /**
   * Pins the share action with an icon or removes it; keeps refresh only when needRefreshAction,
   * applying a deferred spinner now that the item exists; then calls the parent's three-argument
   * overload.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuVisible) {
      // Set an icon in the ActionBar.
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinnerPending) {
        showRefreshSpinner();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cases that leave handled false fall through to the superclass. Refresh saves the list position
   * and then expands the playlist again.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        CharSequence message = getText(R.string.no_current_track);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        handled = true;
        break;
      case R.id.refresh:
        savePlaybackPosition();
        expandPlaylist();
        getBroadcastEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }

        handled = true;
        break;

      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      // With a track in the service, shares its now-playing text unless it is no_track, plus the
      // shareable url; otherwise the local current item through formatNowPlaying; if still empty,
      // the app name.
      case R.id.share: {
        String nowPlaying = "";
        if ((audioService != null) && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if ((trackTitle != null) && (trackTitle.length() > 0)) {
            if (!trackTitle.equals(getString(R.string.no_track))) {
              nowPlaying = getString(R.string.listening_to, trackTitle);
            }
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (currentItem.hasShareableUrl()) {
              if (nowPlaying.length() > 0) {
                nowPlaying += " ";
              }
              nowPlaying += currentItem.url;
            }
          }
        }
        else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            nowPlaying = formatNowPlaying(currentItem);
          }
        }

        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, AppInfoHelper.getAppName(this, themeIndex));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);

        handled = true;
        break;
      }
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, plus the playback state
   * name and current index when a playlist exists; commit writes synchronously, and
   * refreshTrackList reads listIndex back.
   */
  private void savePlaybackPosition() {
    if (layoutManager == null) {
      return;
    }

    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == -1) {
      listIndex = 0;
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * Checks the submenu entries that match the stored modes before each display of the menu.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
        int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = shuffleMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            id = R.id.repeat_mode_off;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
        }
        MenuItem item = repeatMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The item id carries the row and the group id the action, as set in onCreateTrackContextMenu;
   * early returns report handled, while unknown groups and id -1 go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;

    final int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    final int menuCategory = item.getGroupId();
    switch (menuCategory) {
      // Ringtone, notification and alarm skip when their flag is off; otherwise the write-settings
      // permission comes first, then storage permission.
      case 1: {
        if (!ringtoneAllowed) {
          break;
        }

        // See if we need a permission.
        if (canWriteSettings()) {
          saveToStorageWithPermission(1, index);
        }
        else {
          requestWriteSettingsThen(1, index);
        }
        break;
      }

      case 2: {
        if (!notificationAllowed) {
          break;
        }

        // See if we need a permission.
        if (canWriteSettings()) {
          saveToStorageWithPermission(2, index);
        }
        else {
          requestWriteSettingsThen(2, index);
        }
        break;
      }

      case 3: {
        if (!alarmAllowed) {
          break;
        }

        // See if we need a permission.
        if (canWriteSettings()) {
          saveToStorageWithPermission(3, index);
        }
        else {
          requestWriteSettingsThen(3, index);
        }
        break;
      }

      // Shares one row through formatNowPlaying, with the app name as fallback; a missing item or
      // playlist gives a toast and no share.
      case 4: {
        if (!shareAllowed) {
          break;
        }

        String dataToShare = null;
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null) {
            dataToShare = formatNowPlaying(item2);
            if (dataToShare.length() == 0) {
              dataToShare = getString(R.string.listening_to, AppInfoHelper.getAppName(this, themeIndex));
            }
          }
          else {
            Toast.makeText(Audio266406.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(Audio266406.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (dataToShare != null) {
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, dataToShare);
          startActivity(intent);
        }
        break;
      }

      // Stores the item and shows the progress dialog, whose onPrepareDialog starts the look-up.
      case 6: {
        if (playlist != null) {
          AudioItem item3 = playlist.getItem(index);
          if (item3 != null) {
            item3.source.isLive();
            trackInfoItem = item3;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      }

      // Downloads a downloadable, non-live item with autoplay, through the bound cache service or
      // else a DOWNLOAD intent carrying the same autoplay flag.
      case 11: {
        if (playlist == null)
          return handled;
        AudioItem item2 = playlist.getItem(index);
        if (item2 == null || !item2.isDownloadable()) {
          return handled;
        }

        if (!item2.source.isLive()) {
          if (audioCacheService != null)
            audioCacheService.download(item2.url, false, true);
          else {
            Intent i = new Intent("com.mivorio.dev695794.app748930.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            i.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", item2.url);
            i.putExtra("com.mivorio.dev695794.app748930.extra.AUTOPLAY", true);
            startService(i);
          }

          getBroadcastEventName();
          getActivityTitleForAnalytics();
        }
        break;
      }

      // Same download as group 11 but without autoplay.
      case 12: {
        if (playlist == null) return handled;
        AudioItem item2 = playlist.getItem(index);
        if (item2 == null || !item2.isDownloadable()) {
          return handled;
        }

        if (!item2.source.isLive()) {
          if (audioCacheService != null)
            audioCacheService.download(item2.url, false, false);
          else {
            Intent i = new Intent("com.mivorio.dev695794.app748930.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            i.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", item2.url);
            i.putExtra("com.mivorio.dev695794.app748930.extra.AUTOPLAY", false);
            startService(i);
          }
        }
        break;
      }

      // Cancelling a download needs the bound cache service; without it nothing happens.
      case 13: {
        if (playlist == null || audioCacheService == null) {
          return handled;
        }
        AudioItem item2 = playlist.getItem(index);
        if (item2 == null) {
          return handled;
        }

        audioCacheService.cancelDownload(item2.url);
        break;
      }

      // Groups 14 and 15 both play the row.
      case 14:
        playTrackAt(index);
        getBroadcastEventName();
        getActivityTitleForAnalytics();
        break;

      case 15:
        playTrackAt(index);
        getBroadcastEventName();
        getActivityTitleForAnalytics();
        break;

      // Pauses only when the row is the service's current track on this playlist.
      case 16: {
        if ((audioService == null) || (playlist == null)) {
          return handled;
        }
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);

          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }

      // Stops under the same condition as the pause case.
      case 17: {
        if ((audioService == null) || (playlist == null)) {
          return handled;
        }

        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);

          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }

      // The current row seeks the service to 0 and resets its cached position; another row only
      // resets the cached position, which needs the cache service; rows redraw only when something
      // changed.
      case 18:
        boolean refresh = false;
        if ((audioService == null) || (playlist == null)) {
          return handled;
        }

        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setPosition(playlist.getUri(index), 0);
          }
          refresh = true;
        }
        else if (audioCacheService != null) {
          audioCacheService.setPosition(playlist.getUri(index), 0);
          refresh = true;
        }

        if (refresh) {
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        break;

      // Deletes the row's cached file through the cache service, or with a DELETE intent when none
      // is bound.
      case 19: {
        if (playlist == null) return handled;
        AudioItem item2 = playlist.getItem(index);
        if (item2 == null) {
          return handled;
        }

        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(item2.url);
        }
        else {
          Intent i = new Intent("com.mivorio.dev695794.app748930.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          i.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", item2.url);
          startService(i);
        }
        break;
      }

      default:
        return super.onContextItemSelected(item);
    }

    return handled;
  }

  /**
   * Flags that the instance is being retained across a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Writes the keys onCreate reads back; the scroll offset is read from the open dialog and saved
   * only while it shows, otherwise onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);

    if (trackInfoItem != null) {
      state.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    state.putString("LastBad7Html", lastBadHtml);

    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);

    state.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
    state.putBoolean("NeedRefreshAction", needRefreshAction);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);

    state.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * SHUFFLE keeps the current drawable with the strong tint; SEQUENTIAL and any other value get
   * the shuffle icon with the weak tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK gets the repeat-one icon and ALL_TRACKS the repeat icon, both with the strong tint;
   * OFF and any other value get the repeat icon with the weak tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Shuffles the local list when SHUFFLE is chosen; the service's list is shuffled only if it is
   * not already in the same order as the local one. The choice is stored, and a toast appears only
   * for a non-empty message, which the options menu does not pass.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // Don't shuffle the same playlist twice
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev695794.app748930.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Applies the mode to the service, the local list, the indicator and preferences, with a toast
   * only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev695794.app748930.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Each tick flips the current-time label between visible and invisible; it starts on pause, and
   * other states stop it and force the label visible.
   */
  private BlinkController blinkTimer = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * -1 takes the primary text color of the toolbar theme, keeping the previous tint if none
   * resolves; any other value is used as is. The indicator tint is that theme's secondary text
   * color, or the tint itself without a theme.
   */
  private void applyTheme(int textColor) {
    if (textColor == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        tintColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarTheme));
      }
    }
    else {
      tintColor = textColor;
    }

    indicatorTintColor = tintColor;
    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      indicatorTintColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, theme), tintColor);
    }

    // Apply the theme colors to the playback controls.
    ImageView playButton = findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitleText = findViewById(R.id.track_title);
    if (trackTitleText != null) {
      trackTitleText.setTextColor(tintColor);
    }

    TextView currentTimeText = findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(tintColor);
    }

    ImageView prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTimeText = findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(tintColor);
    }
  }

  // Brings the cached state of every playlist item in line with the files and the player.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute; doInBackground reads its fields off the main thread.
     */
    Audio266406 activity;

    /**
     * With a player: per item, clears the downloaded flag when storage is unavailable or the file
     * is gone, downloads queued items when auto download is on, sets non-current PLAYING or
     * STREAMING items to STOPPED and marks the current item from the service. Without a player
     * only downloaded flags are checked. Cancellation is checked per item.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean storageMounted = CachePrefs.isCacheAvailable();
        boolean networkAvailable = CachePrefs.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // For another playlist currentItem is AudioItem.empty(), and the false isCurrentPlaylist
          // already rules out the current-item cases.
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.url;
              boolean isCurrentItem = item.matches(currentItem);
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // Example: an entry marked downloaded whose file is missing has the flag cleared
                // and sets changed to true.
                if (cacheItem.downloaded && !(storageMounted && activity.isCachedFileAvailable(uri))) {
                  activity.audioCacheService.setDownloaded(uri, false);
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLive()) {
                    activity.audioCacheService.download(item.url, false, false);
                  }
                }
                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (isCurrentPlaylist && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.url;
              if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).downloaded && !(storageMounted && activity.isCachedFileAvailable(uri))) {
                activity.audioCacheService.setDownloaded(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.audioCacheService;
        }
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Rows redraw only when the task was not cancelled and something changed.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
