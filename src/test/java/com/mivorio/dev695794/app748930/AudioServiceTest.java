/*
 * Drives a real AudioService through onStartCommand under Robolectric. Every shadow media player
 * reports a fixed duration, so idling the main looper past that duration stands in for a track
 * ending. The tests then read the service's current item and its stopped or playing state, or the
 * last broadcast it sent.
 */
package com.mivorio.dev695794.app748930;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the player does when a track ends, under each repeat mode, and when a track cannot be played. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private AudioService service;

    @Before
    public void setUp() {
        // Every data source reports a 1000 ms duration and a 0 ms preparation delay, so preparing
        // finishes on the first idle and each track completes 1000 ms after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private Playlist remoteTracks(Playlist.RepeatMode repeat) {
        // Builds a two-track playlist of remote files titled A and B, with empty descriptions,
        // under the given repeat mode.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Web/list", "List");
        expander.repeatMode = repeat;
        return expander.expand(new String[]{"http://localhost/a.wav", "http://localhost/b.wav"},
                new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"file", "file"}).build();
    }

    private void play(int index) {
        // Sends the play action with the track index and then idles the main looper, so the
        // zero-delay preparation and the start of playback both happen before play returns.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void trackEnds() {
        // Advances the clock by 1100 ms, which is past the 1000 ms duration from setUp, so the
        // completion callback fires exactly once for the playing track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // With OFF, the end of A moves on to B, and the end of B, the last track, stops playback.
        service.setPlaylist(remoteTracks(Playlist.RepeatMode.OFF));
        play(0);
        trackEnds();
        assertEquals("B", service.getCurrentItem().title);
        trackEnds();
        assertTrue(service.isStopped());

        // With ALL_TRACKS, the end of B, the last track, wraps around to A and keeps playing.
        service.setPlaylist(remoteTracks(Playlist.RepeatMode.ALL_TRACKS));
        play(1);
        trackEnds();
        assertEquals("A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // With ONE_TRACK, the end of B restarts B.
        service.setPlaylist(remoteTracks(Playlist.RepeatMode.ONE_TRACK));
        play(1);
        trackEnds();
        assertEquals("B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithAnError() {
        // setDataSource throws IOException("gone") for a.wav, so the first track fails before it
        // can play.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/a.wav"), new IOException("gone"));
        service.setPlaylist(remoteTracks(Playlist.RepeatMode.OFF));
        play(0);
        assertTrue(service.isStopped());
        List<Intent> sent = shadowOf(service.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked, so any earlier broadcasts sent during the failed
        // start are ignored.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, last.getAction());
        assertEquals("gone", last.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }
}
