/*
 * Reads the tags of one asset file on a background thread and passes them to a ResultListener on
 * the main thread. Only the first descriptor is used, limited to its start offset and length.
 */
package com.mivorio.dev695794.app748930;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset track. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final ResultListener listener;

    public AssetInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaylistResult doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return PlaylistResult.empty();
        } finally {
            // Runs after either return, releasing the retriever and closing the descriptor; any
            // exception here is swallowed so it cannot replace the returned result.
            try {
                retriever.release();
                files[0].close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        listener.onResult((TrackInfo) result);
    }
}
