package com.mivorio.dev695794.app748930;

import android.media.MediaMetadataRetriever;

/** The tags of a track's file: its title, artist, album and year. */
public class TrackInfo extends PlaylistResult {

    /** Reads the tags from a retriever that has its data source set. */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.songTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
