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
 * Implements the click listener for the transport buttons and the adapter's play and context-menu
 * callbacks, so one instance serves as the handler for every control on the screen and for each
 * row of the track list.
 */
public class Audio266401 extends MivorioActivity
        implements View.OnClickListener,
                    TrackListAdapter.OnTrackPlayListener,
                    TrackListAdapter.OnContextMenuCreator {

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop, so it hears results only while the activity is started; both actions
     * are matched here with no further handling.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action string decides the branch; an intent whose action matches neither
            // constant falls through with no effect.
            String action = intent.getAction();
            if ("com.mivorio.dev695794.app748930.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev695794.app748930.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts. The loaded or expanded playlist does not travel
     * in the intent: each branch reads it from Audio266401_PlaylistManager.getCurrentPlaylist(),
     * so that static slot has to be filled before the broadcast is sent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action names carry this activity's prefix, so a manager serving another screen
            // with other actions never reaches these branches.
            String action = intent.getAction();
            if ("com.mivorio.dev695794.app748930.Audio266401.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service only if it has none or is already on ours
                boolean play = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Stash these before we replace the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // getShuffleMode and getRepeatMode read the preferences file first, so the modes
                // kept here are the user's saved choices rather than whatever the old playlist
                // object held.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result leaves the current playlist, the service and the UI untouched;
                // only a real playlist replaces the field.
                Playlist loadedPlaylist = Audio266401_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // From here on the field is the new list, which syncServicePlaylist relies on
                    // when it compares the service's playlist against the field.
                    playlist = loadedPlaylist;
                    // Restore repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshTrackList so the service's current track index is copied
                    // into the new list first, and the rows and autoplay check then see the
                    // carried-over index.
                    syncServicePlaylist(playlist);
                    // Creates the adapter on first use or swaps its playlist, restores the saved
                    // scroll row and may start track 0 once if pendingAutoPlay is set.
                    refreshTrackList();
                    // Always restore these, no matter what.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the just-loaded list back through the manager, which also republishes
                    // it in the manager's static slot.
                    savePlaylist();
                    // Put the playlist in the service so it is ready to play it.
                    if (play) {
                        // Even when syncServicePlaylist has already handed the list to the
                        // service, this reassignment under play keeps the service on the new
                        // object when it had none or the same identity before.
                        audioService.setPlaylist(playlist);
                        // Each setPlaylist call in this class is followed by resetting startIndex
                        // to 0.
                        audioService.startIndex = 0;
                    }
                    // Update the UI to show what we're playing
                    updateSeekBar();
                    // If we're paused, start flashing the current position.
                    if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev695794.app748930.Audio266401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If we "failed" to load a saved playlist, just regenerate it.
                expandPlaylist();
            } else if ("com.mivorio.dev695794.app748930.Audio266401.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the playlist to the service only if it has none or is already on ours
                boolean play = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Stash these before we replace the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266401_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Same adoption steps as the loaded branch, except no savePlaylist call,
                    // because expandPlaylist already set SAVE_AFTER_EXPANDING, and no seek bar
                    // refresh.
                    playlist = loadedPlaylist;
                    // Restore repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // Always restore these, no matter what.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the refresh spinner whether or not a playlist came back, so an expansion
                // that yields null still stops the progress action started by expandPlaylist.
                hideRefreshAction();
            } else if ("com.mivorio.dev695794.app748930.Audio266401.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev695794.app748930.Audio266401.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum constant name; valueOf throws
                // IllegalArgumentException for a name that is not a PlaylistStatus constant, so
                // senders must use the exact names.
                String statusString = intent.getStringExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only ERROR_EXPANDING is acted on, by stopping the spinner; other error
                    // statuses leave the screen unchanged.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the service's state, text, position, track and error broadcasts.
     * Every action is ignored unless the service is on this screen's playlist, so another
     * playlist's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingOurPlaylist()) {
                if ("com.mivorio.dev695794.app748930.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must name a PlaybackState constant; valueOf throws on any
                    // other value, and on a missing extra as well.
                    String playerStateName = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev695794.app748930.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
                    switch (playerState) {
                        // updateSeekBar re-reads the duration and position and, because the
                        // service reports playing, schedules progressUpdater to tick once a
                        // second.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // The new track's position is not known yet, so the bar and the current
                        // time are reset to 0 and "0:00" while the title is taken from the
                        // service.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            Audio266401.this.setCurrentTimeText("0:00");
                            break;
                        // The pause button is swapped back to play; the position text starts
                        // blinking until the next Playing, Preparing or Stopped state.
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Flashing "current position", since we're paused.
                            startBlinking();
                            break;
                        case Stopped:
                            // seekBar is nulled in onStop, so a Stopped broadcast after a restart
                            // has to look it up again before resetting it.
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            Audio266401.this.setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            // Stop flashing "current position", since we're stopped.
                            stopBlinking();
                            // Clear the title unless it already says there is no track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                    }
                    // Update current track selection
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev695794.app748930.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same units as getDuration, which set the bar's max
                        // in updateSeekBar, so it can be passed to setProgress and formatted as
                        // is.
                        int position = intent.getIntExtra("com.mivorio.dev695794.app748930.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        Audio266401.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev695794.app748930.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text is shown as the no_track string. A non-empty text
                    // is blanked while the service is stopped, unless the title already reads
                    // no_track: stopped after "Song A", a new "Song B" yields "", but if the title
                    // shows no_track the new text is shown.
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev695794.app748930.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev695794.app748930.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title as it was; otherwise the error text replaces
                    // the track title until the next text or state change.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with this playlist on a background thread and returns
     * a Boolean telling whether any record changed, so onPostExecute redraws the rows only then.
     * The activity field has to be assigned before execute, since doInBackground dereferences it
     * on its first line.
     */
    final class CacheStatusTask extends AsyncTask {

        Audio266401 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anythingAdded;
            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheAvailable();
                boolean shouldDownloadItems = CachePrefs.isAutoDownloadEnabled();
                // With a bound audio service the pass also fixes the playing, streaming and paused
                // states; without one it only checks that downloaded files still exist.
                if (activity.audioService != null) {
                    boolean playingOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() takes the place of the
                    // service's item, so this playlist's items are not matched against a track
                    // from a different list.
                    AudioItem currentItem = (playingOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    anythingAdded = false;
                    // The loop checks isCancelled each step, so onStop's cancel stops it early;
                    // changes made before that point stay in the cache service.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem item = activity.cacheService.getItem(url);
                                // A record marked downloaded counts as cached only if caching is
                                // available, the URL is non-empty and the file exists at the cache
                                // path; when caching is unavailable every downloaded record is
                                // cleared to not downloaded.
                                if (item.downloaded) {
                                    boolean isCached = false;
                                    if (cacheEnabled &&
                                            activity.cacheService != null &&
                                            url != null && url.length() > 0) {
                                        File filePart = new File(activity.cacheService.getFilePath(url));
                                        if (filePart.exists()) {
                                            isCached = true;
                                        }
                                    }
                                    if (!isCached) {
                                        // The cached file is missing.
                                        activity.cacheService.setDownloaded(url, false);
                                        anythingAdded = true;
                                    }
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto download on, a QUEUED item is sent to download if it
                                // is downloadable and not live; live sources are never queued from
                                // here.
                                if (shouldDownloadItems && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                           state == CacheItem.CacheState.STREAMING) &&
                                           (!playingOurPlaylist || !isCurrentItem)) {
                                    // Only the current item of our playlist can be playing.
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    anythingAdded = true;
                                }
                            }
                            // The current item gets its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // the record as it is.
                            if (playingOurPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        anythingAdded = true;
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        anythingAdded = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    anythingAdded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same missing-file check as above, used when no audio service is bound, so no
                    // play state is touched.
                    int count = activity.playlist.size();
                    anythingAdded = false;
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded) {
                                boolean isCached = false;
                                if (cacheEnabled &&
                                        activity.cacheService != null && url != null && url.length() > 0) {
                                    File filePart = new File(activity.cacheService.getFilePath(url));
                                    if (filePart.exists()) {
                                        isCached = true;
                                    }
                                }
                                if (!isCached) {
                                    // The cached file is missing.
                                    activity.cacheService.setDownloaded(url, false);
                                    anythingAdded = true;
                                }
                            }
                        }
                    }
                }
            } else {
                anythingAdded = false;
            }
            return new Boolean(anythingAdded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so the cast holds; a cancelled task
            // skips the redraw.
            Boolean anythingAdded = (Boolean) result;
            if (!isCancelled() && anythingAdded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private static boolean sFirstLaunch = true;
    /**
     * Shared by all instances; used only to answer isParentReachable with the "material" argument.
     */
    private static MivorioActivity.ActivityHelper sActivityHelper = new MivorioActivity.ActivityHelper();
    private int toolbarColor;

    public Audio266401() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The base activity uses this pair of values for its analytics; the type is a fixed string
        // and the title comes from resources.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266401_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the up arrow can lead back is decided by the shared helper, given this activity
        // and the "material" argument.
        return sActivityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the resource array activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The last text passed to setTrackTitle. The receiver compares it with the no_track string to
     * decide whether to blank the title, and it is saved in instance state and restored in
     * onCreate.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared in onDestroy; every use in this class checks for null
     * first, except where isPlayingOurPlaylist has already proved it non-null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when cacheConnection connects; CacheStatusTask and the cache menu items fall back or
     * skip when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheStatusTask cacheStatusTask;
    /**
     * The inflated track info layout, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * The track info dialog's contents: filled by showTrackInfo, shown by onPrepareDialog and
     * saved in onSaveInstanceState, so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of a stream whose status page should not be queried again; volatile makes a write from a
     * task callback visible on other threads, and isNewStatusHtml compares each request against
     * it.
     */
    volatile String lastStatusHtml;
    /**
     * The track whose info is being fetched. It is saved as "GettingTrackInfo" and, on restore,
     * forces maxAge 0 in onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True when the resource tracks need the playlist manager to expand them; this picks the load,
     * reload and save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate runs without saved state; refreshTrackList or onServiceConnected
     * consumes it once to start track 0.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared on each pause.
     */
    private boolean configChangePending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item exists only after onCreateOptionsMenu. refreshInProgress remembers a
     * spinner request made before that, and refreshNeeded decides whether the item is kept in the
     * menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean refreshNeeded;

    /**
     * True while the track info dialog is meant to be open; saved so onPrepareDialog fills the
     * dialog again after recreation.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter; it may be replaced by the service's instance of the same
     * playlist on connect, or by a loaded or expanded list from the manager.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheFileLoader playlistLoader;

    /**
     * Views found lazily through findViewById; seekBar and titleView are nulled in onStop so later
     * calls look them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means unset; onCreate fills it from AppInfoHelper.getAppNameId and the share fallback
     * passes it to getAppName.
     */
    int defaultColor = -1;
    /**
     * The pending ringtone action (1 ringtone, 2 notification, 3 alarm) and the track index, kept
     * across the permission dialog, the system permission prompt and the write-settings screen; -1
     * means nothing pending, and each outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private PlayerMode playerType = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyToolbarColor in onCreate and again when the toolbar swatch is ready; the
     * primary color tints the active controls and the secondary color the inactive indicators.
     */
    private int primaryColor = -0x20000001;
    private int secondaryColor = -0x20000001;
    /**
     * bindRequested is set as soon as bindService is called and serviceBound once it connects;
     * onStop unbinds when either is set, so a bind still pending is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates both its context menu entry and the matching branch in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled on each blink tick to alternate the current time text between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread; task callbacks post dialog and toast work
     * through it so that work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text for one track, for example title "Song" with artist "Band" gives "Song
     * (Band)". A shareable URL is appended after a space. With no title only the URL is used. The
     * result is wrapped in the listening_to string, or empty when there is nothing to name.
     */
    private String describeTrack(AudioItem item) {
        StringBuffer buf = new StringBuffer();
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    buf.append(title);
                    buf.append(" (");
                    // Album, artist and year follow the title in that order, separated by ", ":
                    // title "Song", album "Live", artist "Band", year "1999" gives "Song (Live,
                    // Band, 1999)"; with album and year only it gives "Song (Live, 1999)".
                    if (hasAlbum) {
                        buf.append(album);
                        if (hasArtist)
                            buf.append(", ").append(artist);
                        if (hasYear)
                            buf.append(", ").append(year);
                    } else if (hasArtist) {
                        buf.append(artist);
                        if (hasYear)
                            buf.append(", ").append(year);
                    } else if (hasYear) {
                        buf.append(year);
                    }
                    buf.append(")");
                } else {
                    buf.append(title);
                }
                // The URL is added only when the item reports a shareable URL, after one space,
                // for example "Song (Band) " followed by the URL.
                if (item.hasShareableUrl()) {
                    if (buf.length() > 0)
                        buf.append(" ");
                    buf.append(item.url);
                }
            } else {
                // Without a title only a non-empty URL is used, and the shareable check is skipped
                // on this path.
                String urlString = item.url;
                if (urlString != null && urlString.length() > 0)
                    buf.append(item.url);
            }
        }
        // An empty buffer yields "" so callers can substitute the app name; anything else is
        // formatted into the listening_to string.
        return buf.length() == 0 ? "" : getString(R.string.listening_to, buf.toString());
    }

    /**
     * Second permission step of the ringtone flow, entered once writing system settings is
     * allowed. It stores the action and index first, because the dialog callbacks and
     * onRequestPermissionsResult read them later rather than receiving them.
     */
    private void requestSavePermission (int action, int index) {
        pendingRequestCode = action;
        pendingRequestArg = index;
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user sees the explanation
            // dialog first; only its positive button goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The pending action code doubles as the permission request code, so
                            // onRequestPermissionsResult's cases 1, 2 and 3 map straight back to
                            // the ringtone type.
                            ActivityCompat.requestPermissions(Audio266401.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        // The negative button and any other value clear the pending action, so a
                        // later result cannot act on a stale index.
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        handler,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                // With no rationale to show, the system prompt is requested directly, with the
                // action as the request code.
                ActivityCompat.requestPermissions(this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    action);
            }
        } else {
            // Already granted: the action runs at once. 1 is ringtone, 2 notification, 3 alarm;
            // any other value does nothing but still clears the pending fields.
            switch (action) {
                case 1:
                    setRingtoneForType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForType(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, which must be registered
     * by then.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev695794.app748930.Audio266401.PlaylistManager.action.LOAD",
                null,
                Audio266401.this,
                Audio266401_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", "Audio266401_playlist.json");
        // Allow existing saved to load if it is fresher than this.
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        Audio266401.this.startService(intent);
    }

    /**
     * Called by the fetch callbacks, possibly off the UI thread. It clears the task and pending
     * item at once and posts the dialog work to the handler.
     */
    void showTrackInfo(final AudioItem item, final PlaylistResult info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // builds a new one and onPrepareDialog starts a fresh fetch.
                    Audio266401.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // No data or the shared empty result shows only the item's title; the empty
                    // stream-status text makes onPrepareDialog hide that section.
                    if (info == null || info == PlaylistResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item's title after a blank
                        // line, for example "Station", blank line, "Song".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        StringBuffer buf = new StringBuffer();
                        // The stream status is built as one line per fact: online or offline,
                        // current and unique listeners, peak listeners, max listeners and bitrate,
                        // joined with the platform line separator.
                        buf.append(info.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline));
                        buf.append(nl).append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        buf.append(nl).append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        buf.append(nl).append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        buf.append(nl).append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = buf.toString();
                    }
                    // Artist, album and year are cleared so those sections are hidden, and the
                    // scroll is reset to the top for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies these fields into the views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatusHtml(item.url);
                }
            });
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for the error toasts; any other type
     * throws IllegalArgumentException, so callers pass only these constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the request code used by requestWriteSettings. If writing settings is now allowed
        // and an action is pending, the flow continues to the storage permission step; otherwise
        // the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestSavePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        // Runs for every request code, including 50, so the base class sees all results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies the mode to the local and the service playlist, updates the icon, stores the mode
     * name under PLAYLIST_MODE and shows the prompt as a toast when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String prompt) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled only if its order differs from ours; when the service
            // holds our own instance, shuffling it again would scramble the order just chosen.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistsEqual = (playlist != null &&
                        servicePlaylist.hasSameOrder(playlist));
                if (!playlistsEqual) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS,Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so getShuffleMode called right after sees the new
                // value.
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0)
            showToast(prompt);
    }

    /**
     * valueOf never returns null, so when a preferences object comes back the stored name, or OFF
     * by default, decides; the playlist and service fallbacks are reached only without one. A
     * stored name that is not a constant throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS,Context.MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode under PLAYLIST_MODE, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS,Context.MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * SHUFFLE tints the current icon with primaryColor; SEQUENTIAL and any other value restore the
     * shuffle drawable and tint it with secondaryColor, the color also used for inactive controls
     * in applyToolbarColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
            case SHUFFLE:
                shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
     * drawable. Active modes are tinted with primaryColor, OFF with secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = ((ImageView) findViewById(R.id.indicator_repeat));
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio266401.this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Unlike shuffle, the service is told through its own setRepeatMode method, while the local
     * playlist gets the field directly; the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        Audio266401.this.updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS,Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0)
            showToast(prompt);
    }

    /**
     * Both buttons share one click handler, which tells them apart by the which argument; back or
     * a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                    DialogInterface.OnClickListener handler,
                                    DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        Dialog dialog = dialogBuilder.setMessage(message)
            .setPositiveButton(android.R.string.ok, handler)
            .setNegativeButton(android.R.string.cancel, handler)
            .setOnCancelListener(cancelHandler).create();
        dialog.show();
    }

    /**
     * The pause button is shown only if playback is on and the service is on this playlist;
     * otherwise play is shown, so exactly one of the two is visible whenever both are found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isPlayingOurPlaylist());
        if (playButton == null)
            playButton = ((ImageButton) findViewById(R.id.play));
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(ImageButton.GONE);
            else
                playButton.setVisibility(ImageButton.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(ImageButton.VISIBLE);
            else
                pauseButton.setVisibility(ImageButton.GONE);
        }
    }

    /**
     * A null URL counts as not new. Otherwise any URL other than the last recorded one is new:
     * with "a" recorded, "a" gives false and "b" gives true.
     */
    private boolean isNewStatusHtml(String statusUrl) {
        boolean isNew = false;
        if (statusUrl != null) {
            isNew = !(statusUrl.equals(lastStatusHtml));
        }
        return isNew;
    }

    /**
     * First permission step of the ringtone flow, used when writing system settings is not yet
     * allowed. It stores the action and index, then asks to open the system screen for this
     * package.
     */
    private void requestWriteSettings(int action, int index) {
        pendingRequestCode = action;
        pendingRequestArg = index;
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev695794.app748930"));
                    // The result returns to onActivityResult with request code 50, which rechecks
                    // canWriteSettings before going on.
                    Audio266401.this.startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                handler,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * One Toast is reused, so a new message replaces the text on screen instead of queueing
     * another toast behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio266401.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch text color: primaryColor then comes from the toolbar theme's primary text
     * color, if that theme attribute resolves. secondaryColor is derived from the same theme with
     * primaryColor as input, or equals primaryColor when the theme does not resolve.
     */
    private void applyToolbarColor(int swatchRgb) {
        if (swatchRgb == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = swatchRgb;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, toolbarTheme), primaryColor);
        }

        // Transport buttons, the title and both times get primaryColor; the shuffle and repeat
        // indicators get secondaryColor here, and updateShuffleIndicator and updateRepeatIndicator
        // re-tint them by mode.
        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        playIndicator = (ImageView) findViewById(R.id.pause);
        if (playIndicator != null) {
            playIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView backIndicator = (ImageView) findViewById(R.id.prev);
        if (backIndicator != null) {
            backIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = ((ImageView) findViewById(R.id.indicator_shuffle));
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = ((ImageView) findViewById(R.id.indicator_repeat));
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for a ringtone only, the device has telephony; each failure
     * shows its own long toast.
     */
    private void setRingtoneForType(final int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem playlistItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (playlistItem != null) {
                    if (playlistItem.source.isLive()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // The actual work happens in SetRingtoneService, given the item, the
                        // playlist folder and the type; its result comes back as a broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev695794.app748930.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        intent.putExtra("com.mivorio.dev695794.app748930.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev695794.app748930.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Both time setters look the view up once and ignore the call if the layout has no such view.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Marks the track as current in our playlist, then looks the item up through the adapter, so
     * nothing plays before refreshTrackList has set one. A missing item or service leaves only the
     * index change.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        int trackIndex = index;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            // Autoplay is switched off and the track is named explicitly with TRACK_INDEX in the
            // play intent.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                                            null,
                                            Audio266401.this,
                                            audioService.getClass());
            playIntent.putExtra("com.mivorio.dev695794.app748930.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing titleView makes the next updateSeekBar take the title from the service.
            titleView = null;
            // When not yet bound, the play intent also binds; updateSeekBar then runs from
            // onServiceConnected instead of here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                updateSeekBar();
        }
    }

    /**
     * statusText is updated before the view, so the receiver's checks against no_track see the
     * latest title even when the view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A playlist built
     * with this screen's key, modes and class name is placed in the manager's static slot before
     * the service is started, and the result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev695794.app748930.Audio266401.PlaylistManager.action.EXPAND",
                                    null,
                                    getApplicationContext(),
                                    Audio266401_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio266401/playlist_748930_695794_266401";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio266401_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266401_track_files);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266401_track_titles);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266401_track_descriptions);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266401_track_types);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", "Audio266401_playlist.json");
        // Saving after expanding means the EXPANDED branch of the receiver does not need its own
        // savePlaylist call.
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Audio266401.this.startService(intent);
        // Started here and stopped by the EXPANDED branch, by an ERROR_EXPANDING status or in
        // onStop.
        showRefreshAction();
    }

    /**
     * The first call creates the adapter, with this activity as its play and context menu
     * listener; later calls only swap its playlist. The scroll row comes from "listIndex", written
     * by savePlaylistState.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(Audio266401.this,
                                        Audio266401.this, Audio266401.this,
                                        playlist, R.layout.audio_list_row_audio266401));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(firstVisibleIndex);
            }
            // Autoplay runs once per fresh launch: track 0 starts if the service is stopped, or
            // paused on another playlist. Paused on this one, nothing starts, but the flag is
            // still cleared.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingOurPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    // Points the service at the given playlist, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // This compares against the current field, which the callers have just set to
                // newPlaylist: only the very same list object needs no carry-over, since an equal
                // list read from the file has its own saved index.
                if (servicePlaylist != playlist) {
                    // The service is playing a different playlist, so it is left alone and not
                    // handed the new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it points at the service's current item;
                    // otherwise that item is searched in the new list, first as an item and then
                    // by URL. Index 5 pointing elsewhere while the current item sits at 3 in the
                    // new list gives 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.url);
                        } else {
                            index = -1;
                        }
                    }
                    // If the item is not found the index stays -1 and the new list keeps its own
                    // saved index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state so savePlaylistState later records what the
                // service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist or had one with the same identity.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stores the first fully visible row under "listIndex" in this activity's preferences, plus
     * the playback state name and current track when a playlist exists; nothing is saved before
     * the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is -1 when no row is fully visible, for example a single row taller than
            // the screen; 0 is stored instead.
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                // If there isn't one completely visible, pick the first one.
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor !=null ) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when no service is bound or no playlist exists; otherwise identity is compared with
     * isSamePlaylist, not by reference.
     */
    private boolean isPlayingOurPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null)
                result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Looks the seek bar up on every call and enables it only while the service is on this
     * playlist, so the user cannot seek another screen's track.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The max is the service's duration, which fixes the units of every
                    // setProgress call and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                        Audio266401.this.setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getPosition();
                    // A position of -1 from the service shows as 0 and "0:00"; a duration of -1
                    // shows the total as "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        Audio266401.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        Audio266401.this.setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        Audio266401.this.setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        Audio266401.this.setTotalTimeText("0:00");
                    }
                    // progressUpdater reposts itself each second while playing, so only the first
                    // tick is scheduled here.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service, and only while it still plays this
                        // list; the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (Audio266401.this.isPlayingOurPlaylist())
                                audioService.seekTo(progress);
                            Audio266401.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current playlist in the manager's static slot first, since the manager's save
     * request carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev695794.app748930.Audio266401.PlaylistManager.action.SAVE",
                                    null,
                                    Audio266401.this,
                                    Audio266401_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", "Audio266401_playlist.json");
        Audio266401_PlaylistManager.setCurrentPlaylist(playlist);
        Audio266401.this.startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved fields and then picks how to get the playlist:
     * load or expand through the manager, or build it at once from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio266401_activity_title);
        ViewStub musicControls = ((ViewStub) findViewById(R.id.music_controls));
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            // If the stub does not inflate, its area is hidden.
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = ((ImageButton) findViewById(R.id.play));
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = ((ImageButton) findViewById(R.id.prev));
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = ((ImageButton) findViewById(R.id.next));
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The list needs its layout manager before refreshTrackList scrolls it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfoHelper.getAppNameId(this);
        }

        boolean restoredLoadPlaylist = false;
        if (savedInstanceState != null) {
            // These keys mirror onSaveInstanceState; renaming one side alone loses that value on
            // recreation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info fetch was in flight, which forces the playlist reload below to use
            // maxAge 0.
            if (pendingTrackItem != null)
                restoredLoadPlaylist = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = (savedInstanceState == null);

        // When the manager is already loading, its broadcast will bring the playlist, so no second
        // request is made.
        if (!Audio266401_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio266401_track_types,
                    R.array.Audio266401_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Allow existing saved to load if it is recent enough
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoredLoadPlaylist)
                    maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                // Tracks that need no expansion are turned into a playlist here and shown at once,
                // with the saved modes applied.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio266401/playlist_748930_695794_266401";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
                        R.array.Audio266401_track_files,
                        R.array.Audio266401_track_titles,
                        R.array.Audio266401_track_descriptions,
                        R.array.Audio266401_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start the expandable flags are recomputed; after recreation the restored
            // values stay. The spinner returns if an expansion is still running.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio266401_track_types,
                        R.array.Audio266401_track_files);
            }
            if (Audio266401_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        android.widget.LinearLayout adContainer =
            (android.widget.LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, adContainer);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // Uses theme colors until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);

    }

    /**
     * Settings.System.canWrite exists from API 23, so older versions count as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Defaults to true when no telephony manager is available; only PHONE_TYPE_NONE means no
     * telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            switch (id) {
            // Play hands this screen's playlist to the service even if another was playing, and
            // starts its current index, or 0 with no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                                                    null,
                                                    Audio266401.this,
                                                    audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev695794.app748930.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev695794.app748930.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                    null,
                                                    Audio266401.this,
                                                    audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                    null,
                                                    Audio266401.this,
                                                    audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // With the service on this list, previous and next go to the service; otherwise
                // only the local index moves and the rows redraw, so a later play starts from the
                // new index.
                if (isPlayingOurPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                                    null,
                                                    Audio266401.this,
                                                    audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            case R.id.next:
                if (isPlayingOurPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                                                    null,
                                                    Audio266401.this,
                                                    audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            // Shuffle toggles between the two modes; a mode other than SEQUENTIAL counts as on.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
                break;
            }
        }
    }

    @Override
    public final void onTrackSelected(int trackIndex) {
        // Negative indexes, such as a row not bound to a position, are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The track index is the menu item id and the action is the group id; onContextItemSelected
     * reads both back from the chosen item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_ID, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in
            // setRingtoneForType.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_ID, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_ID, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_ID, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_ID, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateTrackContextMenu, with the item id as track index.
     * An id of -1 and unknown groups go to the base class and return its result.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
            case TRACK_INFO_ID:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        trackItem.source.isLive();
                        // The progress dialog's onPrepareDialog reads pendingTrackItem to start
                        // the fetch, so it is set before showDialog.
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case RINGTONE_ID:
                if (ringtoneEnabled) {
                    // Without write-settings access the system settings screen comes first; with
                    // it, the storage permission step runs. Codes 1, 2 and 3 stay the same through
                    // both steps.
                    if (canWriteSettings()) {
                        requestSavePermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case NOTIFICATION_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSavePermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case ALARM_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSavePermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case SHARE_ID: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null)
                        {
                            // An item that yields no text falls back to the listening_to string
                            // with the app's name.
                            String extraText = describeTrack(playlistItem);
                            if (extraText.length() == 0) {
                                extraText = getString(R.string.listening_to, AppInfoHelper.getAppName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, extraText);
                        } else {
                            Toast toast = Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            case Audio266401_CACHE_CONTEXT_MENU_NOTIFY_OK_ID:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    // Both download entries skip items that are not downloadable or are live. With
                    // a bound cache service the call is direct; otherwise an intent starts it,
                    // with AUTOPLAY true here and false in the next case.
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(playlistItem.url, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev695794.app748930.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", playlistItem.url);
                            intent.putExtra("com.mivorio.dev695794.app748930.extra.AUTOPLAY", true);
                            Audio266401.this.startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case Audio266401_CACHE_CONTEXT_MENU_OK_ID:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(playlistItem.url, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev695794.app748930.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", playlistItem.url);
                            intent.putExtra("com.mivorio.dev695794.app748930.extra.AUTOPLAY", false);
                            Audio266401.this.startService(intent);
                        }
                    }
                }
                break;
            case Audio266401_CACHE_CONTEXT_MENU_CANCEL_ID:
                if (playlist != null && cacheService != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        cacheService.cancelDownload(playlistItem.url);
                    }
                }
                break;
            // Deletes the cached file directly or, with no cache service bound, through a DELETE
            // intent.
            case Audio266401_CACHE_CONTEXT_MENU_DELETE_ID:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(playlistItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev695794.app748930.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", playlistItem.url);
                            Audio266401.this.startService(intent);
                        }
                    }
                }
                break;
            case Audio266401_CUSTOM_CONTEXT_MENU_STOP_ID:
                // Stop and pause act only on the current track of this playlist inside the
                // service; on any other row they do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio266401.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case Audio266401_CUSTOM_CONTEXT_MENU_PAUSE_ID:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio266401.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Start and resume both replay the track through playTrack.
            case Audio266401_CUSTOM_CONTEXT_MENU_START_ID:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case Audio266401_CUSTOM_CONTEXT_MENU_RESUME_ID:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Clear rewinds: the current track seeks to 0 and its cache position is reset, while
            // another track only has its cache position reset, which needs the cache service. The
            // rows redraw only when something changed.
            case Audio266401_CUSTOM_CONTEXT_MENU_CLEAR_ID:
                if (audioService != null && playlist != null) {
                    boolean needRefresh;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setPosition(playlist.getUri(index), 0);
                        needRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(index), 0);
                        needRefresh = true;
                    } else {
                        needRefresh = false;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Menu group ids; each must differ from the others, since the context menu switch tells
     * actions apart by group alone.
     */
    private static final int TRACK_INFO_ID = 6;
    private static final int RINGTONE_ID = 1;
    private static final int NOTIFICATION_ID = 2;
    private static final int ALARM_ID = 3;
    private static final int SHARE_ID = 4;

    private static final int Audio266401_CUSTOM_CONTEXT_MENU_START_ID = 14;
    private static final int Audio266401_CUSTOM_CONTEXT_MENU_RESUME_ID = 15;
    private static final int Audio266401_CUSTOM_CONTEXT_MENU_PAUSE_ID = 16;
    private static final int Audio266401_CUSTOM_CONTEXT_MENU_STOP_ID = 17;
    private static final int Audio266401_CUSTOM_CONTEXT_MENU_CLEAR_ID = 18;

    private static final int Audio266401_CACHE_CONTEXT_MENU_NOTIFY_OK_ID = 11;
    private static final int Audio266401_CACHE_CONTEXT_MENU_OK_ID = 12;
    private static final int Audio266401_CACHE_CONTEXT_MENU_CANCEL_ID = 13;
    private static final int Audio266401_CACHE_CONTEXT_MENU_DELETE_ID = 19;

    /**
     * File and keys for shuffle and repeat modes, shared by the getters, setters and menu checks.
     */
    private static final String AUDIO_PREFS = "com.mivorio.dev695794.app748930.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the two managed dialogs. Cancelling the progress dialog cancels the fetch and removes
     * the dialog so the next request starts fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        Audio266401.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it on each show and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                Dialog alertDialog = dialogBuilder.setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Both the OK button and cancel clear showingTrackInfo, so a recreated
                            // activity does not fill the dialog again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                dialog = alertDialog;
            }
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * For the info dialog each section, with its heading and divider, is shown only when its text
     * is non-empty. For the progress dialog it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleTextView.setText(trackInfoTitle);
                    else
                        titleTextView.setText(getString(R.string.track_has_no_title));
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // before layout would stop at the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Streams are queried online; files are read locally or downloaded for their tags.
                if (trackItem.source.isLive()) {
                    // Streams are queried online only when their status page changed.
                    if (isNewStatusHtml(trackItem.url)) {
                        pendingTrackItem = trackItem;
                        MetadataFetchTask.LoadCallback completion = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public void onLoaded(PlaylistResult metadata) {
                                showTrackInfo(trackItem, metadata);
                            }
                            @Override
                            public void onError(String url, int errorCode) {
                                // An unreachable or unreadable status page is not fetched again.
                                if (errorCode == -3 || errorCode == -1)
                                    lastStatusHtml = url;
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(completion);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.url});
                    } else {
                        showTrackInfo(trackItem, PlaylistResult.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    ResultListener completion = new ResultListener() {
                        @Override
                        public void onResult(TrackInfo metadata) {
                            showTrackInfo(trackItem, metadata);
                        }
                    };
                    // Asset paths are the playlist folder joined to the URL with "/": folder
                    // "audio" and URL "a.mp3" open "audio/a.mp3"; a null or empty folder opens the
                    // URL as is.
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(completion);
                        trackInfoTask = task;
                        try {
                            String url = trackItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = (folder != null && !"".equals(folder) ? folder + "/" + url : url);
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(
                                                Audio266401.this,
                                                getString(R.string.error_could_not_get_selected_item),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Neither a stream nor an asset: the URL is given to the download task.
                        DownloadTrackInfoTask task = new DownloadTrackInfoTask(completion);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.url});
                    }
                }
            } else {
                // No pending item, for example after a restore that lost it, removes the dialog
                // and shows an error.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio266401.this,
                                    getString(R.string.error_could_not_get_selected_item),
                                    Toast.LENGTH_SHORT).show();
                            pendingTrackItem = null;
                        }
                    });
                }
            }
        }
    }

    /**
     * Items handled here return true; the shuffle items leave handled false, so the base class
     * also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast toast = Toast.makeText(Audio266401.this,
                    R.string.no_current_track, Toast.LENGTH_LONG);
            toast.show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll row is saved before re-expanding, so refreshTrackList restores it once
            // the new list arrives.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.share:
            {
                StringBuffer buf = new StringBuffer();
                // With a track in the service, its now playing text and shareable URL are used,
                // even when it belongs to another playlist. Otherwise the local current item is
                // described, and an empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        buf.append(getString(R.string.listening_to, title));
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUrl()) {
                            if (buf.length() > 0)
                                buf.append(" ");
                            buf.append(currentItem.url);
                        }
                    }
                }  else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    buf.append(describeTrack(playlist.getCurrentItem()));
                }
                String extraText = buf.toString();
                if (extraText.length() == 0) {
                    extraText = getString(R.string.listening_to, AppInfoHelper.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(intent);
                handled = true;
                break;
            }
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                                                null,
                                                Audio266401.this,
                                                audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_all:
            // The repeat items take effect only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on each pause keeps "listIndex" current before the activity may be stopped or
        // destroyed.
        savePlaylistState();
        configChangePending = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share stays an always-visible action with its icon while shareMenuVisible is set, and is
        // removed otherwise.
        if (shareMenuVisible) {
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
        // Keeps the refresh item only for expandable playlists and applies a spinner requested
        // before the menu existed.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service was already unbound in onStop; here only the fetch is cancelled and the
        // references dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Checks the menu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleMenu = shuffleModeMenu.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem currentShuffleItem = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    currentShuffleItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    currentShuffleItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (currentShuffleItem != null)
                    currentShuffleItem.setChecked(true);
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatMenu = repeatModeMenu.getSubMenu();
            if (repeatMenu != null) {
                int currentRepeatId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    currentRepeatId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    currentRepeatId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    currentRepeatId = R.id.repeat_mode_all;
                    break;
                default:
                    currentRepeatId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem currentRepeatItem = repeatMenu.findItem(currentRepeatId);
                if (currentRepeatItem != null)
                    currentRepeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from requestSavePermission; a grant runs the matching
        // ringtone type on the stored index, and a denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after every result, including codes passed to the base
        // class.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: EXPANDED status leads to a new
        // expansion, SAVED to a load of a file up to one day old, and other statuses to nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio266401_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys here must match those read back in onCreate.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastStatusHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding happens once: bindRequested blocks a second bindService while the first is still
        // connecting.
        playerType = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent startIntent = new Intent("com.mivorio.dev695794.app748930.audio.action.START",
                        null, Audio266401.this, AudioService.class);
                startIntent.putExtra("com.mivorio.dev695794.app748930.extra.PLAYER_TYPE", 0);
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered only when its field is null, and onStop clears the fields,
        // so a start after a stop registers it again without doubling it.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev695794.app748930.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev695794.app748930.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev695794.app748930.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev695794.app748930.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev695794.app748930.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, serviceFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev695794.app748930.SetRingtoneService.RINGTONE_SET");
            serviceFilter.addAction("com.mivorio.dev695794.app748930.SetRingtoneService.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, serviceFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev695794.app748930.Audio266401.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("com.mivorio.dev695794.app748930.Audio266401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.mivorio.dev695794.app748930.Audio266401.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("com.mivorio.dev695794.app748930.Audio266401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.mivorio.dev695794.app748930.Audio266401.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, serviceFilter);
        }
        // Updates the controls at once for a service that is already bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is saving already.
        if (playlistExpandable) {
            if (!Audio266401_PlaylistManager.isSaving(this))
                savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinds when bound or still binding, then resets both flags so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are looked up again after the next start.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchBodyTextColor) {
        // A swatch of -1 leaves the control background as it is; the text color still goes to
        // applyToolbarColor, where -1 means theme colors.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            View musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                ((LinearLayout) musicControls).setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchBodyTextColor);
    }

    /**
     * Turns the refresh item into a spinner, or records the request if the menu does not exist
     * yet.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        } else {
            // Menu not created yet; show it once the item exists.
            refreshInProgress = true;
        }
    }

    /**
     * Restores the normal refresh icon when the item exists and clears any pending request either
     * way.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    /** Redraws the track rows. */
    void refreshTrackViews() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /** The track info opens at its top. */
    void resetTrackInfo() {
        trackInfoScrollY = 0;
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stopping also makes the time visible again, so a blink stopped mid-cycle does not leave it
     * hidden; nothing happens until the time view has been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dialog ids; they must differ, since onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * On connect this activity's playlist is reconciled with the service's. A non-empty service
     * playlist with the same identity is adopted instance and all. An empty or missing one is
     * replaced with ours. A fresh launch then starts track 0, unless the service is playing or
     * paused on this playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; binding with a binder of
            // another type would fail this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused gets the blinking time at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with no tracks is treated like none, and ours is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's instance of the same playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // On a fresh launch track 0 starts if the service is stopped, or if it held no
                // playlist or another one before this connection; the flag is cleared either way.
                if (pendingAutoPlay) {
                    if (audioService.isStopped() || !playlist.isSamePlaylist(servicePlaylist))
                        playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is handed this screen's cache file name; on disconnect the
     * bound flag and the playlist loader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.queueFile("Audio266401_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader  = null;
        }
    };

    /**
     * Each tick flips the current time text between visible and invisible; BlinkController decides
     * when ticks run.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs once a second while the service plays: it copies the position into the bar and time,
     * then reposts itself; once playback stops the chain ends until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows "0:00" as the time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        Audio266401.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        Audio266401.this.setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

}
