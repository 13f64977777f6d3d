/*
 * Runs an audio playlist screen. It shows a track list and drives a bound AudioService for play,
 * pause, stop, seek, next and previous. Shuffle and repeat choices live in a shared preferences
 * file that both the local and the service playlist copy. The playlist is built straight from
 * resource arrays, or, when Playlist.isExpandable says so, by Audio266408_PlaylistManager, which
 * gets startService intents and answers with broadcasts handled by PlaylistManagerReceiver.
 * AudioServiceReceiver turns service broadcasts into title, seek bar, blink and button updates,
 * and binding and receiver registration are paired between onStart and onStop.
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

/**
 * Serves as its own click listener and as the track list callback target, so the TrackListAdapter
 * built in refreshPlaylistView reports row taps to onTrackSelected and builds each row's menu
 * through onCreateTrackContextMenu.
 */
public class Audio266408 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.OnTrackPlayListener, TrackListAdapter.OnContextMenuCreator {

    private static boolean debugFlag = true;
    private TextView trackTitleView;
    private String statusText;
    /**
     * Shared by every instance of this screen; it is only consulted by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next service connection or refreshPlaylistView call starts track 0, and each
     * of those clears it after acting; onCreate resets it to false.
     */
    private boolean needsPlaylistRefresh;
    /**
     * The list this screen shows. It can be swapped for the service's instance on connect or for
     * the manager's after a load or an expansion, so code must read the field again rather than
     * keep a copy.
     */
    private Playlist playlist;
    private CacheFileLoader cacheLoader;
    private CacheSyncTask cacheSyncTask;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private AudioService audioService;
    /**
     * Set by playServiceConnection. Together with serviceBinding it tells onStart whether to bind
     * and onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * -1 means no set-as-sound request is waiting; otherwise 1, 2 or 3 for ringtone, notification
     * or alarm. The value survives the trip through the write settings screen and the runtime
     * permission prompt.
     */
    private int pendingRequestCode = -1;
    /**
     * These four flags gate both which context menu entries are added and whether a chosen entry
     * does anything; with these values only share is offered.
     */
    private boolean shareAllowed = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private PlayerMode playerType = PlayerMode.STREAM;
    private boolean shareMenuVisible = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Flipped on every blink tick; it names the visibility that the next tick applies to the
     * elapsed time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that built it, the main thread;
     * showTrackInfo relies on this to touch dialogs from look-up callbacks.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spin asked for before the menu item existed; onCreateOptionsMenu starts it
     * once the item is found, and the flag is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh menu entry is kept; onCreate sets it for an expandable playlist.
     */
    private boolean refreshAction;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set when the resource arrays describe a playlist that the manager must build; it switches on
     * saving in onStop and re-syncing in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private int lastRotation = -1;
    /**
     * -1 until onCreate fills it from AppInfoHelper.getAppNameId; it is later handed back to
     * AppInfoHelper.getAppName to build the fallback share text.
     */
    int accentColor = -1;

    /**
     * Lowercasing the literal gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The text is stored in statusText even when the view is missing, so it is saved with the
     * instance state and can be compared in the Stopped branch. The view is looked up lazily and
     * cached until onStop or playTrackAt clears the cache.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Caches the view lazily. The blink runnable and stopTimeBlink use the same cached field, so
     * they do nothing until this method has run once.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup and caching as the current time label.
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
     * Text for the track info dialog, written by showTrackInfo or TrackInfoListener and read by
     * onPrepareDialog; a null or empty value hides its section. All of it is saved and restored so
     * the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. It is saved under "GettingTrackInfo" so a recreated
     * activity knows a look-up was under way, and cleared when the look-up ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Vertical scroll of the dialog's description, read in onSaveInstanceState and reapplied in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The running look-up, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's URL by isTrackInfoHtmlChanged; when they are equal no metadata
     * fetch is started. Saved and restored under "LastBad7Html".
     */
    volatile String lastTrackInfoHtml;

