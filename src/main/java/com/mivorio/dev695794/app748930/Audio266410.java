/*
 * An Android screen that lists the audio tracks of one playlist, drives a bound playback service
 * through start-service intents, and mirrors that service's broadcasts in its seek bar, time
 * labels, title line, play/pause buttons and shuffle/repeat indicators. The playlist is either
 * built at once from resource arrays or obtained from a playlist-manager service that loads,
 * expands and saves a JSON file and reports back through broadcasts. Shuffle and repeat modes are
 * persisted in shared preferences and pushed both to the local playlist and to the playlist the
 * service holds. A per-row context menu can share a track, show a track-info dialog filled by a
 * background task, or set the track as a ringtone, notification or alarm sound after the
 * write-settings and storage permissions are obtained. The service binding and all three broadcast
 * receivers are set up in onStart and torn down in onStop, so the screen only reacts while it is
 * visible.
 */
package com.mivorio.dev695794.app748930;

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

public class Audio266410 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.OnTrackPlayListener, TrackListAdapter.OnContextMenuCreator {
    private static boolean initialized = true;

    /**
     * Theme/app-name resource id; -1 means not yet resolved, and onCreate fills it from
     * AppInfoHelper.getAppNameId. It is later used to name the app in the fallback share text.
     */
    int themeId = -1;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist row index held across the
     * permission dialog, the system permission prompt and the write-settings screen; -1 in either
     * means nothing is pending, and each outcome path resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionValue = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode streamingMode = PlayerMode.STREAM;

    /**
     * Managed-dialog ids for showDialog/removeDialog: the progress dialog is shown while track
     * info is fetched, then removed and replaced by the info dialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Key in this activity's private preferences for the first fully visible list row; written by
     * saveListPosition and read back by refreshPlaylistView to restore the scroll position.
     */
    private final static String LIST_INDEX = "listIndex";

    /**
     * Shared by all instances; here it decides whether the parent screen is reachable for the
     * "material" style.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item of the options menu; stays null until onCreateOptionsMenu runs with
     * needRefreshAction set, so showRefreshProgress must defer the spinner through
     * startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * The playlist this screen shows. It can be a different object from the service's playlist;
     * when both describe the same playlist on connect, this field is switched to the service's
     * instance so the two share the current index and state.
     */
    private Playlist playlist;

    private Toast toast = null;

    /**
     * Tint for active controls and enabled indicators; applyTheme replaces these starting values
     * with colours from the toolbar theme.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Last background colour reported by onToolbarSwatchReady, painted onto the music-controls
     * bar.
     */
    private int toolbarSwatchColor;

    /**
     * Feature switches checked twice: when the context menu is built and again when an entry is
     * chosen, so an entry cannot act if its switch is off.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When false, the share action is removed from the options menu instead of being pinned to the
     * toolbar.
     */
    private boolean shareMenuVisible = true;


    protected RecyclerView recyclerView;

    /**
     * Set from the binder on connect. serviceBinding is raised before each bindService call so
     * onStart does not bind a second time while a connection is still pending; onStop clears both
     * flags after unbinding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Receives the playback service once bound and reconciles the screen's playlist with the one
     * the service already holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service object is read from its
            // serviceReference.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();

            serviceBound = true;

            // Pulls duration, position and title from the service right away, since broadcasts
            // sent before binding were missed.
            updateSeekBar();

            // A paused service makes the elapsed-time label blink, the same cue the Paused
            // broadcast gives.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases: the service has no playlist, so it is handed this one without autoplay;
            // the service holds the same playlist, so this screen adopts the service's object and
            // the adapter shows it; otherwise the service keeps its own playlist untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay requested before the service was bound is carried out now and then
                // cleared so it runs once.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are drawn from the persisted preferences, not from the service, so they
            // match what the menu shows.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * True when the track resources need expanding through the playlist manager rather than being
     * read directly; chosen in onCreate via Playlist.isExpandable and kept across recreation in
     * the saved state.
     */
    private boolean playlistExpandable;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheFileLoader cacheBinding;
    private CacheStatusTask metadataTask;

