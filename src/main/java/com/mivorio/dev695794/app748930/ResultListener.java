package com.mivorio.dev695794.app748930;

/** Told the tags that a track-info task read; PlaylistResult.empty() when it could read none. */
public interface ResultListener {
    void onResult(TrackInfo info);
}
