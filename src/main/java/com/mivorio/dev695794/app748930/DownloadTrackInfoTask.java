/*
 * Reads a remote track's tags off the main thread with MediaMetadataRetriever and passes the
 * resulting TrackInfo to the listener on the main thread.
 */
package com.mivorio.dev695794.app748930;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file track from its address. */
public class DownloadTrackInfoTask extends TrackInfoTask<String> {

    private final ResultListener listener;

    public DownloadTrackInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaylistResult doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The two-argument form takes a network address with request headers; the empty map
            // sends none.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // A bad address or unreadable source throws a RuntimeException, and the listener then
            // gets the empty result instead.
            return PlaylistResult.empty();
        } finally {
            try {
                // Errors from release are swallowed so they cannot replace the result already
                // returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        listener.onResult((TrackInfo) result);
    }
}
