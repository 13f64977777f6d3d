/*
 * Starts the cache, downloader and ringtone services with real intents against a local web server
 * that serves the stubs/www folder. Assertions read the broadcast actions, the cache state of each
 * URL, and the files on disk. setUp forces AsyncTasks to run inline and mounts external storage.
 * Each test calls services.run() after starting services so the queued work is handled before it
 * asserts. One test drives FileDownloader directly and polls with real sleeps, because its
 * download keeps going while the test thread waits.
 */
package com.mivorio.dev695794.app748930;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import standin.LocalWebServer;

/** The cache, download and ringtone services, started with the intents that the app's code sends. */
@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest {

    /**
     * Prefix shared by every action, extra and broadcast name in these intents.
     */
    private static final String APP = "com.mivorio.dev695794.app748930";
    private LocalWebServer server;
    private Services services;
    private String chime;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port. chime is then built from server.port(), so the
        // URLs match whichever port was picked.
        server = new LocalWebServer(0, new File("stubs/www")).start();
        chime = "http://localhost:" + server.port() + "/files/chime.wav";
        // Storage must read as mounted for the cache and ringtone code paths.
        // liveStreamAndMissingStorageCannotBeSet later switches it to removed to test the failure
        // case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs each AsyncTask synchronously on the calling thread, so the work those tasks do has
        // finished by the time services.run() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        services = new Services();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sends an explicit AudioCacheService intent whose action is APP + ".AudioCache.action." +
     * action, with the URL in the FROM_URI extra, and then runs the queued services before
     * returning.
     */
    private void send(String action, String uri) {
        services.app.startService(new Intent(APP + ".AudioCache.action." + action, null, services.app,
                AudioCacheService.class).putExtra(APP + ".extra.FROM_URI", uri));
        services.run();
    }

    /**
     * Keeps every broadcast whose action starts with prefix and returns the rest of the action, in
     * the order sent and including duplicates. For example, APP +
     * ".FileDownloader.broadcast.PROGRESS" becomes "PROGRESS".
     */
    private List<String> broadcasts(String prefix) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(services.app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(prefix))
                actions.add(intent.getAction().substring(prefix.length()));
        }
        return actions;
    }

    @Test
    public void downloadPutsTheTrackInTheCacheOnce() {
        send("DOWNLOAD", chime);
        // The order is exact, and exactly one PROGRESS broadcast is expected for this small file.
        assertEquals("[DOWNLOADING, PROGRESS, DOWNLOADED]", broadcasts(APP + ".FileDownloader.broadcast.").toString());
        assertEquals(CacheItem.CacheState.DOWNLOADED, services.cache.getState(chime));
        File file = new File(services.cache.getFilePath(chime));
        // The cached copy must have the same byte length as the stub it was served from.
        assertEquals(new File("stubs/www/files/chime.wav").length(), file.length());
        send("DOWNLOAD", chime);
        List<String> cache = broadcasts(APP + ".AudioCache.broadcast.");
        // A second request for the same URL must end with ALREADY_IN_CACHE, so the file is not
        // downloaded again.
        assertEquals("ALREADY_IN_CACHE", cache.get(cache.size() - 1));
    }

    @Test
    public void aRunningDownloadCanBeCancelled() throws Exception {
        String stream = "http://localhost:" + server.port() + "/stream";
        // The stream URL is put in the cache as QUEUED first, so the downloader has an entry to
        // move to CANCELLED later.
        services.cache.setState(stream, CacheItem.CacheState.QUEUED);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        String path = new File(services.app.getCacheDir(), "stream.wav").getPath();
        downloader.onStartCommand(new Intent().putExtra(APP + ".extra.FROM_URI", stream)
                .putExtra(APP + ".extra.TO_PATH", path), 0, 1);
        // Waits up to 100 rounds of 50 ms, about 5 seconds, for a PROGRESS broadcast.
        // Services.idle() lets posted broadcasts through between sleeps. If the wait times out,
        // the loop does not fail; the assertions at the end do.
        for (int i = 0; i < 100 && !broadcasts(APP + ".FileDownloader.broadcast.").contains("PROGRESS"); i++) {
            Thread.sleep(50);
            Services.idle();
        }
        // The cancel request uses start id 2, names the same FROM_URI, and is sent while the first
        // download is still running.
        downloader.onStartCommand(new Intent(APP + ".FileDownloader.action.CANCEL")
                .putExtra(APP + ".extra.FROM_URI", stream), 0, 2);
        for (int i = 0; i < 100 && !broadcasts(APP + ".FileDownloader.broadcast.").contains("CANCELLED"); i++) {
            Thread.sleep(50);
            Services.idle();
        }
        // One more idle clears any broadcasts still pending after CANCELLED arrives.
        Services.idle();
        assertEquals(CacheItem.CacheState.CANCELLED, services.cache.getState(stream));
        // A cancelled download must remove its partial file and must not report an ERROR.
        assertFalse(new File(path).exists());
        assertFalse(broadcasts(APP + ".FileDownloader.broadcast.").contains("ERROR"));
    }

    @Test
    public void aPageIsNotTakenForATrack() {
        // An HTML page served by the same server must be rejected as a track, leaving the URL in
        // the ERROR state and not downloaded.
        String page = "http://localhost:" + server.port() + "/files/notice.html";
        send("DOWNLOAD", page);
        assertTrue(broadcasts(APP + ".FileDownloader.broadcast.").contains("ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, services.cache.getState(page));
        assertFalse(services.cache.isDownloaded(page));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        send("DOWNLOAD", chime);
        // The path is captured while the item is still cached, so the file can be checked after
        // DELETE.
        File file = new File(services.cache.getFilePath(chime));
        send("DELETE", chime);
        assertTrue(broadcasts(APP + ".AudioCache.broadcast.").contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(services.cache.isDownloaded(chime));
    }

    @Test
    public void cacheMapIsSavedAndLoadedBackAfterARestart() {
        send("DOWNLOAD", chime);
        // A non-default position is stored so the reload can prove that per-item fields survive
        // the save.
        services.cache.setPosition(chime, 1234);
        services.app.startService(new Intent(APP + ".AudioCache.action.SAVE_CACHE", null, services.app,
                AudioCacheService.class).putExtra(APP + ".extra.FILENAME", "cache.dat"));
        services.run();
        assertTrue(broadcasts(APP + ".AudioCache.broadcast.").contains("SAVED"));

        // A separate service instance starts without the item, which shows that the data comes
        // back only through queueFile reading cache.dat.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(restarted.hasItem(chime));
        restarted.queueFile("cache.dat");
        services.run();
        assertTrue(restarted.isDownloaded(chime));
        assertEquals(1234, restarted.getItem(chime).position);
        // The reloaded item must point at the same cached file, not a new path.
        assertEquals(services.cache.getFilePath(chime), restarted.getFilePath(chime));
    }

    /**
     * Builds a SetRingtoneService intent carrying the item, the folder name "Audio266401" and a
     * RingtoneManager type.
     */
    private Intent ringtone(AudioItem item, int type) {
        return new Intent(services.app, SetRingtoneService.class)
                .putExtra(APP + ".SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(APP + ".SetRingtoneService.AUDIO_FOLDER", "Audio266401")
                .putExtra(APP + ".SetRingtoneService.RINGTONE_TYPE", type);
    }

    @Test
    public void trackBecomesRingtoneNotificationAndAlarmSound() {
        AudioItem tone = new AudioItem("tone_high.wav", "High tone", "", AudioItem.TrackType.ASSET);
        AudioItem remote = new AudioItem(chime, "Chime", "", AudioItem.TrackType.FILE);
        // All three requests are queued before a single run: a ringtone from an asset, a
        // notification from a downloaded remote file, and an alarm from an asset.
        services.app.startService(ringtone(tone, RingtoneManager.TYPE_RINGTONE));
        services.app.startService(ringtone(remote, RingtoneManager.TYPE_NOTIFICATION));
        services.app.startService(ringtone(tone, RingtoneManager.TYPE_ALARM));
        services.run();
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", broadcasts(APP + ".SetRingtoneService.").toString());
        File ringtone = new File(RingtoneManager.getActualDefaultRingtoneUri(services.app,
                RingtoneManager.TYPE_RINGTONE).getPath());
        assertEquals(Environment.DIRECTORY_RINGTONES, ringtone.getParentFile().getName());
        // The ringtone copy is checked by its parent folder and its exact byte length.
        assertEquals(4044, ringtone.length());
        // Each sound type lands in its own folder, named after the source file.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(services.app,
                RingtoneManager.TYPE_NOTIFICATION).getPath().endsWith("Notifications/chime.wav"));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(services.app,
                RingtoneManager.TYPE_ALARM).getPath().endsWith("Alarms/tone_high.wav"));
    }

    @Test
    public void liveStreamAndMissingStorageCannotBeSet() {
        // A STREAM item has no file to copy, so asking for it as an alarm sound must fail with the
        // exact message below.
        AudioItem stream = new AudioItem("http://localhost/stream", "Radio", "", AudioItem.TrackType.STREAM);
        services.app.startService(ringtone(stream, RingtoneManager.TYPE_ALARM));
        services.run();
        Intent error = shadowOf(services.app).getBroadcastIntents().get(shadowOf(services.app).getBroadcastIntents().size() - 1);
        assertEquals("A live stream cannot be set as alarm sound.", error.getStringExtra(APP + ".SetRingtoneService.ERROR_MESSAGE"));
        // With storage removed, even an asset ringtone must fail, giving two ERROR broadcasts in
        // total and leaving no ringtone URI set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        services.app.startService(ringtone(new AudioItem("tone_low.wav", "", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_RINGTONE));
        services.run();
        assertEquals("[ERROR, ERROR]", broadcasts(APP + ".SetRingtoneService.").toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(services.app, RingtoneManager.TYPE_RINGTONE));
    }
}
