package com.mivorio.dev695794.app748930;

/** One record of the audio cache. */
public class CacheItem {

    /** A record's download state, and its play state while the player has it. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String fileName = "";
    public int position;
    public boolean downloaded;
    public CacheState state = CacheState.NONE;

    /** The record of a track the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
