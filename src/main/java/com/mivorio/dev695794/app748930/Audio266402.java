/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView under
 * a bar of player controls, and forwards play, pause, stop, skip, seek, shuffle and repeat actions
 * to a bound AudioService as start-service intents. Loading, expanding and saving the playlist are
 * handed to Audio266402_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new
 * playlist object synced with the service, while AudioServiceReceiver turns playback broadcasts
 * into seek bar, time label, title and button updates. Track context menus lead to ringtone
 * setting behind a WRITE_SETTINGS check and a storage permission check, to sharing, to cache
 * actions and to a track info dialog filled by background tasks. Binding and receiver registration
 * happen in onStart and are undone in onStop, so service-dependent code must cope with
 * audioService being null. Shuffle and repeat modes live in a named SharedPreferences file and are
 * read back on every query instead of being cached.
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

public class Audio266402 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.OnTrackPlayListener, TrackListAdapter.OnContextMenuCreator
{
    /**
     * Created and registered in onStart only while null, then unregistered and set back to null in
     * onStop, so null means "not registered" for each of the three receivers.
     */
    private Audio266402.AudioServiceReceiver audioServiceReceiver;
    private Audio266402.SetRingtoneReceiver setRingtoneReceiver;
    private Audio266402.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track resources need expanding through the playlist manager; then the playlist
     * is loaded or expanded asynchronously and saved in onStop, otherwise it is built straight
     * from resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected or refreshList starts track 0 and clears the flag
     * again; onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only when needRefreshAction is true; null before the options
     * menu exists, which is why startRefreshAnimation has to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu replays it, and it is saved under StartProgressWhenActionReady so a
     * recreated screen replays it too.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; set when the playlist
     * is expandable and kept across recreation.
     */
    private boolean needRefreshAction;
    private static boolean isFirstLaunch = true;

    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown by dialog 2; onTrackInfoLoaded or the non-live result callback fills these before
     * showDialog(2), and onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; saved as a Parcelable, and a restored value makes
     * onCreate load the playlist with a zero max age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; callbacks check it is non-null before using a result, so setting it
     * to null (on cancel or completion) makes late results be ignored.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose status page failed with error -1 or -3; isNewHtml returns
     * false for it so the fetch is skipped. Volatile so a write from the fetch callback is visible
     * to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be on screen; cleared by its OK button or cancel, saved
     * across recreation, and checked by onPrepareDialog and onSaveInstanceState.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistCacheTask playlistCacheTask;

    /**
     * Set from the binder in onServiceConnected and nulled only in onDestroy; every user must
     * check for null because the screen works before binding completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheFileLoader audioCacheConnectionDummy;

    /* Player controls */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * -1 means not yet filled; onCreate sets it from AppInfoHelper.getAppNameId and it is then
     * passed to AppInfoHelper.getAppName when share text falls back to the app name.
     */
    int defaultIconColor = -1;

    /**
     * 1 for ringtone, 2 for notification, 3 for alarm, -1 for none; also used as the permission
     * request code so onRequestPermissionsResult can map the answer back to a type.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position waiting for the ringtone flow, -1 when none; kept across the settings
     * screen and permission dialog round trips.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * One Toast is reused by showToast so a new message replaces the text of the previous one
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Starting tint values; applyToolbarTheme overwrites both before any control is tinted with
     * them.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private int toolbarColor;
    /**
     * The view inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * audioServiceBound is set when the connection arrives, while serviceBindRequested is set as
     * soon as bindService is called; checking both keeps onStart from binding twice and lets
     * onStop unbind even before the connection arrived.
     */
    private boolean audioServiceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * These flags gate both the context menu entries in onCreateTrackContextMenu and their
     * handling in onContextItemSelected; with the values here only sharing is offered.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Phase of the current-time blink, flipped on each blinkRunner tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; fetch callbacks use it to touch dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * Last text given to setTrackTitle, saved as StatusText; the Stopped handling compares it with
     * the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private int lastRotation = -1;
    /**
     * Shared by every instance because it is static; used only for isParentReachable.
     */
    private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();

