/*
 * Plays the bound screen's Playlist with one MediaPlayer per track: playCurrent builds and
 * prepares a player asynchronously, onPrepared starts it, and onCompletion moves on through the
 * playlist or stops. Start commands map the five actions onto play, pause, stop and playlist
 * moves; they do nothing until setPlaylist has supplied a playlist. Each state change is stored,
 * mirrored into the playlist's playbackState and broadcast, and failures from setup or the player
 * go through fail, which stops and broadcasts ERROR.
 */
package com.mivorio.dev695794.app748930;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer. Screens bind to it to hand over their playlist and
 * read its state, and start it with the play, pause, stop, previous and next actions. Every
 * change is broadcast: STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED
 * and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time between prepareAsync and onPrepared.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev695794.app748930";
    public static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + ".audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + ".broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + ".broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + ".broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
    public static final String EXTRA_STATE = PREFIX + ".extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = PREFIX + ".extra.CURRENT_ITEM";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + ".extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + ".extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + ".extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";

    /** The track a play request without a track index starts from. */
    public int startIndex;

    /**
     * Handed to every binding client by onBind.
     */
    private final IBinder binder = new ServiceBinder<AudioService>(this);
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Read only in setPlaylist, so it must be set before the playlist is handed over to start
     * playback.
     */
    private boolean autoPlay;
    private String nowPlayingText = "";

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or unknown action leaves playback unchanged.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A play request without an index passes -1, which play resolves to the current track
            // or startIndex.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous and advance report whether the index moved; a new track is played only
            // then.
            if (playlist != null && playlist.previous())
                playCurrent();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL))
                playCurrent();
        }
        // The service is not recreated with a null intent if the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes a screen's playlist; with auto play on, it starts playing at startIndex. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Replacing the playlist does not stop or release a track already playing.
        if (autoPlay && playlist != null)
            play(startIndex);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these report OFF and SEQUENTIAL instead of failing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing a live stream, which has no length. */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.source.isLive();
    }

    /** A track is loaded in the player: playing or paused. */
    public boolean hasTrack() {
        // Preparing and Stopped count as no track, so duration, position and seeking never touch a
        // player that is not ready.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The track's length in milliseconds, -1 when unknown. */
    public int getDuration() {
        // Live streams report -1 even while playing.
        return hasTrack() && !currentItem.source.isLive() ? player.getDuration() : -1;
    }

    /** Where the track is, in milliseconds; -1 when unknown. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        // Seeking is ignored for live streams; the broadcast carries the requested position, not
        // one read back from the player.
        if (hasTrack() && !currentItem.source.isLive()) {
            player.seekTo(millis);
            Intent moved = broadcast(BROADCAST_POSITION_CHANGED);
            moved.putExtra(EXTRA_SEEK_POSITION, millis);
            sendBroadcast(moved);
        }
    }

    /** Plays the track at index, resumes a paused track, or plays the current track for -1. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0)
            return;
        if (index == -1)
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : startIndex;
        // Resumes only when paused on the same index and the item there still matches by address
        // and title, so a playlist swapped while paused starts fresh.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null)
            return;
        // The previous player is released before its replacement is built.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        // Track and text broadcasts go out before the source is opened, so even a track that fails
        // to open is announced first.
        sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        try {
            if (item.isAsset()) {
                // Asset names are relative to the playlist's folder: folder "music" and url
                // "a.mp3" open "music/a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
            // Preparing is set before prepareAsync so listeners see it before onPrepared can
            // switch to Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message, so the exception's text is used instead.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void pause() {
        // Live streams are stopped rather than paused; in any state other than Playing the request
        // is ignored.
        if (state == PlaybackState.Playing && !currentItem.source.isLive()) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Playing) {
            stop();
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its repeat and shuffle rules; when it reports no next
        // track, playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent error = broadcast(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(error);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Clearing the field lets release be called again without touching a released player.
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent changed = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        changed.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendBroadcast(changed);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Keeps the playlist's copy of the state in step for screens that read it from there.
        if (playlist != null)
            playlist.playbackState = newState;
        Intent changed = broadcast(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, newState.name());
        // The item may be null before any track has been played.
        changed.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        changed.putExtra(EXTRA_PLAYER_TYPE, 0);
        sendBroadcast(changed);
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }
}
