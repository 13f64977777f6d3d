/*
 * Drives an audio playlist screen: a track list, a row of transport controls, and per-track
 * context actions for playing, caching, sharing, showing track info and setting a track as
 * ringtone, notification or alarm sound. onCreate builds the views and either builds the playlist
 * straight from resource arrays or asks Audio266403_PlaylistManager to load or expand it, with the
 * result arriving later as a broadcast. onStart binds AudioService and registers receivers for
 * playback, playlist and ringtone broadcasts, and onStop undoes each of these, so the UI follows
 * the service only while the screen is started. When the service plays the same list, the activity
 * and the service end up holding one Playlist object, so both see the same current index and
 * playback state. Shuffle and repeat modes are kept in one SharedPreferences file and are copied
 * onto both the local and the service playlist whenever they change.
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

public class Audio266403 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackPlayListener, TrackListAdapter.OnContextMenuCreator {
    /**
     * Static, so one helper is shared by every instance of this activity; here it is only
     * consulted by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Bundle keys used by onSaveInstanceState to write the fields of the same meaning and by
     * onCreate to read them back. Both sides must use the same constant, or the restored value
     * silently falls back to the Bundle default (null, false or 0).
     */
    final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    final static String STATE_LAST_BAD_HTML = "LastBad7Html";
    final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    final static String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    final static String STATE_STATUS_TEXT = "StatusText";
    /**
     * SharedPreferences keys in the shared mode file. The stored value is an enum name(), and
     * getShuffleMode and getRepeatMode turn it back with valueOf, so a stored string that matches
     * no constant throws IllegalArgumentException.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static boolean enabled = true;
    private int toolbarColor;
    /**
     * -1 means no value yet; onCreate then fills it from AppInfoHelper.getAppNameId, and the share
     * paths pass it to AppInfoHelper.getAppName.
     */
    int themeColor = -1;
    /**
     * The last text handed to setTrackTitle. The receiver compares it with the no_track string to
     * decide whether a stopped state should blank the title, and it is saved and restored with the
     * instance state.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The ringtone type (1 ringtone, 2 notification, 3 alarm) and track index waiting for
     * permission, both -1 when nothing waits. They survive the trip to the system settings screen
     * and the permission dialogs, and the type also serves as the permission request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Toast toast = null;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set to null by onStop after cancelling, so a cancelled task is never touched again from
     * here.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Both colors are overwritten by applyThemeColors, which onCreate calls; tintColor is derived
     * from highlightColor there.
     */
    private int highlightColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Content of the track-info dialog (id 2). showTrackInfo fills these on the UI thread,
     * onPrepareDialog copies them into the views, and onSaveInstanceState keeps them so a restored
     * dialog shows the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info the progress dialog (id 3) is fetching; non-null from the context-menu
     * choice until showTrackInfo or a cancel clears it. It is saved as a Parcelable, and its
     * presence after a restore makes onCreate load the playlist with a max age of 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch for the track-info dialog, kept so a cancel of the progress dialog or
     * onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url of the last live stream whose metadata fetch returned no result. hasNewHtml compares
     * against it so the same stream is not fetched again; volatile because the fetch callback that
     * writes it and the UI code that reads it may not share a thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager service rather than straight from resources;
     * controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first chance to act (service connection or refreshPlaylistView) plays track 0
     * and then clears the flag. onCreate sets it to false.
     */
    private boolean pendingTrackScroll;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the current options menu, or null when the menu is not built yet or has
     * no refresh item; showRefreshAction and hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was requested before the menu existed, so onCreateOptionsMenu shows it
     * once the item is there.
     */
    private boolean progressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * audioServiceBound is set by the connection callback; bindingInProgress covers the gap
     * between bindService and that callback, so onStart does not bind twice and onStop still
     * unbinds.
     */
    private boolean audioServiceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Gates for the context-menu entries. onCreateTrackContextMenu decides which entries appear,
     * and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * True while the track-info dialog is meant to be visible; saved with the instance state and
     * cleared by the dialog's OK button and cancel.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheFileLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The visibility the blink runnable applies on its next run; it is flipped after each run.
     */
    private boolean timeVisible = false;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on the thread that builds the activity, so runnables posted through it run on the UI
     * thread; showTrackInfo and the dialog cleanup rely on this.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Connection to AudioService. On connect it syncs the controls, then reconciles the activity's
     * playlist with the one the service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the service object itself, which works only
            // because the service runs in this process.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            updatePlaybackUi();
            // A paused service gets a blinking time label right away, since no STATE_CHANGED
            // broadcast may follow.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciliation: a service with no playlist or an empty one receives ours with auto
            // play off; a service already playing the same list keeps its instance, which the
            // activity and the adapter then adopt so both share its current index. A service
            // playing a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentServicePlaylist = audioService.getPlaylist();
                if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(currentServicePlaylist)) {
                    playlist = currentServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentServicePlaylist);
                    }
                }
                // A track start that was deferred until the service existed happens now.
                if (pendingTrackScroll) {
                    playTrack(0);
                    pendingTrackScroll = false;
                }
            }
            // Icons follow the modes stored in preferences, not the service's own.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared here.
            audioServiceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Same in-process binder pattern as the audio connection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // As soon as the cache service is bound it is asked to queue this activity's cache
            // data file.
            cacheService.queueFile("Audio266403_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Each run flips the current-time label between shown and hidden; the timing comes from
     * BlinkController. INVISIBLE keeps the label's space, so the control row does not reflow
     * while it blinks.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        // Runs only while currentTimeView is known; before the view is looked up each tick is
        // skipped and timeVisible does not change.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Moves the seek bar and current-time label once a second while the service is playing. Each
     * run posts the next one on the seek bar, so the loop ends by itself on the first tick after
     * playback stops or when the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no known position; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background pass that brings the cache service's per-url records in line with the playlist
     * and the current playback. The activity field must be set before execute, and the worker
     * reads the activity's fields directly.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio266403 activity;

        @Override
        protected final void onPostExecute(Boolean refresh) {
            // The list is redrawn only when the pass changed a record and the task was not
            // cancelled meanwhile.
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Everything below needs both a playlist and a bound cache service; with either
            // missing the result is false and nothing is redrawn.
            Audio266403 activity = this.activity;
            boolean refresh = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // A record marked downloaded is cleared unless the cache option is on and its file
                // exists. Example: downloaded record, option on, file present: kept; option on,
                // file missing: cleared; option off: cleared whatever the file.
                boolean autoDelete = CachePrefs.isCacheAvailable();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current item is taken from the service only when it plays this same
                    // playlist; otherwise items are compared against AudioItem.empty().
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each item, so a cancel from onStop ends it
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem foundItem = activity.cacheService.getItem(url);
                                if (foundItem.downloaded && !(autoDelete && activity.isCacheFilePresent(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    refresh = true;
                                }
                                CacheItem.CacheState currentState = foundItem.state;
                                // With auto download on, a QUEUED record starts downloading if the
                                // item is downloadable and not live. Otherwise a record still
                                // marked PLAYING or STREAMING is set to STOPPED unless it belongs
                                // to the item currently playing from this list.
                                if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING
                                        || currentState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrent)) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // The item currently playing from this list gets STREAMING or PLAYING
                            // from the service's mode, or PAUSED. A stopped service leaves the
                            // record as it is.
                            if (isSamePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-flag check runs; playback
                    // states are not touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
                                    && !(autoDelete && activity.isCacheFilePresent(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                refresh = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(refresh);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the service's playback broadcasts; every one is ignored unless this activity's
     * playlist is the one the service plays.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev695794.app748930.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev695794.app748930.extra.PLAYER_TYPE", 0);
                    // valueOf needs the exact enum name; a missing or unknown STATE extra throws
                    // NullPointerException or IllegalArgumentException.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is loading: show its text, show pause, stop any blink and
                        // start the time from 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // The title is blanked, except when it already shows the no_track text,
                        // which is kept.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(Audio266403.this.getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Pause keeps the position visible but blinking until playback resumes or
                        // stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows show per-track state, so the whole list is redrawn after every state
                    // change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev695794.app748930.broadcast.POSITION_CHANGED".equals(action)) {
                    // The broadcast carries the position; 0 is used when the extra is absent.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev695794.app748930.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev695794.app748930.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.NOW_PLAYING_TEXT");
                    // Example: empty text gives the no_track string; non-empty text while the
                    // service is stopped gives an empty title unless the title already shows
                    // no_track; otherwise the text is shown as sent.
                    if (text == null || text.length() == 0) {
                        text = Audio266403.this.getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Audio266403.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev695794.app748930.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    if ("com.mivorio.dev695794.app748930.broadcast.ERROR".equals(action)) {
                        // Errors are shown in the title line; a broadcast without a message
                        // changes nothing.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives results from Audio266403_PlaylistManager. LOADED and EXPANDED replace the playlist,
     * NOT_LOADED starts an expansion, and ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;
            if ("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. No service gives false; a service
                // with no playlist, or one playing the old list, gives true; a service playing
                // another list gives false.
                boolean isSamePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before the swap and copied onto the new list, so loading
                // never resets the user's shuffle or repeat choice.
                Playlist.RepeatMode existingRepeat = getRepeatMode();
                Playlist.ShuffleMode existingShuffle = getShuffleMode();
                newPlaylist = Audio266403_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = existingRepeat;
                    playlist.shuffleMode = existingShuffle;
                    // attachPlaylist moves the service's place over to the new list before the
                    // adapter and icons are refreshed; savePlaylist then writes the loaded list
                    // back through the manager.
                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // A paused service gets the blinking time label again once the list it plays
                    // is shown.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the playlist is built anew from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for LOADED, but without a save here, since the expansion request
                // already asks the manager to save, and the refresh progress is hidden afterwards.
                boolean isSamePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode existingRepeat = getRepeatMode();
                Playlist.ShuffleMode existingShuffle = getShuffleMode();
                newPlaylist = Audio266403_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = existingRepeat;
                    playlist.shuffleMode = existingShuffle;
                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The status extra is turned into a PlaylistStatus with valueOf; only
                    // ERROR_EXPANDING has an effect, ending the refresh progress.
                    String code = intent.getStringExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.STATUS");
                    if (code != null) {
                        switch (PlaylistStatus.valueOf(code)) {
                            case ERROR_EXPANDING:
                                hideRefreshAction();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean succeeded = "com.mivorio.dev695794.app748930.SetRingtoneService.RINGTONE_SET".equals(action);
            boolean onerror = "com.mivorio.dev695794.app748930.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Example: title "Song", artist "Ann", no album, year "1999" gives "Song (Ann, 1999)". When
     * hasUrl() is true a space and the url follow. With no title the url alone is used, and an
     * item with neither gives an empty result. Any other result is wrapped in the listening_to
     * string.
     */
    private String getNowPlayingText(AudioItem item) {
        // The result starts empty, so an item with neither title nor url, or a null item, yields
        // "" rather than a wrapped empty string.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String nowPlaying2;
                String url = item.url;
                if (url == null || url.length() <= 0) {
                    nowPlaying2 = nowPlaying;
                } else {
                    nowPlaying2 = item.url;
                }
                nowPlaying = nowPlaying2;
            } else {
                nowPlaying = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = !(artist == null || artist.length() <= 0);
                boolean hasAlbum = !(album == null || album.length() <= 0);
                boolean hasYear = !(year == null || year.length() <= 0);
                // The parts join with ", " in the order artist, album, year. Example: artist "Ann"
                // and year "1999" give " (Ann, 1999)"; album "Blue" alone gives " (Blue)"; none of
                // them adds nothing.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = nowPlaying + " (";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                // The url is appended only in the titled branch; a title-less item already uses
                // its url as the whole text.
                if (item.hasShareableUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.url;
                }
            }
        }
        // Non-empty text is passed as the argument of the listening_to format string.
        return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when the write-settings screen was opened. If the permission
        // is now there the pending choice moves on to the storage permission step; if not, it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission, so it counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettingsPermission(int permissionNumber, int track) {
        // The choice is stored first because the answer arrives later, through the dialog and then
        // onActivityResult.
        this.pendingRingtoneType = permissionNumber;
        this.pendingTrackIndex = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. Positive
                // opens the system screen for this app's write-settings permission with request
                // code 50; negative, any other button and a cancel drop the pending choice.
                switch (which) {
                    case -2:
                        Audio266403.this.pendingRingtoneType = -1;
                        Audio266403.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev695794.app748930"));
                        Audio266403.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio266403.this.pendingRingtoneType = -1;
                        Audio266403.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio266403.this.pendingRingtoneType = -1;
                Audio266403.this.pendingTrackIndex = -1;
            }
        });
    }

    private void requestStoragePermission(int permissionNumber, int track) {
        // Three paths: with storage permission the ringtone is set at once; when the platform asks
        // for a rationale a dialog explains first; otherwise the system prompt appears directly.
        // The ringtone type doubles as request code, which is how onRequestPermissionsResult knows
        // which type to set.
        this.pendingRingtoneType = permissionNumber;
        this.pendingTrackIndex = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Audio266403.this.pendingRingtoneType = -1;
                                Audio266403.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                // The stored type is read when the button is pressed and used as
                                // the request code.
                                ActivityCompat.requestPermissions(Audio266403.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio266403.this.pendingRingtoneType);
                                return;
                            default:
                                Audio266403.this.pendingRingtoneType = -1;
                                Audio266403.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio266403.this.pendingRingtoneType = -1;
                        Audio266403.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionNumber);
            }
        } else {
            // Permission already held: the stored type picks the RingtoneManager type. Example: 2
            // sets a notification sound for the stored track.
            switch (this.pendingRingtoneType) {
                case 1:
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after use, so a later result cannot act on the same choice twice.
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone types from requestStoragePermission; a denial
        // or an empty result array sets nothing. Other codes go to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending choice is cleared on every result, including ones handled by super.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" tag is handed to the shared helper.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on each start so a mode changed elsewhere is picked up.
        this.playerMode = PodcastPreferences.getPlayerMode(this);
        // Binds only when neither bound nor waiting for a bind, so repeated onStart calls do not
        // stack connections.
        if (!(this.audioServiceBound || this.bindingInProgress)) {
            this.bindingInProgress = true;
            // The START action and player type 0 go in the bind intent; BIND_AUTO_CREATE creates
            // the service when it is not running.
            Intent serviceIntent = new Intent("com.mivorio.dev695794.app748930.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev695794.app748930.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, keeping registrations paired.
        if (this.audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev695794.app748930.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev695794.app748930.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev695794.app748930.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev695794.app748930.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev695794.app748930.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, serviceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev695794.app748930.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev695794.app748930.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Fills the controls from whatever is known now; if the service is not bound yet, the
        // connection callback runs this again.
        updatePlaybackUi();
    }

    /**
     * Brings the controls in line with the service. The seek bar is looked up again each call
     * because onStop drops the reference; with no service or another playlist playing it is just
     * disabled.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            // With a track loaded the bar's range is the track duration and both time labels are
            // set; -1 from the service shows as 0:00.
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is written only when no title view is cached; onStop and playTrack
                // clear the cache so the next call here refreshes the title.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the once-a-second updater only while playing; a paused track keeps a
                // still bar.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Seeks only for user drags and only when this list is the one playing; the time label
            // follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Play or pause is shown from the service's state, filtered again by isPlayingPlaylist
            // inside the call.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Puts the bar and current-time label at 0:00; the bar is looked up only if none is cached.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    /**
     * After stopping, the label is forced visible so a blink never leaves it hidden; nothing
     * happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops following the service: saves an expandable list unless the manager is still saving or
     * expanding, cancels the cache pass, unbinds, and unregisters all three receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio266403_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds also while a bind is still pending, since bindService was already called.
        if (this.audioServiceBound || this.bindingInProgress) {
            unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.bindingInProgress = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next updatePlaybackUi looks them up again and rewrites
        // the title.
        this.trackTitleView = null;
        this.seekBar = null;
        // A progress indicator left from an unfinished refresh is cleared; the next start shows it
        // again if needed.
        hideRefreshAction();
    }

    /**
     * show means playback is running. Exactly one of play or pause is visible,
     * and pause appears only when this playlist is the one playing.
     */
    private void updatePlayPauseButtons(boolean show) {
        // Example: service playing another list gives isActive false, so play is shown even though
        // audio is playing.
        boolean isActive = show && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isActive) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isActive) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A running track-info fetch is cancelled so its result cannot reach this destroyed
        // activity.
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts at its current index, or 0
            // without a playlist, through an intent to the service.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev695794.app748930.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev695794.app748930.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service when this list is playing; otherwise
                // they only move the local current index and redraw the list. With no playlist a
                // message is shown.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled fall through to super.onOptionsItemSelected at the end.
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                // The go-to-current-track item only shows a no_current_track message here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_all:
                // The repeat menu items need a playlist; without one they count as unhandled. No
                // toast is shown for menu choices.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.refresh:
                // The list position is saved before the list is rebuilt by the expansion.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                String shareText = "";
                // Share text comes from the service when it has a track: its now-playing text
                // wrapped in listening_to, unless it is the no_track text, then a shareable url.
                // Otherwise the local current item is formatted by getNowPlayingText, and if all
                // of this is empty the app name is used.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item2.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfoHelper.getAppName(this, this.themeColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle menu items change the mode but report unhandled, so
                // super.onOptionsItemSelected sees them too.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // Context items carry the track index as item id and the action as group id, as set up in
        // onCreateTrackContextMenu. Example: group 3 with id 5 sets track 5 as alarm sound. An id
        // of -1 goes straight to super.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent intent;
            AudioItem foundItem;
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 go through the permission chain: write-settings first when
                    // missing, then storage, and only then setRingtone.
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                            break;
                        }
                        requestWriteSettingsPermission(1, trackIndex);
                        break;
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                            break;
                        }
                        requestWriteSettingsPermission(2, trackIndex);
                        break;
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                            break;
                        }
                        requestWriteSettingsPermission(3, trackIndex);
                        break;
                    }
                    break;
                case 4:
                    // Sharing a track uses getNowPlayingText for that item, or the app name when
                    // it has no text.
                    if (this.shareMenuEnabled) {
                        if (this.playlist != null) {
                            foundItem = this.playlist.getItem(trackIndex);
                            if (foundItem != null) {
                                String nowPlaying = getNowPlayingText(foundItem);
                                String shareText = nowPlaying.length() == 0
                                        ? getString(R.string.listening_to, AppInfoHelper.getAppName(this, this.themeColor))
                                        : nowPlaying;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Only remembers the item and shows the progress dialog; the fetch itself
                    // starts in onPrepareDialog for id 3.
                    if (this.playlist != null) {
                        foundItem = this.playlist.getItem(trackIndex);
                        if (foundItem != null) {
                            boolean isLive = foundItem.source.isLive();
                            this.gettingTrackInfoItem = foundItem;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                case 11:
                    // Downloads only downloadable, non-live items. Group 11 asks for autoplay
                    // after download, group 12 does not; without a bound cache service the request
                    // goes as an intent that starts AudioCacheService.
                    if (this.playlist != null) {
                        foundItem = this.playlist.getItem(trackIndex);
                        if (foundItem != null && foundItem.isDownloadable() && !foundItem.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(foundItem.url, false, true);
                            } else {
                                intent = new Intent("com.mivorio.dev695794.app748930.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", foundItem.url);
                                intent.putExtra("com.mivorio.dev695794.app748930.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        foundItem = this.playlist.getItem(trackIndex);
                        if (foundItem != null && foundItem.isDownloadable() && !foundItem.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(foundItem.url, false, false);
                                break;
                            }
                            intent = new Intent("com.mivorio.dev695794.app748930.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", foundItem.url);
                            intent.putExtra("com.mivorio.dev695794.app748930.extra.AUTOPLAY", false);
                            startService(intent);
                            break;
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; there is no intent
                    // path.
                    if (this.playlist != null && this.cacheService != null) {
                        foundItem = this.playlist.getItem(trackIndex);
                        if (foundItem != null) {
                            this.cacheService.cancelDownload(foundItem.url);
                            break;
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both just play the chosen track.
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause acts only when the chosen track is the current one of the list the
                    // service plays; for any other track nothing happens.
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentTrack = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                            isCurrentTrack = this.playlist.isCurrentIndex(trackIndex);
                        }
                        if (isCurrentTrack) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentTrack = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                            isCurrentTrack = this.playlist.isCurrentIndex(trackIndex);
                        }
                        if (isCurrentTrack) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                    }
                    break;
                case 18:
                    // Rewind: for the current track the service seeks to 0. With a bound cache
                    // service the stored position for the track's uri is reset too, and the list
                    // is redrawn when either happened.
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentTrack = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                            isCurrentTrack = this.playlist.isCurrentIndex(trackIndex);
                        }
                        boolean refresh;
                        if (isCurrentTrack) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setPosition(this.playlist.getUri(trackIndex), 0);
                            }
                            refresh = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.getUri(trackIndex), 0);
                            refresh = true;
                        } else {
                            refresh = false;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file through the bound service, or by starting
                    // AudioCacheService with a DELETE intent.
                    if (this.playlist != null) {
                        foundItem = this.playlist.getItem(trackIndex);
                        if (foundItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(foundItem.url);
                                break;
                            }
                            intent = new Intent("com.mivorio.dev695794.app748930.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", foundItem.url);
                            startService(intent);
                            break;
                        }
                    }
                    break;
                default:
                    // Unknown groups are left entirely to super, skipping handled = true below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Invalid indexes get an empty menu. The group ids here must match the cases in
        // onContextItemSelected, and each entry carries the track index as its item id.
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; notification and alarm entries do not.
            if (this.ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.action.SAVE", null, this, Audio266403_PlaylistManager.class);
        i.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", "Audio266403_playlist.json");
        // The manager receives the playlist object through a static setter before the service
        // starts; the intent itself carries only the file name.
        Audio266403_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(i);
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up lazily and cached; if the layout has no such view the text is
        // dropped.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so the value survives into the
        // saved state.
        this.statusText = text;
        setTrackTitleText(text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio266403_activity_title);
        // The controls row is inflated into its stub. NO_ID leaves the inflated root with the id
        // it has in its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            // The activity handles all control clicks in onClick, telling them apart by view id.
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(this);
        }
        ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }
        ImageButton buttonRandom = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonRandom != null) {
            buttonRandom.setOnClickListener(this);
        }
        ImageButton buttonRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null) {
            buttonRepeat.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means unset; only then is the theme color read from AppInfoHelper.
        if (this.themeColor == -1) {
            this.themeColor = AppInfoHelper.getAppNameId(this);
        }
        boolean restoredGettingTrackInfo = false;
        // Restores the track-info dialog state, the title and the refresh-action flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (this.gettingTrackInfoItem != null) {
                restoredGettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // A restored title is shown again before the service has reported anything.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenActionReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        this.pendingTrackScroll = false;
        // While the manager is already loading or expanding, no new request is sent; its result
        // arrives later as a broadcast. Only a fresh start recomputes whether the list is
        // expandable, and an expansion in progress shows the refresh progress.
        if (Audio266403_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio266403_track_types, R.array.Audio266403_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio266403_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio266403_track_types, R.array.Audio266403_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A max age of 0 is used instead of 86400000 ms (one day) when the track-info
                // dialog was open or being fetched before the restore.
                long maxAge = (this.showingTrackInfo || restoredGettingTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built straight from the resource arrays,
                // with no manager round trip. key must match the one used in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same key as in expandPlaylist.
                expander.key = "Audio266403/playlist_748930_695794_266403";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio266403_track_files, R.array.Audio266403_track_titles, R.array.Audio266403_track_descriptions, R.array.Audio266403_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The built list starts with the modes stored in preferences.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            this.lastRotation = d.getRotation();
        }
        // -1 asks applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady may
        // call it again with a real swatch.
        applyThemeColors(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so refreshPlaylistView can restore it.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the manager's last status decides: EXPANDED expands again, SAVED
        // reloads with a one-day max age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio266403_PlaylistManager.readStatus(this);
            long maxAge = 86400000L;
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu items that match the modes stored in preferences.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                MenuItem codeToCheck;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    codeToCheck = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    codeToCheck = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (codeToCheck != null) {
                    codeToCheck.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                int idToCheck;
                MenuItem codeToCheck;
                switch (getRepeatMode()) {
                    case OFF:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                }
                codeToCheck = submenu.findItem(idToCheck);
                if (codeToCheck != null) {
                    codeToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // mark again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only when a fetch is pending, so a restore without one reads null.
        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, this.gettingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, this.lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The dialog's scroll position is taken from its live view only while the dialog is
        // showing; otherwise no scroll key is written and the restore falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, this.progressWhenActionReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as an action with its icon; when hidden it is removed.
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists and is remembered so
        // showRefreshAction can swap in a progress view; a progress request made before the menu
        // existed is applied now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class overload that takes the inflater, with false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            // The item's action view becomes the refresh_progress layout, and the deferred request
            // is cleared.
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressWhenActionReady = false;
            return;
        }
        // the menu is not created yet; show the progress once it is
        this.progressWhenActionReady = true;
    }

    /** Blanks the track info before it is filled anew. */
    void clearTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
    }

    /** The track-info dialog is made anew from the fields the next time it shows. */
    void updateTrackInfoViews() {
        removeDialog(2);
    }

    /** The track info opens at its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            // A null action view restores the item's normal icon; the flag is cleared too, so a
            // later menu build does not bring the progress back.
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressWhenActionReady = false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // -1 means no swatch color; the controls row keeps its background, and bodyTextColor still
        // goes to applyThemeColors, where -1 means theme colors.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info and dialog 3 the progress shown while it is fetched. The
        // track-info view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
        // it.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing either way clears showingTrackInfo, so the dialog is not brought
                        // back after a restore.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so the next
                        // showDialog(3) creates a fresh one; with no task running the cancel only
                        // closes it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For id 2 the views are filled from the trackInfo fields; for
        // id 3 the fetch is started.
        super.onPrepareDialog(id, dialog);
        View v;
        TextView tv;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A missing title shows the track_has_no_title text; the title row itself is
                    // never hidden.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(this.trackInfoTitle);
                    }
                }
                v = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView2 = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section hides its heading, divider line and text together when the
                // value is empty, and shows all three otherwise. The same pattern repeats for
                // album, year, stream status and description.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (lineView2 != null) {
                        lineView2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (lineView2 != null) {
                        lineView2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                v = this.trackInfoView.findViewById(R.id.album_heading);
                lineView2 = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (lineView2 != null) {
                        lineView2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (lineView2 != null) {
                        lineView2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                v = this.trackInfoView.findViewById(R.id.year_heading);
                lineView2 = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (lineView2 != null) {
                        lineView2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (lineView2 != null) {
                        lineView2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                v = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (lineView2 != null) {
                        lineView2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (lineView2 != null) {
                        lineView2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                v = this.trackInfoView.findViewById(R.id.description_heading);
                lineView2 = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (lineView2 != null) {
                        lineView2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (lineView2 != null) {
                        lineView2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved scroll position is applied through post so it runs after the
                        // dialog is laid out; it is applied only when a description is present.
                        final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, Audio266403.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem infoItem = this.gettingTrackInfoItem;
            if (infoItem != null) {
                // A live stream is asked for its metadata unless it is the stream that failed last
                // time; that one goes straight to an empty result without a fetch.
                if (infoItem.source.isLive()) {
                    if (hasNewHtml(infoItem.url)) {
                        this.gettingTrackInfoItem = infoItem;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
                            @Override
                            public final void onLoaded(PlaylistResult result) {
                                // remember a stream whose metadata could not be read
                                lastBadHtml = result != null ? null : infoItem.url;
                                showTrackInfo(infoItem, result);
                            }

                            @Override
                            public final void onError(String url, int errorCode) {
                                // onLoaded(null) follows and remembers the stream.
                            }
                        });
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{infoItem.url});
                    } else {
                        showTrackInfo(infoItem, PlaylistResult.empty());
                    }
                } else {
                    // A non-live item is read from the app's assets when it is an asset, otherwise
                    // downloaded by its url; both report through the same callback.
                    this.gettingTrackInfoItem = infoItem;
                    ResultListener callback = new ResultListener() {
                        @Override
                        public final void onResult(TrackInfo result) {
                            showTrackInfo(infoItem, result);
                        }
                    };
                    if (infoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            String url = infoItem.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null
                            // or empty folder uses the url as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        DownloadTrackInfoTask downloadTask = new DownloadTrackInfoTask(callback);
                        this.trackInfoTask = downloadTask;
                        downloadTask.execute(new String[]{infoItem.url});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266403_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is kept and reused, so a new message replaces the shown one instead of
            // queuing behind it.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument (-1
        // positive, -2 negative); a back press goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void playTrack(int index) {
        if (this.playlist != null) {
            // The local current index moves even when no service is bound yet.
            this.playlist.setCurrentIndex(index);
        }
        AudioItem selectedItem = null;
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = adapter.getItem(index);
        }
        // The item is taken from the adapter, so a track is started only when the adapter exists
        // and returns an item for the index.
        if (selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev695794.app748930.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi write the new track's title.
            this.trackTitleView = null;
            if (this.audioServiceBound) {
                updatePlaybackUi();
            } else {
                // When not yet bound, the same play intent is used to bind, and the connection
                // callback later syncs the controls.
                this.bindingInProgress = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when a service is bound, a playlist exists and the service plays the same
        // list.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    void showTrackInfo(AudioItem item, PlaylistResult result) {
        // May be called from a fetch callback; the state is cleared at once and the UI work is
        // posted to the UI handler.
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            final AudioItem audioItem = item;
            final PlaylistResult playlistResult = result;
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // Only null or the PlaylistResult.empty() object itself, compared by identity,
                    // counts as no metadata.
                    if (playlistResult == null || playlistResult == PlaylistResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (playlistResult.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song "Tune" give "Radio", a blank
                            // line, then "Tune".
                            trackInfoTitle = audioItem.title + newline + newline + playlistResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The status text is five lines: online or offline, current and unique
                        // listeners, peak, maximum and bitrate, joined by the platform line
                        // separator.
                        String statusString = playlistResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = statusString + newline + getString(R.string.metadata_current_listeners, playlistResult.currentListeners, playlistResult.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, playlistResult.peakListeners) + newline + getString(R.string.metadata_max_listeners, playlistResult.maxListeners) + newline + getString(R.string.metadata_bitrate, playlistResult.bitrate);
                    }
                    // Artist, album and year are always blank here; the description comes from the
                    // playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog(2) because onPrepareDialog fills the views
                    // only when it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.url);
                }
            });
        }
    }

    private boolean hasNewHtml(String requestedUrl) {
        // A null url always gives false; any other url gives true unless it equals the stream
        // remembered as bad.
        return requestedUrl != null && !requestedUrl.equals(this.lastBadHtml);
    }

    /**
     * A bare playlist with the same key and current modes is handed to the manager before it
     * starts. The manager fills it from the resource arrays passed as extras. SAVE_AFTER_EXPANDING
     * makes it save the result, and progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * hides it.
     */
    private void expandPlaylist() {
        // Built with the application context, since the request outlives this activity.
        Intent i = new Intent("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266403_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio266403/playlist_748930_695794_266403";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The bare playlist must be set before startService, since the manager reads it when it
        // handles the intent.
        Audio266403_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266403_track_files);
        i.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266403_track_titles);
        i.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266403_track_descriptions);
        i.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266403_track_types);
        i.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", "Audio266403_playlist.json");
        i.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // The refresh progress appears now, or once the options menu exists.
        showRefreshAction();
    }

    /**
     * Hands a newly loaded or expanded playlist to the service and keeps the service's place in
     * it. When the service's list neither is the current playlist nor is sameAs the new one,
     * the service is playing something else and is left alone. Otherwise the new list gets the
     * service's playback state, and then replaces the service's playlist with startIndex reset to
     * 0.
     */
    private void attachPlaylist(Playlist newList) {
        if (this.audioService != null && newList != null) {
            Playlist currentServicePlaylist = this.audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                // Playlist.ensureLoaded runs before the service's list is inspected.
                Playlist.ensureLoaded();
                // When the service already holds this activity's list object, index recovery is
                // skipped and only the playback state is copied.
                if (currentServicePlaylist != this.playlist) {
                    if (!currentServicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = currentServicePlaylist.getCurrentIndex();
                    // If the service's index is -1 or no longer points at the item the service
                    // plays, the index is searched in the new list, first by item and then by url.
                    // Example: service playing a track that moved from index 2 to 4 gives index 4;
                    // a track absent from the new list gives -1, and the new list keeps its own
                    // index.
                    if (index == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newList.indexOf(serviceItem);
                            if (index == -1) {
                                index = newList.indexOf(serviceItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so rows show it right away.
                newList.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newList);
            this.audioService.startIndex = 0;
        }
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev695794.app748930.Audio266403.PlaylistManager.action.LOAD", null, this, Audio266403_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", "Audio266403_playlist.json");
        // The max age is passed to the manager as a long in milliseconds.
        loadIntent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            // The first call creates the adapter, with this activity as its listener and
            // context-menu builder; later calls only give it the new playlist.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio266403));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // The list scrolls back to the first row saved by saveListPosition, or row 0.
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A deferred start plays track 0 only when the service is stopped, or paused on
            // another list; the flag is cleared either way.
            if (this.pendingTrackScroll && this.playlist != null && this.audioService != null) {
                boolean playingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
                this.pendingTrackScroll = false;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        Playlist currentServicePlaylist;
        if (this.playlist != null) {
            // The local list is reshuffled each time SHUFFLE is chosen.
            this.playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            currentServicePlaylist = this.audioService.getPlaylist();
        } else {
            currentServicePlaylist = null;
        }
        if (currentServicePlaylist != null) {
            currentServicePlaylist.shuffleMode = newMode;
            // The service's list is reshuffled only when its order differs from the local list, so
            // a shared or equally shuffled list is not shuffled twice.
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean serviceShuffled = false;
                if (this.playlist != null) {
                    serviceShuffled = currentServicePlaylist.hasSameOrder(this.playlist);
                }
                if (!serviceShuffled) {
                    currentServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        // The mode is committed synchronously so getShuffleMode sees it immediately.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev695794.app748930.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE, newMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Preferences come first; the stored name, or SEQUENTIAL when none is stored, is turned
        // back into the enum. The playlist and service fallbacks are reached only when
        // getSharedPreferences returns null.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev695794.app748930.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE only recolors the current drawable in the highlight color; SEQUENTIAL and
            // anything else reset the drawable and use the tint color.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The new mode goes to the service and the local list, then to the icon and to
        // preferences.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev695794.app748930.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup order as getShuffleMode, with OFF as the default.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev695794.app748930.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable,
            // both in the highlight color; OFF uses the plain drawable in the tint color.
            switch (mode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void applyThemeColors(int swatchColor) {
        // -1 means no swatch: the highlight becomes the primary text color of the toolbar theme,
        // if that theme attribute resolves. The tint is the theme's secondary text color with the
        // highlight as fallback, and stays equal to the highlight when the theme does not resolve.
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.highlightColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, themeId));
            }
        } else {
            this.highlightColor = swatchColor;
        }
        this.tintColor = this.highlightColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.tintColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, toolbarThemeId), this.highlightColor);
        }
        // Transport buttons and time labels get the highlight color; the shuffle and repeat
        // indicators get the tint, which updateShuffleIcon and updateRepeatIcon later switch to
        // the highlight when a mode is active.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.highlightColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.highlightColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.highlightColor);
        }
    }

    private boolean isCacheFilePresent(String url) {
        // False when the cache service is not bound or the url is null or empty; otherwise it
        // checks the file at the service's path for that url.
        if (this.cacheService == null || url == null || url.length() <= 0 || !new File(this.cacheService.getFilePath(url)).exists()) {
            return false;
        }
        return true;
    }

    private void setRingtone(int index, int type) {
        // Checks run in order: mounted external storage, a playlist, a valid index with an item, a
        // non-live item, then phone support for a real ringtone. Each failed check shows its own
        // message and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (this.playlist != null) {
                AudioItem item2;
                if (this.playlist.isValidIndex(index)) {
                    item2 = this.playlist.getItem(index);
                } else {
                    item2 = null;
                }
                if (item2 != null) {
                    item = item2;
                    if (item2.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService receives the item, the playlist's folder and the
                        // RingtoneManager type; its outcome is broadcast back to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev695794.app748930.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev695794.app748930.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev695794.app748930.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types used by this class are accepted; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * PHONE_TYPE_NONE means no telephony. A missing TelephonyManager is treated as having
     * it.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTrackTitleText(String text) {
        // Same lazy lookup as the time labels; onStop and playTrack clear the cached view so it is
        // looked up again.
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void saveListPosition() {
        // The first completely visible row is saved; -1, when no row is fully visible, becomes 0.
        // Without a layout manager nothing is saved at all.
        int position = 0;
        if (this.layoutManager != null) {
            position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    // With a playlist its playback state name and current index are saved
                    // alongside the row.
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
}