    /**
     * Each run toggles the current-time label between visible and invisible. The
     * BlinkController is started when playback pauses and stopped on other states.
     */
    private BlinkController blinkRunner = new BlinkController(new Runnable()
    {
        public final void run()
        {
            // Each tick applies the current phase and then flips it, so successive ticks alternate
            // visible and invisible; when the label view is null neither the view nor the flag
            // changes.
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                if(blinkVisible)
                {
                    blinkVisible = false;
                }
                else
                {
                    blinkVisible = true;
                }
            }

        }
    });

    /**
     * Bound in onStart and playTrack and unbound in onStop; on connect it reconciles this screen's
     * playlist with the service's before any playback action is needed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service object itself, so calls go straight to
            // the service in this process rather than through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            // Only now can updateSeekBar enable the bar, because it needs audioService to decide
            // whether this playlist is the one playing.
            updateSeekBar();
            // A service already paused at bind time gets the blinking time label at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkRunner != null)
                {
                    blinkRunner.start();
                }
            }

            // Reconciling needs both sides; with no local playlist yet, PlaylistManagerReceiver
            // hands it over later through syncPlaylist.
            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    // Same source: this screen adopts the service's object so both share one
                    // current index and order, and the adapter is pointed at it.
                    if (playlist.isSamePlaylist(svcPlaylist))
                    {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service was available plays the first track now.
                if (pendingPlaylistRefresh)
                {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // The indicators come from the stored preferences, which stay the source of the modes
            // shown.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        public final void onServiceDisconnected(ComponentName className)
        {
            audioServiceBound = false;
        }
    };

    /**
     * When connected, the cache service loads the cache file named for this screen.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("Audio266402_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // Clears the loader reference alongside the bound flag.
            audioCacheConnectionDummy = null;
        }
    };

    /**
     * Polls the service once a second; it reposts itself only while isPlaying is true, so a pause
     * or stop ends the loop and updateSeekBar or a Playing broadcast starts it again.
     */
    private Runnable seekBarRunner = new Runnable()
    {
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    // -1 is the service's "no position" value; the label then shows 0:00 instead
                    // of a formatted time.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekBarRunner, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Builds "title (artist, album, year)" leaving out empty parts, appends the URL for items with
     * a shareable URL, and wraps any non-empty result in the listening_to string; an empty result
     * stays empty so callers can pick their own fallback. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)"; with only album "B" it gives "Song (B)"; with no
     * artist, album or year no parentheses are added.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText;
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist;
                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                }
                else
                {
                    hasArtist = false;
                }

                boolean hasAlbum;
                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                }
                else
                {
                    hasAlbum = false;
                }

                boolean hasYear;
                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                }
                else
                {
                    hasYear = false;
                }

                // Parentheses are added only when at least one of the three parts is present, so a
                // bare title never ends in "()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title = title + " (";
                    if (hasArtist)
                    {
                        title = title + artist;
                        if (hasAlbum)
                        {
                            title = title + ", " + album;
                        }

                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title = title + album;
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // The URL follows after a single space, or stands alone when the text so far is
                // empty.
                if (audioItem.hasShareableUrl())
                {

                    if (title.length() > 0)
                    {
                        title = title + " ";
                    }

                    title = title + audioItem.url;
                }
                nowPlayingText = title;

            }
            else
            {
                // With no title the URI is used, and with neither the text is empty. A text that
                // is not empty is wrapped in the listening_to string.
                String location = audioItem.url;
                if (location != null && location.length() > 0)
                {
                    nowPlayingText = audioItem.url;
                }
                else
                {
                    nowPlayingText = "";
                }

            }
        }
        else
        {
            nowPlayingText = "";
        }
        // Keeping an empty result empty lets the share action detect it and substitute the app
        // name.
        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the type and position as pending, then either sets the sound now (storage permission
     * already held) or asks for the permission, using the type code 1, 2 or 3 as the request code
     * so onRequestPermissionsResult can finish the job. The pending values are cleared when the
     * sound is set here, when the rationale dialog is declined or cancelled, or in
     * onRequestPermissionsResult.
     */
    private void checkRingtonePermission(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier denial the rationale dialog comes first; its one listener handles
            // both buttons.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE;
                            // only the positive button goes on to request the permission, with the
                            // pending type as request code.
                            case -2:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio266402.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No rationale needed, so the system request goes out directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // Maps the type code to its RingtoneManager constant: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM; other codes set nothing but still clear the
            // pending values.
            switch (ringtoneType)
            {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file with the given max
     * age; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter makes PlaylistManagerReceiver expand the playlist instead.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.action.LOAD", null, this, Audio266402_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", "Audio266402_playlist.json");
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Completes the live-stream info fetch: clears the task and pending item, then on the
     * handler's thread closes progress dialog 3, fills the info fields from the result and opens
     * dialog 2.
     */
    void onTrackInfoLoaded(final AudioItem item, final PlaylistResult result)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    removeDialog(3);
                    // PlaylistResult.empty() is compared by identity and treated like null: only
                    // the item's own title is shown and the stream status section stays empty.
                    if (result != null && result != PlaylistResult.empty())
                    {
                        String lineSep = System.getProperty("line.separator");
                        // Example: item title "Radio One" and song title "Tune" give "Radio One",
                        // two line separators, then "Tune"; an empty song title leaves just "Radio
                        // One".
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder builder = new StringBuilder();
                        // One line each for online status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, joined by the platform line
                        // separator.
                        builder.append(result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSep).append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSep).append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSep).append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSep).append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = builder.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared so values from an earlier file track do
                    // not show for a stream; onPrepareDialog then hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The dialog opens scrolled to the top for a new result.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other value restore the plain icon with the icon tint; SHUFFLE keeps the
     * current drawable and only switches to the accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffle)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies the mode to this screen's playlist and to the service's, reshuffling the service
     * list only when its order differs from the local one, so a service holding the same list is
     * not shuffled a second time; then updates the indicator, stores the mode and shows the
     * optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;
            if(playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        else
        {
            audioServicePlaylist = null;
        }

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true))
            {
                audioServicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(playlistMode);
        // Stored under PLAYLIST_MODE in the named preferences file that getShuffleMode reads;
        // commit writes synchronously so an immediate read returns the new value.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev695794.app748930.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
                prefsEditor.commit();
            }
        }

        // Menu paths pass null and get no toast; the indicator button passes a message.
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain icon in the icon tint, ONE_TRACK the repeat-one icon in the accent tint,
     * ALL_TRACKS the plain icon in the accent tint; any other value falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeat)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Sets the mode on the service first, then on the local playlist, updates the indicator and
     * stores the name under REPEAT_MODE in the same preferences file that getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode playlistMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(playlistMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = playlistMode;
        }

        this.updateRepeatIndicator(playlistMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev695794.app748930.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", playlistMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * without a button goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing and its playlist is this screen's;
     * in every other case the play button shows. The buttons are looked up lazily because the view
     * references can be null until found.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isCurrentPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isCurrentPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only when a cache service is present, the URI is non-empty and a file exists at the
     * path the service maps that URI to.
     */
    private boolean isCachedFile(String itemUri)
    {
        return audioCacheService != null && itemUri != null && itemUri.length() > 0 && new File(audioCacheService.getFilePath(itemUri)).exists();
    }

    /**
     * False for a null URL or one that matches lastBadHtml; used to skip fetching a live stream
     * status page that already failed.
     */
    private boolean isNewHtml(String itemUri)
    {
        return itemUri != null && !itemUri.equals(lastBadHtml);
    }

    /**
     * Keeps the type and position pending and offers the system WRITE_SETTINGS screen for this
     * package; it is started with request code 50, and onActivityResult then resumes with
     * checkRingtonePermission or clears the pending values.
     */
    private void checkWriteSettingsPermission(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case -2:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev695794.app748930"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener()
        {
            public final void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Empty or null messages are ignored; the Toast is created once with empty text and then only
     * its text is replaced.
     */
    private void showToast(String sMsg)
    {
        if (sMsg != null && sMsg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(sMsg);
                toast.show();
            }
        }

    }

    /**
     * With -1 the accent colour comes from the primary text colour of the toolbar theme (kept
     * unchanged when the theme attribute is missing); any other value is used as the accent
     * directly. Play, pause, skip buttons and time and title labels get the accent, while the
     * shuffle and repeat indicators get iconColor.
     */
    private void applyToolbarTheme(int toolbarIconColor)
    {
        int toolbarThemeId;
        if (toolbarIconColor == -1)
        {
            toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                accentColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarThemeId));
            }
        }
        else
        {
            accentColor = toolbarIconColor;
        }

        // iconColor starts equal to the accent and is replaced by the theme's secondary text
        // colour only when the toolbar theme resolves; secondaryTextColor receives the accent as
        // its second argument.
        iconColor = accentColor;
        toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            iconColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, toolbarThemeId), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(accentColor);
        }

    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for the ringtone type only, that the device has telephony;
     * each failed check shows its own toast. When all pass, SetRingtoneService receives the item,
     * the playlist folder and the type, and its broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        String ringtoneTypeName;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem ringtoneItem = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    ringtoneItem = playlist.getItem(trackIndex);
                }

                if (ringtoneItem != null)
                {
                    if (ringtoneItem.source.isLive())
                    {
                        // getRingtoneTypeName throws for unknown types; here the type always comes
                        // from the three RingtoneManager constants used by the callers.
                        ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev695794.app748930.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        intent.putExtra("com.mivorio.dev695794.app748930.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev695794.app748930.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            ringtoneTypeName = this.getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The label is looked up once and then reused until onStop drops the reference.
     */
    private void setTotalTimeText(String timeString)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText(timeString);
        }

    }

    private void setCurrentTimeText(String timeString)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeString);
        }

    }

    /**
     * Moves this playlist's current index, hands the playlist to the service and starts the
     * service's play action with the track index; nothing is sent while audioService is null or
     * the adapter has no item at that position.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);

        }

        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev695794.app748930.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the title view makes the next updateSeekBar look it up again and fetch the
            // service's now-playing text, since updateSeekBar only sets the title when this
            // reference is null.
            trackTitleView = null;
            // After a disconnect the same play intent is used to bind again; when still bound, the
            // seek bar is refreshed right away.
            if (!audioServiceBound)
            {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }

        }

    }

    /**
     * statusText is stored even when the view is missing, so the text survives recreation through
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }


        return ringtoneTypeName;
    }

    /**
     * Registers an empty playlist descriptor (key, modes, activity class) with the playlist
     * manager, then sends an EXPAND intent naming the four track resource arrays and the JSON file
     * to save to afterwards. The refresh animation starts here and is stopped by the
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266402_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio266402/playlist_748930_695794_266402";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = getClass().getName();
        // The descriptor is handed to the manager before the intent is sent.
        com.mivorio.dev695794.app748930.Audio266402_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266402_track_files);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266402_track_titles);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266402_track_descriptions);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266402_track_types);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", "Audio266402_playlist.json");
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, then
     * restores the scroll position saved by savePreferences.
     */
    private void refreshList() {
        if (recyclerView != null) {
            TrackListAdapter adapter;
            SharedPreferences prefs;
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266402));
            } else {
                adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstIndex);
                }
            }

            // A pending refresh plays track 0 when the service is stopped, or when it is paused on
            // a different playlist; a paused service on this playlist is left alone.
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrent) {
                    playTrack(0);
                }

                pendingPlaylistRefresh = false;
            }
        }

    }

    /**
     * Reads REPEAT_MODE from the named preferences file, defaulting to OFF; Enum.valueOf throws
     * for an unknown name, so the stored value must be a name written by setRepeatMode. The
     * playlist, service and OFF fallbacks apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev695794.app748930.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            playlistMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getRepeatMode();
            }
            else
            {
                playlistMode = Playlist.RepeatMode.OFF;
            }
        }

        return playlistMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev695794.app748930.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(playlistMode == null)
        {
            if(playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's playback state name and current index when there is a playlist. These go to the
     * activity's own preferences, not the shared file that holds the modes.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            // Example: a list scrolled so row 4 is cut off and row 5 is the first whole row stores
            // 5; refreshList later scrolls to it.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstIndex == -1)
            {
                firstIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstIndex);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }


    }

    /**
     * True only when both sides exist and the service's playlist comes from the same source;
     * play/pause visibility, seeking, skip routing and broadcast handling all depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

    }

    /**
     * Before Android M there is no runtime write-settings permission, so the check passes.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when there is no telephony service or its phone type is not PHONE_TYPE_NONE.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Redraws the track rows. */
    void refreshTrackViews()
    {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /** The track info opens at its top. */
    void resetTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * With the menu item present the progress view is shown now and the deferred flag cleared;
     * without it the request is only remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Always clears the deferred flag so a later menu creation does not restart the animation.
     */
    void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.refreshAnimating = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop nulls it. It is enabled only
     * when the service plays this playlist; then its range, position, labels and title come from
     * the service, one-second polling starts when playing, and a listener is installed that seeks
     * on user drags.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && this.isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                // Without a loaded track only the progress is reset; range and labels keep their
                // old values.
                if (audioService.hasTrack())
                {
                    int maxProgress = audioService.getDuration();
                    seekBar.setMax(maxProgress);
                    // The title is fetched here only after playTrack or onStop has dropped the
                    // view reference.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means the service has no position yet; the bar and label then show zero.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekBarRunner, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public final void onStartTrackingTouch(SeekBar arg0)
                    {
                    }

                    public final void onStopTrackingTouch(SeekBar arg0)
                    {
                    }

                    // The fromUser test keeps programmatic setProgress calls from the poller and
                    // broadcasts from seeking the player back; the time label follows the drag
                    // even when no seek happens.
                    public final void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {

                                audioService.seekTo(progressValue);
                            }
                            setCurrentTimeText(TimeFormatter.format(progressValue));
                        }

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Hands the current playlist to the manager and asks it to save to the JSON file; onStop calls
     * it for expandable playlists when the manager is not already saving or expanding.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.action.SAVE", null, this, Audio266402_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", "Audio266402_playlist.json");
        com.mivorio.dev695794.app748930.Audio266402_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }

    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row position, which onContextItemSelected decodes. An invalid
     * position leaves the menu empty, and the ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu trackContextMenu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                trackContextMenu.setHeaderTitle(audioItem.title);
                trackContextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                trackContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && this.hasTelephony())
            {
                trackContextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                trackContextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                trackContextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                trackContextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * The activity title string is used as the analytics title.
     */
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio266402_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegated to the shared helper with the "material" argument.
     */
    protected boolean isParentReachable()
    {
        return sharedHelper.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 is the return from the WRITE_SETTINGS screen; with the permission now granted the
     * ringtone flow continues from the pending values, otherwise they are cleared.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    checkRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed()
    {
        super.onBackPressed();

    }

    /**
     * Dispatches the control bar: play, pause and stop become service intents, previous and next
     * go to the service only when it plays this playlist and otherwise just move the local index,
     * shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    Intent playIntent;

                    // The service gets this playlist before each play so the track index in the
                    // intent refers to it; a null playlist sends index 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev695794.app748930.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev695794.app748930.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent staticServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(staticServiceIntent);
                }
            }
            else if(viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopServiceIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // isPlayingCurrentPlaylist already requires a non-null audioService, so the
                // service calls below need no separate check.
                if (this.isPlayingCurrentPlaylist())
                {
                    Intent prevServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevServiceIntent);
                }
                else if (playlist != null)
                {
                    // Without the service playing this list, only the highlighted row moves; no
                    // playback starts.
                    playlist.previous();
                    RecyclerView.Adapter prevAdapter = recyclerView.getAdapter();
                    if (prevAdapter != null)
                    {
                        prevAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (this.isPlayingCurrentPlaylist())
                {
                    Intent nextServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextServiceIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter nextAdapter = recyclerView.getAdapter();
                    if (nextAdapter != null)
                    {
                        nextAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Example: stored SEQUENTIAL becomes SHUFFLE with the "shuffle is on" toast; any
                // other stored mode becomes SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * Item id -1 goes straight to super; otherwise the group id selects the action, unknown groups
     * return super's answer, and every handled group reports the item consumed even when its
     * checks stop it doing anything.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean consumed;
        AudioItem audioItem;
        String text;
        String title;
        int position = menuItem.getItemId();
        if (position != -1) {
            boolean canWrite;
            switch (menuItem.getGroupId()) {
                case 1:
                    // The ringtone path needs WRITE_SETTINGS first and then the storage
                    // permission; each check stores the pending type and position for the next
                    // step.
                    if (ringtoneMenuEnabled) {
                        canWrite = this.canWriteSettings();
                        if (canWrite) {
                            checkRingtonePermission(1, position);
                        } else {
                            checkWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        canWrite = this.canWriteSettings();
                        if (canWrite) {
                            this.checkRingtonePermission(2, position);
                        } else {
                            this.checkWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        canWrite = this.canWriteSettings();
                        if (canWrite) {
                            this.checkRingtonePermission(3, position);
                        } else {
                            this.checkWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                title = this.getNowPlayingText(audioItem);
                                // When the item has neither title nor URL, the share text names
                                // the app instead.
                                if (title.length() == 0) {
                                    text = AppInfoHelper.getAppName(this, this.defaultIconColor);
                                    title = this.getString(R.string.listening_to, text);
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3; onPrepareDialog for dialog 3 then
                // starts the fetch that ends in dialog 2.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads a downloadable, non-live item, directly through the cache service when
                // present or else through a DOWNLOAD intent; the third download argument matches
                // the AUTOPLAY extra the intent fallback sends (true here, false for group 12).
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev695794.app748930.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev695794.app748930.extra.AUTOPLAY", true);
                                this.startService(cacheIntent);
                            }

                            this.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev695794.app748930.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev695794.app748930.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the cache service itself; there is no intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                    this.playTrack(position);
                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(position);
                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop (groups 16 and 17) act only when the row is the current track of
                // the playlist the service is playing.
                case 16:
                    boolean forceRefresh = false;
                    if (audioService != null && playlist != null) {
                        forceRefresh = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (forceRefresh) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    forceRefresh = false;
                    if (audioService != null && playlist != null) {
                        forceRefresh = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (forceRefresh) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;
                // Rewinds the row: for the track the service is playing it seeks to 0 and resets
                // the cached position, for any other row only the cached position is reset, and
                // the rows are redrawn when either happened.
                case 18:
                    forceRefresh = false;
                    if (audioService != null && playlist != null) {
                        String track = null;
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                track = playlist.getUri(position);
                                audioCacheService.setPosition(track, 0);
                            }

                            forceRefresh = true;
                        } else if (audioCacheService != null) {
                            track = this.playlist.getUri(position);
                            this.audioCacheService.setPosition(track, 0);
                            forceRefresh = true;
                        }

                        if (forceRefresh) {
                            RecyclerView.Adapter refreshAdapter = this.recyclerView.getAdapter();
                            if (refreshAdapter != null) {
                                refreshAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly through the cache service when present, or else
                // through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev695794.app748930.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", audioItem.url);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            consumed = true;
        } else {
            consumed = super.onContextItemSelected(menuItem);
        }

        return consumed;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
     * exists before refreshList can fill it, and saved state is read before deciding how to obtain
     * the playlist. The playlist then comes from an ongoing manager job, an asynchronous load, or
     * is built synchronously from resources.
     */
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        this.setToolbarTitle(R.string.Audio266402_activity_title);
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with its own layout id.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultIconColor == -1) {
            this.defaultIconColor = AppInfoHelper.getAppNameId(this);
        }

        boolean startProgressWhenReady = false;
        // Restores the track info dialog state, the title, the refresh flags and the expandability
        // decided on first creation.
        if (instanceState != null) {
            this.showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = instanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = instanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                // A restored pending info item means a fetch was running, which forces the
                // playlist load below to use a zero max age.
                startProgressWhenReady = true;
            }

            this.trackInfoTitle = instanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = instanceState.getString("TrackInfoArtist");
            this.trackInfoYear = instanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = instanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = instanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshAnimating = instanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = instanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable");
        }

        this.pendingPlaylistRefresh = false;
        // When the manager is already loading or expanding, no new job starts; its broadcast
        // reaches the receiver registered in onStart. Expandability is computed only on a fresh
        // start because otherwise it was restored above.
        if (Audio266402_PlaylistManager.isLoadingOrExpanding(this)) {
            if (instanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio266402_track_types, R.array.Audio266402_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio266402_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio266402_track_types, R.array.Audio266402_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Max age 0 when the track info dialog is showing or a fetch is pending; otherwise
                // 86400000 ms, one day.
                this.startPlaylistLoad(this.showingTrackInfo || startProgressWhenReady ? 0L : 86400000L);
            } else {
                // A playlist that needs no expanding is built synchronously from the four resource
                // arrays, with the stored modes applied, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio266402/playlist_748930_695794_266402";
                builder = builder.fromResources(this, R.array.Audio266402_track_files, R.array.Audio266402_track_titles, R.array.Audio266402_track_descriptions, R.array.Audio266402_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.className = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        this.applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info sheet and dialog 3 the indeterminate progress shown while info is
     * fetched; both are created once and refilled in onPrepareDialog each time they are shown.
     */
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog returnValue;
        switch (dialogId)
        {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                returnValue = (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Both the OK button and cancelling clear the flag so the dialog is not
                        // reopened after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                returnValue = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog aborts the fetch and clears the task,
                        // which also makes any late callback ignore its result.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                returnValue = super.onCreateDialog(dialogId);
        }
        return returnValue;
    }

    /**
     * Forces the share item into the action bar when enabled, or removes it; keeps the refresh
     * item only when needed and replays an animation requested before the item existed.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info fetch so it cannot post to a destroyed screen, and drops the service
     * reference.
     */
    protected void onDestroy()
    {
        super.onDestroy();

        if (this.trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Handles the options menu; the shuffle items leave consumed false, so they are also passed on
     * to super.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // The scroll position is saved before expanding so refreshList can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                this.savePreferences();
                this.expandPlaylist();
                this.getEventName();
                this.getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            // The share text starts from the service's now-playing text, ignoring the no_track
            // placeholder, and appends a shareable URL; with no service track it is built from the
            // playlist's current item, and when still empty it names the app.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = this.getNowPlayingText(audioItem);
                }

                if (nowPlayingText.length() == 0) {
                    String appName = AppInfoHelper.getAppName(this, this.defaultIconColor);
                    nowPlayingText = this.getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent staticServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(staticServiceIntent);
                }

                consumed = true;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here gives refreshList the last scroll position and playback state to restore.
     */
    protected void onPause()
    {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * For dialog 2 it fills the title and shows each of the artist, album, year, stream status and
     * description sections only when its text is non-empty. For dialog 3 it starts the fetch
     * matching the item's source: a stream status fetch for live items, an asset reader for
     * assets, a download task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty title shows the track_has_no_title string instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    {
                        titleView.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after the new text is laid out;
                            // before layout there is no height to scroll into.
                            scrollView.post(new Runnable()
                            {
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Without a pending item (for example after the fetch was cleared) the progress dialog
            // is just removed.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    // A URL that failed before skips the network and goes straight to a dialog
                    // with only the item's own title and description.
                    if (this.isNewHtml(item.url))
                    {
                        this.pendingTrackInfoItem = item;
                        MetadataFetchTask.LoadCallback listener = new MetadataFetchTask.LoadCallback()
                        {
                            public final void onLoaded(PlaylistResult result)
                            {
                                // A result arriving after cancellation finds trackInfoTask null
                                // and is dropped.
                                if (Audio266402.this.trackInfoTask != null)
                                {
                                    onTrackInfoLoaded(item, result);
                                }

                            }

                            public final void onError(String url, int errorCode)
                            {
                                // An unreachable or unreadable status page is not fetched again.
                                if (errorCode == -3 || errorCode == -1)
                                    lastBadHtml = url;
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        String[] trackInfoParams = new String[]{item.url};
                        task.execute(trackInfoParams);
                    }
                    else
                    {
                        onTrackInfoLoaded(item, PlaylistResult.empty());
                    }
                }
                else
                {
                    this.pendingTrackInfoItem = item;
                    ResultListener listener = new ResultListener()
                    {
                        public final void onResult(final TrackInfo result)
                        {
                            // A late result after cancellation only clears the pending item.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public final void run()
                                        {
                                            removeDialog(3);
                                            // An empty result closes the progress dialog without
                                            // opening the info sheet.
                                            if (result != PlaylistResult.empty())
                                            {
                                                trackInfoTitle = result.getSongTitle();
                                                trackInfoArtist = result.getArtist();
                                                trackInfoAlbum = result.getAlbum();
                                                trackInfoYear = result.getYear();
                                                trackInfoDescription = item.description;
                                                trackInfoShoutcast = "";
                                                showingTrackInfo = true;
                                                pendingTrackInfoItem = null;
                                                showDialog(2);
                                            }
                                            else
                                            {
                                                showingTrackInfo = false;
                                                pendingTrackInfoItem = null;
                                            }

                                        }
                                    });
                                }
                            }
                            else
                            {
                                pendingTrackInfoItem = null;
                            }

                        }
                    };
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try
                        {
                            String trackFolderName = item.url;
                            String trackPath = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and URL "a.mp3" open the asset
                            // "audio/a.mp3"; a null or empty folder opens "a.mp3".
                            if (trackPath == null || "".equals(trackPath))
                            {
                                trackFolderName = item.url;
                            }
                            else
                            {
                                trackFolderName = trackPath + "/" + trackFolderName;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(trackFolderName);
                            AssetFileDescriptor[] trackInfoParams = new AssetFileDescriptor[]{afd};
                            task.execute(trackInfoParams);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        DownloadTrackInfoTask task = new DownloadTrackInfoTask(listener);
                        trackInfoTask = task;
                        String[] trackInfoParams = new String[]{item.url};
                        task.execute(trackInfoParams);
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(new Runnable()
                {
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem selectedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                int selectedId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;

                    default:
                        selectedId = R.id.repeat_mode_off;
                }

                MenuItem selectedItem = repeatMenu.findItem(selectedId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type set by checkRingtonePermission; a grant sets the sound
     * for the pending position. Pending values are cleared afterwards in every case, including
     * denial and unrelated codes.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists only: an expanded-but-unsaved manager state is expanded again, a
     * saved one is loaded with a one-day max age.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio266402_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate, including "LastBad7Html" as spelled; the scroll
     * offset is captured from the live dialog view only when the info sheet is showing.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds with the START action and player type 0 unless a bind is already done or pending,
     * registers the three receivers that onStop removes, and refreshes the seek bar.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerMode(this);
        if (!audioServiceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev695794.app748930.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev695794.app748930.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev695794.app748930.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev695794.app748930.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev695794.app748930.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev695794.app748930.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev695794.app748930.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new Audio266402.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev695794.app748930.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev695794.app748930.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new Audio266402.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new Audio266402.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    protected void onStop() {
        super.onStop();
        // A save is skipped while the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio266402_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (playlistCacheTask != null)
        {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinds if a bind was at least requested, then clears both flags so onStart binds again.
        if (audioServiceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            audioServiceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next lookups find them again after restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 for tabColor means no swatch colour, so the control bar keeps its background; the icon
     * colour goes to applyToolbarTheme, where -1 again means "derive from the theme".
     */
    protected void onToolbarSwatchReady(int tabColor, int iconColor)
    {
        if (tabColor != -1)
        {
            toolbarColor = tabColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(iconColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Walks the playlist in the background and brings the cache service's records in line with the
     * files on disk and with what the service is playing; returns whether anything changed, and
     * onPostExecute redraws the rows only then.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Boolean>
    {
        Audio266402 activity;

        @Override
        protected final Boolean doInBackground(Object ... params)
        {
            boolean changed;
            int index;

            boolean cacheOnline;
            boolean autoDownload;
            int count;

            // Needs both a playlist and a cache service; otherwise it reports no change.
            if (this.activity.playlist != null && this.activity.audioCacheService != null)
            {
                cacheOnline = CachePrefs.isCacheAvailable();
                autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (this.activity.audioService != null)
                {
                    // Only when the service plays this playlist is its current item used;
                    // otherwise an empty item is compared, which matches no row.
                    boolean playingCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingCurrent)
                    {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    count = this.activity.playlist.size();
                    changed = false;

                    // The loop checks isCancelled on every row so cancellation stops it early.
                    for (index = 0; index < count && !this.isCancelled(); ++index)
                    {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String itemUri = audioItem.url;
                            boolean isPlaying = audioItem.matches(currentItem);
                            if (this.activity.audioCacheService.hasItem(itemUri))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUri);
                                // A record marked downloaded is reset when caching is unavailable
                                // or its file is missing. Example: downloaded, cache available,
                                // file deleted gives cached true and the flag is cleared.
                                boolean cached = cacheItem.downloaded && (!cacheOnline || !this.activity.isCachedFile(itemUri));
                                if (cached)
                                {
                                    this.activity.audioCacheService.setDownloaded(itemUri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued downloadable, non-live item
                                // starts downloading without autoplay.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive())
                                    {
                                        this.activity.audioCacheService.download(audioItem.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingCurrent || !isPlaying))
                                {
                                    this.activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The row the service is playing gets STREAMING or PLAYING from the
                            // service's mode, or PAUSED when paused.
                            if (playingCurrent && isPlaying)
                            {
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                    {
                                        this.activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    this.activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the downloaded flags are checked.
                    count = this.activity.playlist.size();
                    changed = false;

                    for (index = 0; index < count && !this.isCancelled(); ++index)
                    {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String itemUri = audioItem.url;
                            if (this.activity.audioCacheService.hasItem(itemUri))
                            {
                                boolean cached = this.activity.audioCacheService.getItem(itemUri).downloaded && (!cacheOnline || !this.activity.isCachedFile(itemUri));
                                if (cached)
                                {
                                    this.activity.audioCacheService.setDownloaded(itemUri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                changed = false;
                if (this.activity.playlist != null)
                {
                    AudioCacheService audioCacheService = this.activity.audioCacheService;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Redraws only for a finished task that changed something.
            if (!isCancelled() && changed)
            {
                if (this.activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.mivorio.dev695794.app748930.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev695794.app748930.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Acts only while the service plays this playlist: state changes update buttons, blink, seek
     * bar and title, position changes move the bar, text changes set the title, and errors show
     * their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(isPlayingCurrentPlaylist())
            {
                if("com.mivorio.dev695794.app748930.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev695794.app748930.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws when the STATE extra is missing or not a PlaybackState
                    // name.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // A new track starts: title from the service, pause button shown, blink
                        // stopped with the label visible, and position reset to 0:00.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinkRunner != null && timeCurrentView != null)
                            {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // updateSeekBar restarts the one-second polling now that playback
                            // runs.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkRunner != null && timeCurrentView != null)
                            {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkRunner != null)
                            {
                                blinkRunner.start();
                            }
                            break;
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before resetting; the title is cleared unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkRunner != null && timeCurrentView != null)
                            {
                                blinkRunner.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                    }

                    // Rows are redrawn after every state change so the playing row shows its new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }

                }
                else if("com.mivorio.dev695794.app748930.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.mivorio.dev695794.app748930.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if("com.mivorio.dev695794.app748930.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; while stopped, a new text replaces a real
                    // title with an empty one instead.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }

                    setTrackTitle(text);
                }
                else if(!"com.mivorio.dev695794.app748930.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev695794.app748930.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.ERROR_MESSAGE");
                    if(errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }


    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces this screen's
     * and is synced with the service, a missing saved playlist triggers expansion, and an
     * expansion error stops the refresh animation; PLAYLIST_SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        public PlaylistManagerReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            boolean playingCurrent = false;
            String action = intent.getAction();
            if("com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist loadedPlaylist;

                // Decided before the playlist is replaced: the service counts as playing this list
                // when it has none or has one from the same source as the old local list.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playingCurrent = true;
                }

                // The stored modes override whatever the loaded playlist carries.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio266402_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is handed back to the manager and saved to the same JSON
                    // file right away.
                    final Intent saveIntent = new Intent("com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.action.SAVE", null, Audio266402.this, Audio266402_PlaylistManager.class);
                    saveIntent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", "Audio266402_playlist.json");
                    Audio266402_PlaylistManager.setCurrentPlaylist(playlist);
                    startService(saveIntent);
                    if(playingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // After a load the blink resumes when the service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkRunner != null)
                        {
                            blinkRunner.start();
                        }
                    }
                }
            }
            else if("com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if("com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, without the immediate save; the animation stops even
                // when no playlist came back.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playingCurrent = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio266402_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(playingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if(!"com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev695794.app748930.Audio266402.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // The STATUS extra is parsed with valueOf, which throws for an unknown name;
                    // only ERROR_EXPANDING leads to an action.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }

        /**
         * Makes the service and a newly loaded playlist agree before the list is handed to the
         * service: the service's current track is found in the new list and its playback state
         * copied over. Callers pass the playlist field itself, so the identity test below compares
         * the service's list with the one just loaded.
         */
        private void syncPlaylist(Playlist playlistPendingLoad)
        {
            if (audioService != null && playlistPendingLoad != null)
            {
                Playlist playlistAsService = audioService.getPlaylist();
                if (playlistAsService != null)
                {
                    Playlist.ensureLoaded();
                    // When the service holds another list object from the same source, even one of
                    // equal content, the service's current track is carried over. When the
                    // source differs, the method returns early: the service keeps its own playlist
                    // and its state is not copied.
                    if (playlistAsService != playlist)
                    {
                        if (playlistAsService.isSamePlaylist(playlistPendingLoad))
                        {
                            // The service's own index is kept when it points at the item the
                            // service is playing; otherwise that item is searched in the new list
                            // by item, then by URL, and -1 results when the service has no current
                            // item. Example: the service plays item X at index 2 of its list, X
                            // sits at index 5 in the new list, so index 5 is chosen.
                            int playServiceIndex = playlistAsService.getCurrentIndex();
                            if (playServiceIndex == -1 || !AudioItem.areSame(playlistAsService.getItem(playServiceIndex), audioService.getCurrentItem()))
                            {
                                AudioItem audioItem = audioService.getCurrentItem();
                                if (audioItem != null)
                                {
                                    playServiceIndex = playlistPendingLoad.indexOf(audioItem);
                                    if (playServiceIndex == -1)
                                    {
                                        playServiceIndex = playlistPendingLoad.indexOf(audioItem.url);
                                    }
                                }
                                else
                                {
                                    playServiceIndex = -1;
                                }
                            }

                            // An index of -1 or one beyond the new list leaves the new list's own
                            // current index unchanged.
                            if (playlistPendingLoad.isValidIndex(playServiceIndex))
                            {
                                playlistPendingLoad.setCurrentIndex(playServiceIndex);
                            }
                        }
                        else
                        {
                            return;
                        }
                    }
                    playlistPendingLoad.playbackState = audioService.getState();
                }

                // A service without a playlist gets the new one directly, with no state copied.
                audioService.setPlaylist(playlistPendingLoad);
                audioService.startIndex = 0;
            }
        }
    }


    /**
     * Callback type with one method that receives a PlaylistResult.
     */
    interface TrackInfoListener
    {
        void trackInfoReady(PlaylistResult result);
    }
}
