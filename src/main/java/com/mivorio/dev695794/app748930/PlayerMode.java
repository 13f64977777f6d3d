package com.mivorio.dev695794.app748930;

/** How the player gets a remote track: streamed while it plays. */
public enum PlayerMode {
    STREAM
}