    /**
     * Cleared in onCreate; when set it is consumed by whichever runs first with a service present,
     * onServiceConnected or refreshPlaylistView, starting track 0.
     */
    private boolean pendingAutoPlay;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Track-info dialog contents and scroll offset; all are written into the saved state and read
     * back in onCreate so the dialog survives recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog should start or
     * continue a fetch, and saved as a parcelable so a restart can resume it.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Url whose status page failed to load; hasNewHtml returns false for it so it is not fetched
     * again. Volatile because it is written from the fetch callback.
     */
    volatile String lastBadHtml;

    /**
     * Each tick flips the elapsed-time label between visible and invisible; blinkOn holds the
     * state to apply next. It is started on pause and stopped, with the label forced visible, on
     * preparing, playing and stopped.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });

    private boolean blinkOn = false;

    private SeekBar seekBar;

    /**
     * Polls the service once a second: writes the position into the seek bar and label, and
     * reposts itself only while the service is playing, so the chain ends by itself on pause or
     * stop. A position of -1 means none is known and shows "0:00"; SeekBar clamps a negative
     * progress to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    /**
     * Set when the refresh spinner is requested before the menu item exists; onCreateOptionsMenu
     * shows the spinner then.
     */
    private boolean startProgressWhenReady;

    /**
     * Keeps the refresh item in the options menu; true whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266410_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventSuffix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Worked example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)", then
     * the uri when the item shows it. An empty title falls back to the uri. A result that is not
     * empty is wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis lists only the parts present, comma-separated: artist "A", no
                // album, no year gives "Song (A)"; no artist, album "B", year "1999" gives "Song
                // (B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The url is appended only on the titled branch; an untitled item yields the url
                // alone below.
                if (item.hasShareableUrl()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.url;
                }
            }
            else {
                text = (item.url != null && item.url.length() > 0) ? item.url : "";
            }
        }

        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Records the pending request, then checks WRITE_EXTERNAL_STORAGE. Without it, either a
     * rationale dialog leads to the system prompt or the prompt is shown at once;
     * onRequestPermissionsResult finishes the work. With it, the code is mapped to a
     * RingtoneManager type (1 ringtone, 2 notification, 3 alarm) and the sound is set immediately.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionValue = itemIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // The pending field is used as request code, so
                                    // onRequestPermissionsResult sees the same 1, 2 or 3 that was
                                    // passed in.
                                    ActivityCompat.requestPermissions(Audio266410.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionValue = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionValue = -1;
                        }
                    });
            }
            else {
                // The pending values are kept on this path because onRequestPermissionsResult
                // reads the row index from pendingPermissionValue.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
                return;
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionValue = -1;
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button constant;
     * back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names that this screen may treat as its parent.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Last text put into the title line, stored even when the view is missing. It is saved across
     * recreation and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev695794.app748930.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev695794.app748930.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds the same playlist as this screen, so
     * playback of another playlist does not disturb these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev695794.app748930.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev695794.app748930.extra.PLAYER_TYPE", 0);

                    // Enum valueOf requires the STATE extra to name a PlaybackState constant
                    // exactly; an unknown name throws IllegalArgumentException and a missing one
                    // NullPointerException.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        // A new track is starting: the title comes from the service, the pause
                        // button shows, blinking stops and the position resets to zero.
                        case Preparing:
                                if (audioService != null) {
                                    String title = audioService.getNowPlayingText();
                                    setTrackTitle(title);
                                }

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Re-reads duration and position and restarts the once-a-second
                            // polling.
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // The seek bar field is nulled in onStop, so it is looked up again here
                        // before being reset.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked after a stop unless it already shows the
                            // no-track message.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Rows are redrawn so the adapter can show the new playback state next to the
                    // current track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev695794.app748930.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The service pushes positions in the same unit as the seek bar range,
                        // which TimeFormatter turns into the label.
                        int pos = intent.getIntExtra("com.mivorio.dev695794.app748930.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                }
                else if ("com.mivorio.dev695794.app748930.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track message. A non-empty text arriving while
                    // the service is stopped is blanked instead, unless the title already reads
                    // no-track; for example, after a stop with a title showing, "Song" becomes "".
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev695794.app748930.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev695794.app748930.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.ERROR_MESSAGE");
                    // Error text replaces the title; a broadcast without a message leaves the
                    // title as it was.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The view is looked up lazily and cached; the call does nothing if the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The local current index moves before the adapter and service checks, so a missing item or
     * unbound service still changes the highlighted row. Otherwise this playlist is handed to the
     * service and a play intent carries the row index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, Audio266410.this, audioService.getClass());
        intent.putExtra("com.mivorio.dev695794.app748930.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing the cached title view makes the next updateSeekBar fetch and show the
        // now-playing text, and setTrackTitle look the view up again.
        trackTitleView = null;

        // Starting the service alone does not give this screen a reference to it, so it binds when
        // not yet bound; the connection callback then updates the controls.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the shown
     * one, a failed load triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, against the old playlist; it is also true
                // when the service holds no playlist at all, and only when the service is bound.
                boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Persisted modes are read first and stamped onto the new playlist so the
                // manager's copy cannot override the user's choice.
                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio266410_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // A freshly loaded playlist is handed back to the manager to be saved.
                    savePlaylist();

                    // audioService is non-null here because isCurrentPlaylist can only be true
                    // with a bound service.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this playlist, the time label resumes blinking
                    // after the list is swapped.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded playlist, except nothing is saved here, since the
                // expand request itself asks the manager to save afterwards.
                boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio266410_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist arrived.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, so the title text is left alone; the
                // STATUS extra must name a PlaylistStatus constant or valueOf throws.
                String statusText = intent.getStringExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, carrying over the current track and playback state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different object, it keeps its own list unless that list is the
        // same playlist as the new one. The current row is then recovered: the service's index is
        // kept if its item still matches the service's current item, otherwise the current item is
        // searched in the new list, first as an item and then by url; for example, a track that
        // moved from row 3 to row 5 ends up at 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so rows show the service's state; with no service
                // playlist the new one is handed over as it is.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * "Playing" here means the service holds this playlist, whether or not audio is running.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and starts the current row, or row 0 when
            // there is no playlist; the service then broadcasts its state changes.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio266410.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev695794.app748930.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev695794.app748930.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String label = getEventSuffix();
                    String title = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio266410.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio266410.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, it moves itself and broadcasts; otherwise
                // only the local current index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio266410.this, audioService.getClass());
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
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio266410.this, audioService.getClass());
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
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, not
                // the playlist's field.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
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
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative indexes, such as a row no longer bound to an adapter position, are ignored.
        if (index >= 0) {
            playTrack(index);

            String label = getEventSuffix();
            String title = getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The menu group id encodes the action and the item id carries the row index, which
        // onContextItemSelected relies on. Track info is offered only for a non-null item, and the
        // ringtone entry also needs telephony hardware.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 cannot be a row index, so such items go straight to the superclass.
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm entries first need the system
                    // write-settings grant; the break inside each if keeps a granted case from
                    // also opening the grant screen.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                String text = buildNowPlayingText(selected);
                                // A track that yields no text is shared as a generic listening_to
                                // message with the app's name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfoHelper.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                                intent = null;
                            }
                        }
                        else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            selected.source.isLive();
                            // Showing the progress dialog leads to onPrepareDialog, which starts
                            // the fetch for this item.
                            pendingTrackInfoItem = selected;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        // Downloads are only queued for downloadable, non-live items. A bound
                        // cache service is called directly; otherwise the cache service is started
                        // with a DOWNLOAD intent. Group 11 asks for autoplay after download, group
                        // 12 does not.
                        if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selected.url, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev695794.app748930.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", selected.url);
                                intent.putExtra("com.mivorio.dev695794.app748930.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventSuffix();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selected.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev695794.app748930.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", selected.url);
                            intent.putExtra("com.mivorio.dev695794.app748930.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; no intent is sent when it is not
                    // bound.
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.url);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventSuffix();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewind: the current track is seeked to zero and its saved cache position
                    // reset; other rows only get their cache position reset. Rows are redrawn only
                    // when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            // Deletion goes through the bound cache service if present, else
                            // through a DELETE intent to it.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selected.url);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev695794.app748930.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", selected.url);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly, bypassing the handled
                    // flag below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Before Android 6.0 system settings need no runtime grant, so writing is allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Records the pending action and asks the user to open the system write-settings screen for
     * this package; the answer arrives in onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionValue = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev695794.app748930"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionValue = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is re-checked on return because the settings screen reports no result of its
        // own; if granted, the storage-permission step continues with the stored code and row.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionValue != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionValue);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Builds the controls and list, restores the saved state, then chooses where the playlist
        // comes from: an in-progress manager job, a load of the saved file, or the resource arrays
        // directly.
        super.onCreate(bundle);

        setToolbarTitle(R.string.Audio266410_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached and null-checked so layouts lacking any of them still work.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfoHelper.getAppNameId(this);
        }

        // Raised when the info dialog was open or a fetch was in flight; it forces a load with max
        // age 0.
        boolean restoreTrackInfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restoreTrackInfo = showingTrackInfo;
            // The keys here must match those written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoreTrackInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. Expandability is decided here only on a fresh start because
        // otherwise it was restored from the bundle.
        if (Audio266410_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio266410_track_types, R.array.Audio266410_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio266410_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266410_track_types, R.array.Audio266410_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; 0 is passed instead while track
                // info is being restored.
                long maxAgeMillisecs = (showingTrackInfo || restoreTrackInfo) ? 0 : 24 * 60 * 60 * 1000;

                loadPlaylist(maxAgeMillisecs);
            }
            else {
                // Non-expandable playlists are built synchronously from the resource arrays, with
                // the persisted modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio266410/playlist_748930_695794_266410";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio266410_track_files, R.array.Audio266410_track_titles, R.array.Audio266410_track_descriptions, R.array.Audio266410_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyTheme to derive the colours from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * A color of -1 derives the active colour from the toolbar theme's primary text colour; any
     * other value is used as given. The inactive colour is the theme's secondary text colour,
     * falling back to the active one when the theme attribute is missing. Shuffle and repeat start
     * with the inactive tint; the update*Indicator methods switch them to active.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarThemeId));
            }
        }
        else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, toolbarThemeId), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each managed dialog is created once and reused until removeDialog; onPrepareDialog fills
        // or starts it on every showing.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                break;
        }
        return (dialog != null) ? dialog : super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its own icon.
        if (shareMenuVisible) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The task is cancelled so its callback does not try to show dialogs on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;
            }
            // The scroll position is saved first so refreshPlaylistView can return to it after the
            // expanded list arrives.
            case R.id.refresh: {
                handled = true;
                saveListPosition();

                expandPlaylist();

                String label = getEventSuffix();
                String title = getActivityTitleForAnalytics();
                break;
            }
            // The shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.share: {
                String title = "";
                // With a track in the service, its now-playing text is wrapped in listening_to and
                // the item's url appended if shareable; otherwise the local current item is
                // described by buildNowPlayingText. For example, title text "Song (A)" plus a
                // shareable url gives the wrapped text, a space, then the url.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();

                    boolean hasTitle = (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)));

                    if (hasTitle) {
                        title = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.hasShareableUrl()) {
                            if (title.length() > 0)
                                title += " ";
                            title += item1.url;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Falls back to a listening_to message naming the app.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfoHelper.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio266410.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is saved on every pause so it survives leaving the screen.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The title falls back to track_has_no_title; each other section (artist, album, year,
        // status block, description) shows its heading, rule and text only when its field is
        // non-empty, and is hidden entirely otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView txt = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (txt != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        txt.setText(trackInfoTitle);
                    else
                        txt.setText(getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View headingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView subHeading = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);
                    if (subHeading != null) {
                        subHeading.setText(trackInfoArtist);
                        subHeading.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);
                    if (subHeading != null)
                        subHeading.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                headingLine = trackInfoView.findViewById(R.id.album_line);
                subHeading = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);
                    if (subHeading != null) {
                        subHeading.setText(trackInfoAlbum);
                        subHeading.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);
                    if (subHeading != null)
                        subHeading.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                headingLine = trackInfoView.findViewById(R.id.year_line);
                subHeading = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);
                    if (subHeading != null) {
                        subHeading.setText(trackInfoYear);
                        subHeading.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);
                    if (subHeading != null)
                        subHeading.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                subHeading = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);
                    if (subHeading != null) {
                        subHeading.setText(trackInfoShoutcast);
                        subHeading.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);
                    if (subHeading != null)
                        subHeading.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                headingLine = trackInfoView.findViewById(R.id.description_line);
                subHeading = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);
                    if (subHeading != null) {
                        subHeading.setText(trackInfoDescription);
                        subHeading.setVisibility(View.VISIBLE);

                        // The scroll offset is applied in a posted runnable so it runs after the
                        // dialog has been laid out and the text measured.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);
                    if (subHeading != null)
                        subHeading.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for the pending item. Live streams fetch their status page unless
            // that url failed before; assets read the file's tags; other items are downloaded and
            // read. A missing item ends with a toast.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A url that failed earlier skips the network and shows info from the item
                    // alone.
                    boolean newHtml = hasNewHtml(item.url);
                    if (newHtml) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask.LoadCallback listener = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public void onLoaded(PlaylistResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // An unreachable or unreadable status page is not fetched again.
                                if (errorCode == -3 || errorCode == -1)
                                    lastBadHtml = url;
                            }
                        };
                        trackInfoTask = new MetadataFetchTask(listener);
                        trackInfoTask.execute(new String[] { item.url });
                    }
                    else {
                        showTrackInfo(item, PlaylistResult.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    ResultListener listener = new ResultListener() {
                        @Override
                        public void onResult(TrackInfo result) {
                            showTrackInfo(item, result);
                        }
                    };
                    // Asset paths are prefixed by the playlist folder when one is set: folder
                    // "music" and url "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        trackInfoTask = new AssetInfoTask(listener);
                        try {
                            String filename = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            trackInfoTask.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        showTrackInfo(item, PlaylistResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        trackInfoTask = new DownloadTrackInfoTask(listener);
                        trackInfoTask.execute(new String[] { item.url });
                    }
                }
            }
            else {
                // Dialog changes are posted rather than done inside onPrepareDialog, which runs
                // while the progress dialog is being shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            Toast toast = Toast.makeText(Audio266410.this, R.string.no_current_track, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
     * info dialog, filled from the result and scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, PlaylistResult result) {
        // The empty result is recognised by identity. With a real result the title gains the
        // stream's song title after a blank line, and a status block lists online state, current
        // and unique listeners, peak, maximum and bitrate, one per line.
        if (result != null && result != PlaylistResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                .append(result.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, result.bitrate))
                .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on both paths, so their sections are hidden; only the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio item in each submenu follows the persisted mode; an unlisted repeat
        // mode shows as off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                item = submenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id = 0;

                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The row index comes from pendingPermissionValue, stored before the prompt; a denial does
        // nothing. Both pending fields are cleared afterwards for every request code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionValue = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists depend on the manager. If the last job left the playlist
        // expanded it is expanded again; if it was saved, the file is reloaded with a one-day
        // maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio266410_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An in-flight fetch is saved as its item so onCreate can mark the info for restoring.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the info dialog is open; otherwise onCreate reads
        // the default 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having phone hardware; only PHONE_TYPE_NONE counts
        // as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Blanks the track info before it is filled anew. */
    void clearTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
    }

    /** The track-info dialog is made anew from the fields the next time it shows. */
    void updateTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** Shows what is playing, unless the track info is up. */
    void refreshNowPlayingView() {
        if (!showingTrackInfo && audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
    }

    /**
     * Puts a progress view in place of the refresh icon, or remembers the request until the menu
     * item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop drops it. It is enabled only when the
     * service holds this playlist; then its range becomes the track duration, position and total
     * time labels are filled (-1 shows "0:00"), and polling starts if audio is running. User drags
     * seek the service only while it still holds this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched only when the cached view was cleared, as playTrack and
                    // onStop do, so a title set by broadcasts is not overwritten.
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormatter.format(pos));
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

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String title) {
        // Stored before the view check so the text survives in saved state even when the view is
        // not yet available.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected void onStart() {
        // Binds with a START intent, then registers the three receivers; each null check keeps a
        // receiver from being registered twice, and the same fields let onStop unregister them.
        super.onStart();

        streamingMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev695794.app748930.audio.action.START", null, Audio266410.this, AudioService.class);
            intent.putExtra("com.mivorio.dev695794.app748930.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev695794.app748930.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev695794.app748930.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev695794.app748930.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev695794.app748930.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev695794.app748930.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev695794.app748930.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev695794.app748930.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the controls up to date in case the service is already bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio266410_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinding covers a still-pending bind too, so no connection leaks when the screen stops
        // before the service connects.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so the next updateSeekBar and setTrackTitle look them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int toolbarTheme) {
        // -1 means no swatch colour; the theme is applied either way.
        if (bgColor != -1) {
            toolbarSwatchColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyTheme(toolbarTheme);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Seeds the manager with an empty playlist shell carrying the storage key and persisted modes,
     * then asks it to fill that shell from the resource arrays and save the result to the JSON
     * file. The filled playlist comes back through PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266410_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio266410/playlist_748930_695794_266410";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio266410_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266410_track_files);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266410_track_titles);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266410_track_descriptions);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266410_track_types);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", "Audio266410_playlist.json");
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Asks the manager to read the saved JSON file if it is not older than the given age; the
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager.action.LOAD", null, this, Audio266410_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", "Audio266410_playlist.json");
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
     * saved row.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266410));
            }
            else {
                TrackListAdapter adapter = ((TrackListAdapter) recyclerView.getAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(Audio266410.LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts row 0 only if the service is stopped, or paused on another
                // playlist, so it does not interrupt this playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The pause button shows only when audio is running and the service holds this playlist; in
     * every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; a stored name that is not a constant makes
     * valueOf throw. The fallback chain runs only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev695794.app748930.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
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
     * Same as loadShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev695794.app748930.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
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

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0. The playback state and current
            // row are saved too; commit writes synchronously.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(Audio266410.LIST_INDEX, index);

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
     * Shuffles the local playlist, and the service's playlist only when its order differs from the
     * local one, so a shared order is not shuffled twice. The mode is then drawn and persisted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev695794.app748930.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Only SHUFFLE uses the active tint; the icon is left as it is for that case.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service, on the local playlist and in preferences, so all three agree.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev695794.app748930.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of queueing several toasts.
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

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            // ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS uses the plain icon, and its
            // second setColorFilter replaces the first, leaving the active tint.
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void savePlaylist() {
        // The playlist is passed through the manager's static slot before the SAVE intent is sent.
        Intent intent = new Intent("com.mivorio.dev695794.app748930.Audio266410.PlaylistManager.action.SAVE", null, this, Audio266410_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", "Audio266410_playlist.json");
        Audio266410_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs mounted external storage, a valid row and a non-live item; ringtones also need
     * telephony hardware. Each failure shows a toast naming the sound type; otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int itemIndex, int type) {
        String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {

            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {
                if (item.source.isLive()) {
                    Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG);
                    toast.show();
                }
                else if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                    toast.show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev695794.app748930.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev695794.app748930.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev695794.app748930.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else {
                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are accepted; any other type throws.
     */
    private String getSoundTypeName(int type) {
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
     * False for null or for the url recorded as a failed status page.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean isCachedFilePresent(String uri) {
        // Needs the bound cache service to map the url to a file path.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * On connect the cache service is told to queue its data file for this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();

            cacheServiceBound = true;

            cacheService.queueFile("Audio266410_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    // Brings the cache entries in line with the files on storage and the player's current state.
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * through it.
         */
        Audio266410 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Clears the downloaded flag of entries whose file is missing or whose cache is
            // unavailable. With a bound playback service it also downloads queued entries when
            // automatic download is on, resets PLAYING or STREAMING entries that are no longer
            // current to STOPPED, and gives the current track STREAMING, PLAYING or PAUSED from
            // the service. Returns whether any entry changed.
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageReadable = CachePrefs.isCacheAvailable();
                boolean storageWritable = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a different playlist a placeholder item stands in for the current one,
                    // so no row counts as the current track.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The cancellation check ends the loop early when the task is cancelled in
                    // onStop.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            boolean isCurrentTrack = track.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded && !(storageReadable && activity.isCachedFilePresent(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLive()) {
                                        activity.cacheService.download(track.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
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
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(storageReadable && activity.isCachedFilePresent(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only if the task was not cancelled and an entry changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