    /**
     * Builds the share text. For example, title "Intro", artist "Band" and album "Live" give
     * "Intro (Band, Live)", and a stream adds a space and its URL. Without a title only the URL,
     * or nothing, is used. A result that is not empty goes through R.string.listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String listeningToText = "";
        if (item != null) {
            listeningToText = item.title;
            if (listeningToText != null && listeningToText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    listeningToText += " (";
                    if (hasArtist) {
                        listeningToText += artist;
                        if (hasAlbum) {
                            listeningToText += ", " + album;
                        }
                        if (hasYear) {
                            listeningToText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningToText += album;
                        if (hasYear) {
                            listeningToText += ", " + year;
                        }
                    } else {
                        listeningToText += year;
                    }
                    listeningToText += ")";
                }
                // The URL is added whenever hasShareableUrl() is true, so "Intro (Band)" becomes
                // "Intro (Band)", a space, then the URL.
                if (item.hasShareableUrl()) {
                    if (listeningToText.length() > 0) {
                        listeningToText += " ";
                    }
                    listeningToText += item.url;
                }
            } else {
                // Without a title the URL is used on its own, whether or not hasShareableUrl() is
                // true.
                String itemUrl = item.url;
                if (itemUrl != null && itemUrl.length() > 0) {
                    listeningToText = item.url;
                } else {
                    listeningToText = "";
                }
            }
        }
        // An empty result stays empty so each caller can put its own app-name fallback in its
        // place.
        return listeningToText.length() == 0 ? "" : getString(R.string.listening_to, listeningToText);
    }

    /**
     * Second step of the set-as-sound chain. Despite its name, soundType carries the track
     * position taken from the menu item id, and the request code 1, 2 or 3 picks TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM. Both are stored first so the rationale dialog and the
     * permission callback can finish the work later. With storage write permission already granted
     * the sound is set at once and the pending pair cleared; otherwise the system prompt is raised
     * with the same code and onRequestPermissionsResult completes it.
     */
    private void checkPermissionAndSetSound(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        boolean permissionChecked = ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!permissionChecked) {
            // When the platform says a rationale is due, it is explained first, and only OK goes
            // on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The negative button shares this listener through
                                // showConfirmDialog, so every non-positive choice lands in default
                                // and drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio266408.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Example: the notification entry on row 5 arrives as (2, 5) and ends as
            // setItemAsSound(5, TYPE_NOTIFICATION). The pending pair is cleared afterwards because
            // no callback will follow.
            switch (requestCode) {
                case 1:
                    setItemAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(soundType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Holds the track position of the pending request, not a RingtoneManager type; -1 means none.
     */
    private int pendingSoundType = -1;

    /**
     * Asks the manager service to load the saved JSON playlist, passing maxAgeMillis as its age
     * limit; onCreate uses a day, 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0. The answer comes back
     * as a broadcast that PlaylistManagerReceiver handles.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev695794.app748930.Audio266408.PlaylistManager.action.LOAD", null,
                this, Audio266408_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", "Audio266408_playlist.json");
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the info dialog text from a PlaylistResult and shows it. The look-up state is cleared
     * at once, and the dialog work is posted to the handler so it runs on the main thread whatever
     * thread calls this. The progress dialog (id 3) is removed before the info dialog (id 2) is
     * shown, and showingTrackInfo is set first so onPrepareDialog fills the views.
     */
    void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    // A null or empty result leaves only the item title. Otherwise a non-empty
                    // song title goes under the item title after a blank line, e.g. "Radio", two
                    // line breaks, then "Song".
                    if (result != null && result != PlaylistResult.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each formatted by its own
                        // string resource.
                        trackInfoShoutcast = ((result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
                                + separator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections for this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isTrackInfoHtmlChanged(item.url);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local and the service playlist, refreshes the button, stores
     * the mode and shows an optional toast. The service copy is reshuffled only when its order
     * differs from the local list, so when both fields hold the same object the local shuffle has
     * already changed it and a second shuffle is skipped.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = true;
                if (playlist != null) {
                    needsShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        // getShuffleMode reads this name back, so the mode survives restarts and is copied into
        // every playlist built later; commit writes synchronously.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev695794.app748930.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Tints the shuffle button with activeColor for SHUFFLE and inactiveColor for any other mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS both use the plain repeat icon
     * and are told apart only by the final inactive or active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Follows the pattern of setShuffleMode: the service is told through setRepeatMode, the local
     * playlist field is set, the icon updated and the name stored under REPEAT_MODE for
     * getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev695794.app748930.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons report to yesListener, which must tell them apart by its which argument; back
     * or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, yesListener)
                .setNegativeButton(android.R.string.cancel, yesListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. The flag is ANDed with isPlayingCurrentPlaylist,
     * so while the service plays some other playlist this screen still offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URL is non-null and differs from lastTrackInfoHtml; a null URL always counts
     * as unchanged.
     */
    private boolean isTrackInfoHtmlChanged(String url) {
        return url != null && !url.equals(lastTrackInfoHtml);
    }

    /**
     * First step of the set-as-sound chain when the app cannot write system settings. After OK,
     * the write settings screen for this package opens with request code 50, and onActivityResult
     * then resumes with checkPermissionAndSetSound using the stored pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev695794.app748930"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * One Toast is kept and reused, so each new message replaces the text of the one already
     * shown.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are ignored.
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
     * Tints for the control bar, recomputed by applyToolbarTheme; the initial value only lasts
     * until onCreate calls it.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private AudioCacheService audioCacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be up: set before showDialog(2), cleared by its OK
     * and its cancel. It is saved so onCreate asks for a fresh playlist load with age 0 after
     * recreation.
     */
    boolean showingTrackInfo;

    /**
     * -1 means no colour was supplied, and the active tint then comes from the primary text colour
     * of the R.attr.toolbar_theme theme, if that attribute resolves. The inactive tint is the
     * theme's secondary text colour derived from the active one, or equals it without a theme.
     * Play, pause, prev, next, title and both times get the active tint; shuffle and repeat start
     * inactive until their update methods run.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, theme));
            }
        } else {
            activeColor = toolbarTextColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, theme), activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * Row taps arrive here from the adapter; a negative index is ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Final step of the set-as-sound chain. It checks storage, playlist, index and item, refuses
     * live items and, on a device without telephony, ringtones, then hands item, asset folder and
     * type to SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts SetRingtoneReceiver
     * listens for. Each refusal shows a long toast instead.
     */
    private void setItemAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        String typeName = getSoundTypeName(soundType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones are refused only when hasTelephony() is false, that is
                        // when the device reports PHONE_TYPE_NONE.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev695794.app748930.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev695794.app748930.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev695794.app748930.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted and any other value throws
     * IllegalArgumentException; setItemAsSound's callers only pass the types mapped from request
     * codes 1 to 3.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    /**
     * Each entry stores the row position as its item id and its action as the group id: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches on the group and
     * reads the position back. An invalid position leaves the menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the ringtoneAllowed flag and a true
            // hasTelephony().
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266408_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write settings screen opened by requestWriteSettingsPermission. The
     * result code is not used; canWriteSettings is asked again, and if writing is now allowed the
     * pending pair resumes the chain, otherwise it is dropped. The superclass still sees every
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    checkPermissionAndSetSound(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar. Prev and next go to the service only while it holds this
     * playlist; otherwise they just move the local cursor and redraw the list, so no playback
     * starts.
     */
    @Override
    public void onClick(View viewHeader) {
        if (viewHeader != null) {
            int id = viewHeader.getId();
            if (id == R.id.play) {
                doPlay();
            } else if (id == R.id.pause) {
                doPause();
            } else if (id == R.id.stop) {
                doStop();
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    doPrevious();
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    doNext();
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL switches on, and any other mode switches back to
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Selects the track, hands this playlist to the service and asks it to play that position. The
     * adapter must be a TrackListAdapter; a null item or a missing service makes this a no-op.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // The service gets startIndex 0 and autoplay off before the play intent; the
                // chosen position travels in the TRACK_INDEX extra.
                audioService.startIndex = 0;
                boolean autoplay = false;
                audioService.setAutoPlay(autoplay);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev695794.app748930.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes the next updateSeekBar look it up again and
                // fill it from getNowPlayingText.
                trackTitleView = null;
                // The started service keeps playing on its own; binding again is only needed when
                // the connection was lost, and serviceBinding keeps onStart from binding a second
                // time.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Starts from the local current index, or 0 without a playlist, after handing the playlist to
     * the service. Unlike playTrackAt it never binds, so it does nothing while no service is
     * connected.
     */
    private void doPlay() {
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int position = 0;
            if (playlist != null) {
                position = playlist.getCurrentIndex();
            }
            intent.putExtra("com.mivorio.dev695794.app748930.extra.TRACK_INDEX", position);
            intent.putExtra("com.mivorio.dev695794.app748930.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pause, stop, previous and next each send the service's own action string as a
     * started-service intent, so they need a connected service to know the action.
     */
    private void doPause() {
        if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
    }

    private void doStop() {
        if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    private void doPrevious() {
        if (audioService != null) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
    }

    private void doNext() {
        if (audioService != null) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
    }

    /**
     * Item ids carry the row position, so -1 marks an entry not built by the track menu and goes
     * to the superclass. Groups 1 to 3 check that their entry is allowed, then go straight to the
     * storage permission step when settings are writable, or through the settings screen first.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int index = menuItem.getItemId();
        if (index == -1) {
            handled = super.onContextItemSelected(menuItem);
        } else {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Share sends a text/plain ACTION_SEND built by buildListeningText, falling back
                // to the listening_to text with the app name when the item yields nothing.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String listeningToText = buildListeningText(item);
                                if (listeningToText.length() == 0) {
                                    listeningToText = getString(R.string.listening_to, AppInfoHelper.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Info stores the item and opens the progress dialog; onPrepareDialog(3) then
                // starts the look-up that suits the item.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.source.isLive();
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // 11 and 12 download a downloadable, non-live item, with autoplay true or false. A
                // connected cache service is called directly; otherwise a DOWNLOAD intent with
                // FROM_URI and AUTOPLAY starts it.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev695794.app748930.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev695794.app748930.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev695794.app748930.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev695794.app748930.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // 13 cancels a download and needs the cache service to be connected.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                // 14 and 15 both play the row.
                case 14:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // 16 and 17 pause or stop, but only when the row is the current track of the
                // playlist the service holds; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            boolean autostart = false;
                            audioService.setAutoPlay(autostart);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            boolean autostart = false;
                            audioService.setAutoPlay(autostart);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // 18 rewinds to 0. For the service's current track it seeks the player and resets
                // the cache position; for any other row only the stored cache position, if the
                // cache service is connected. The list is redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needsUpdate = false;
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentPlaylist) {
                            needsUpdate = true;
                            audioService.startIndex = 0;
                            boolean autostart = false;
                            audioService.setAutoPlay(autostart);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(index), 0);
                            }
                        } else if (audioCacheService != null) {
                            needsUpdate = true;
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                        }
                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // 19 deletes the cached file, directly or through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev695794.app748930.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", item.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        return handled;
    }

    /**
     * Builds the controls, wires clicks, restores dialog and title state, then gets a playlist by
     * one of three routes: load through the manager, build from resources at once, or wait for a
     * manager job that is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio266408_activity_title);
        // The music controls come from a stub inflated here; with NO_ID the inflated root keeps
        // the id from its own layout.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            View inflatedRoot = musicStub.inflate();
            if (inflatedRoot == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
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
        if (accentColor == -1) {
            accentColor = AppInfoHelper.getAppNameId(this);
        }
        boolean gettingStartupInfo = false;
        // A pending look-up or a dialog that was showing marks this start as needing fresh info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingStartupInfo |= pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsPlaylistRefresh = false;
        // With no manager job running, an expandable playlist is loaded from its file with a
        // one-day age limit, or 0 when track info was open or pending.
        boolean isLoading = Audio266408_PlaylistManager.isLoading(this);
        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio266408_track_types, R.array.Audio266408_track_files);
            if (playlistExpandable) {
                refreshAction = true;
                long maxAge = 24L * 60L * 60L * 1000L;
                if (showingTrackInfo || gettingStartupInfo) {
                    maxAge = 0L;
                }
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio266408/playlist_748930_695794_266408";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio266408_track_files,
                        R.array.Audio266408_track_titles, R.array.Audio266408_track_descriptions, R.array.Audio266408_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }

        } else {
            // A manager job is already running. Only a fresh start recomputes expandability, since
            // saved state restored it otherwise, and the spinner resumes when the job is an
            // expansion; its result arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio266408_track_types, R.array.Audio266408_track_files);
                refreshAction = playlistExpandable;
            }
            boolean isExpanding = Audio266408_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, adHolder);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // With -1 the tints come from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyToolbarTheme(-1);
    }

    /**
     * True only with a connected service whose playlist isSamePlaylist as ours; most reactions to
     * service events are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrentPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return isCurrentPlaylist;
    }

    /**
     * On connect the service reference is taken and the seek bar synced. A service with no tracks
     * gets our playlist. A service already holding the same playlist has its instance adopted, so
     * both sides share one current index and playback state, and the adapter is pointed at it. A
     * different playlist in the service is left alone.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused starts the blink here, since the receiver only
            // starts it on a Paused broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    boolean autostart = false;
                    audioService.setAutoPlay(autostart);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // same playlist
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    boolean autostart = false;
                    audioService.setAutoPlay(autostart);
                    TrackListAdapter adapter = (TrackListAdapter) (recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (needsPlaylistRefresh) {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }
            // The indicators are refreshed from stored preferences, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is reset; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * True from a bindService call until onStop unbinds; it keeps onStart from binding twice while
     * a connection is pending.
     */
    private boolean serviceBinding = false;

    /**
     * On connect the cache service is given this screen's cache file name to queue; on disconnect
     * the bound flag and the loader are dropped.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.queueFile("Audio266408_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkController indicatorBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The field is read before it flips, so with the initial false the first tick hides
            // the time and the next shows it.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startTimeBlink() {
        if (indicatorBlinker != null) {
            indicatorBlinker.start();
        }
    }

    /**
     * Leaves the time visible whichever phase the blink stopped in; it does nothing until the time
     * view has been cached.
     */
    private void stopTimeBlink() {
        if (indicatorBlinker != null && currentTimeView != null) {
            indicatorBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Syncs the seek bar with the service, enabled only while the service holds this playlist.
     * With a track it sets max to the duration and shows position and total, with -1 shown as
     * 0:00, and starts the once-a-second progressUpdater if playing. Example: position 65000 with
     * duration 180000 puts the thumb about 36% along.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener replaces any earlier one. Only user drags act: they seek the
                // service while it holds this playlist, and the time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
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
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service plays and stops once it does not; onStop
     * setting seekBar to null also ends the chain. A -1 position goes to setProgress, which clamps
     * it to 0, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Last toolbar background colour, also painted behind the control bar.
     */
    private int toolbarColor;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);
                dialog = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced into the toolbar when shareMenuVisible is set. Refresh is kept only when
     * refreshAction is set, and its item is stored so the spinner can be attached; a spin asked
     * for earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running look-up and clears the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * The shuffle entries leave handled false, so they also reach the superclass after changing
     * the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // Saves the scroll position, then starts a fresh expansion with its spinner.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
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
            // Prefers the service's now-playing text unless it is the no_track placeholder, then
            // adds the current item's URL if shareable; without a service track, the local current
            // item goes through buildListeningText. Example: now playing "Song" with no shareable
            // URL gives the listening_to text for "Song", and nothing at all gives the app name
            // version.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildListeningText(item2);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfoHelper.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves scroll position and playback info every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For 2 it fills the dialog from the trackInfo fields, and for 3 it
     * starts the look-up for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, the listener block and the description each have a heading,
                // a rule and a text view; a null or empty value hides all three, otherwise the
                // text is set and shown.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out, when the saved offset can be reached.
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
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the look-up by item kind. A live item fetches stream metadata unless its URL
            // equals lastTrackInfoHtml, in which case an empty result is shown at once; an asset
            // is read through an AssetFileDescriptor; anything else is downloaded.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                boolean isLiveStream = item.source.isLive();
                if (isLiveStream) {
                    if (isTrackInfoHtmlChanged(item.url)) {
                        pendingTrackInfoItem = item;
                        TrackLoadListener trackInfoListener = new TrackLoadListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(trackInfoListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, PlaylistResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener trackInfoListener = new TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = assetTask;
                        try {
                            // Assets live under the playlist folder when one is set, e.g. folder
                            // "music" and url "a.mp3" open "music/a.mp3".
                            String fileName = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoUpdater(this, item));
                            }
                        }
                    } else {
                        DownloadTrackInfoTask downloadTask = new DownloadTrackInfoTask(trackInfoListener);
                        trackInfoTask = downloadTask;
                        downloadTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // Without an item to look up, TrackInfoErrorNotifier is posted.
                if (handler != null) {
                    handler.post(new TrackInfoErrorNotifier(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes; any shuffle mode other than
     * SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = R.id.shuffle_mode_off;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem currentItem = subMenu.findItem(itemId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem currentItem = subMenu.findItem(itemId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage prompt raised by checkPermissionAndSetSound. Codes 1 to 3 become
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and pendingSoundType supplies the track
     * position; an empty result array or a denial sets nothing. The pending pair is cleared for
     * every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int soundFlag = -1;
                    switch (requestCode) {
                        case 1:
                            soundFlag = RingtoneManager.TYPE_RINGTONE;
                            break;
                        case 2:
                            soundFlag = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        case 3:
                            soundFlag = RingtoneManager.TYPE_ALARM;
                            break;
                    }
                    setItemAsSound(pendingSoundType, soundFlag);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Only expandable playlists are re-synced: an EXPANDED status starts a new expansion, a SAVED
     * status reloads with a one-day age limit, and other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio266408_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24L * 60L * 60L * 1000L;
                startPlaylistLoad(maxAge);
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The description scroll offset is read from the
     * dialog only while it is shown; otherwise it is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless already bound or binding, and registers three receivers, each
     * at most once; onStop undoes all of it, so the pairs must stay balanced.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev695794.app748930.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev695794.app748930.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    playServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev695794.app748930.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev695794.app748930.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev695794.app748930.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev695794.app748930.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev695794.app748930.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev695794.app748930.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev695794.app748930.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev695794.app748930.Audio266408.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev695794.app748930.Audio266408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev695794.app748930.Audio266408.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev695794.app748930.Audio266408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev695794.app748930.Audio266408.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Audio266408_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is also needed while a bind is still pending, since bindService has already
        // been called.
        if (serviceBound || serviceBinding) {
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Cached views are dropped so they are looked up again; a null seekBar also ends the
        // progressUpdater chain.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no background colour, so the control bar keeps its own. The text colour goes to
     * applyToolbarTheme, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout root = (LinearLayout) findViewById(R.id.music_controls);
            if (root != null) {
                root.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist is handed over through a static setter, not the intent, and the SAVE action
     * writes it under Audio266408_playlist.json; the PLAYLIST_SAVED answer triggers nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev695794.app748930.Audio266408.PlaylistManager.action.SAVE", null,
                this, Audio266408_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", "Audio266408_playlist.json");
        Audio266408_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a fresh build from the resource arrays. A new expander playlist with the stored modes
     * becomes the manager's current playlist, and the four resource ids, the file name and
     * SAVE_AFTER_EXPANDING go in the intent. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev695794.app748930.Audio266408.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio266408_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio266408/playlist_748930_695794_266408";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio266408_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266408_track_files);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266408_track_titles);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266408_track_descriptions);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266408_track_types);
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.FILENAME", "Audio266408_playlist.json");
        intent.putExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as listener and menu builder, or swaps
     * the playlist into the existing one, then scrolls to the row stored by savePlaylistState.
     * getPreferences is this activity's own file, separate from the one holding the modes.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio266408));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) (recyclerView.getAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // needsPlaylistRefresh starts track 0 when the service is stopped, or paused on some
            // other playlist.
            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * The stored name wins: its default is OFF, so valueOf always gets a name, and the fallbacks
     * below are reached only if getSharedPreferences returns null. A stored name that is not a
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev695794.app748930.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rules as getRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev695794.app748930.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, e.g. in an empty list; with a
     * playlist it also stores the playback state name and the current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Before API 23 there is no runtime grant for writing settings, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item for a progress view. Before the menu is built the item is null, so
     * refreshSpinning records the request for onCreateOptionsMenu; the flag is cleared once the
     * spinner is actually shown.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any spin still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev695794.app748930.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev695794.app748930.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that lines up cache entries with the playlist and the service. It reads the
     * activity's fields from a worker thread through its activity field, which must be set before
     * execute. It returns whether anything changed, and onPostExecute redraws the list on the main
     * thread when it did.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio266408 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // Nothing is done without both a playlist and a cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean deleteExpired = CachePrefs.isCacheAvailable();
                boolean download = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each item, so the cancel in onStop ends
                    // it between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playItem = activity.playlist.getItem(i);
                        if (playItem != null) {
                            String url = playItem.url;
                            boolean isCurrentItem = playItem.matches(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // The downloaded flag is kept only when isCacheAvailable() is
                                    // true and the file at getFilePath exists; otherwise it is
                                    // cleared and the pass reports a change.
                                    boolean keepExpiredFile = false;
                                    if (deleteExpired && activity.audioCacheService != null && url != null && url.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(url));
                                        if (file.exists()) {
                                            keepExpiredFile = true;
                                        }
                                    }
                                    if (!keepExpiredFile) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed |= true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, a QUEUED, downloadable, non-live item is
                                // downloaded without autoplay. A PLAYING or STREAMING entry that
                                // is not the service's current track of this playlist is set to
                                // STOPPED.
                                if (download && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playItem.isDownloadable() && !playItem.source.isLive()) {
                                        activity.audioCacheService.download(playItem.url, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed |= true;
                                    }
                                }
                            }
                            // The service's current track then gets STREAMING or PLAYING while
                            // playing, or PAUSED while paused; a stopped service leaves its state
                            // as it is.
                            if (isSamePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        changed |= true;
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        changed |= true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed |= true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service only the downloaded flags are checked, by the
                    // same rule.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playItem = activity.playlist.getItem(i);
                        if (playItem != null) {
                            String url = playItem.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean keepExpiredFile = false;
                                    if (deleteExpired && activity.audioCacheService != null && url != null && url.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(url));
                                        if (file.exists()) {
                                            keepExpiredFile = true;
                                        }
                                    }
                                    if (!keepExpiredFile) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed |= true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.audioCacheService;
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean is the boolean returned by doInBackground, boxed; a cancelled task skips
            // the redraw.
            Boolean changedFlag = (Boolean) result;
            if (!isCancelled() && changedFlag) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Turns service broadcasts into screen updates, but drops them all while the service holds a
     * different playlist or is not connected. STATE_CHANGED maps each state onto buttons, blink
     * and seek bar and then redraws the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev695794.app748930.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev695794.app748930.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to be a PlaybackState name; a missing or
                    // unknown name throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows pause, rewinds seek bar and time and takes the title
                        // from the service; Playing resyncs the seek bar, which restarts the
                        // progress updates.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        // Stopped rewinds, shows play, stops the blink and clears the title unless
                        // it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev695794.app748930.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev695794.app748930.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev695794.app748930.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track placeholder. A non-empty one is blanked
                    // while the service is stopped and the title shows something other than
                    // no_track, matching the Stopped branch.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev695794.app748930.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev695794.app748930.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title; a missing message leaves the
                    // title as it is.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles manager results: LOADED and EXPANDED install the manager's current playlist,
     * NOT_LOADED falls back to an expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev695794.app748930.Audio266408.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrentPlaylist stays true only when the service is connected and holds no
                // playlist or the same one; only then is the new list pushed to it again after
                // applyPlaylist.
                boolean isCurrentPlaylist = true;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
                        isCurrentPlaylist = false;
                    }
                } else {
                    isCurrentPlaylist = false;
                }
                // Modes come from preferences and are copied onto the incoming playlist, so a
                // loaded file cannot override the stored choices.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio266408_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio266408 audioActivity = Audio266408.this;
                    audioActivity.playlist = currentPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back at once; the expanded branch below skips this
                    // because its intent asked for SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev695794.app748930.Audio266408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built afresh from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev695794.app748930.Audio266408.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = true;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
                        isCurrentPlaylist = false;
                    }
                } else {
                    isCurrentPlaylist = false;
                }
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio266408_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio266408 audioActivity = Audio266408.this;
                    audioActivity.playlist = currentPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev695794.app748930.Audio266408.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev695794.app748930.Audio266408.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev695794.app748930.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING is acted on.
                    PlaylistStatus processStatus = PlaylistStatus.valueOf(status);
                    switch (processStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Hands the new playlist to the service, keeping the service's current track selected when it is still in the list.
        private void applyPlaylist(Playlist newPlaylist) {
            if (audioService != null && newPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.ensureLoaded();
                    // When the service already holds our current object, no index search is
                    // needed. A different playlist ends the method with no change. For the same
                    // playlist the index is kept if it still points at the service's current item,
                    // else found by item and then by URL. Example: the playing item sits at 4 in
                    // the old list and at 6 in the new one, so 6 becomes current.
                    if (servicePlaylist != playlist) {
                        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        if (currentIndex == -1
                                || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = newPlaylist.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    currentIndex = newPlaylist.indexOf(currentItem.url);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(currentIndex)) {
                            newPlaylist.setCurrentIndex(currentIndex);
                        }
                    }
                    // The new list takes the service's playback state before it replaces the
                    // service's list.
                    newPlaylist.playbackState = audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

    /** Blanks the track info before it is filled anew. */
    void resetTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
    }

    /** The track info opens at its top. */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /** The look-up is over, so it is not asked for again after a restart. */
    void prepareTrackInfoDisplay() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Receives the result of an asset or download look-up for a non-live item and turns it into
     * the info dialog, writing the activity's fields directly through a strong reference to it.
     */
    static final class TrackInfoListener implements ResultListener {

	final Audio266408 owner;
	final AudioItem item;
	
	TrackInfoListener(Audio266408 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Removes the progress dialog, fills title and description from the item and artist, album and
	 * year from the result, or blanks them when there is none, then clears the look-up state and
	 * shows dialog 2. The listener block stays empty for these items.
	 */
	@Override
	public final void onResult(TrackInfo info) {

		owner.removeDialog(3);
		
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if(info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDisplay();
		
		owner.showDialog(2);
	}
    }
}
