package com.mivorio.dev695794.app748930;

/** How the player gets a remote track: streamed while it plays, or from the cache. */
public enum PlayerMode {
    STREAM, CACHE
}
