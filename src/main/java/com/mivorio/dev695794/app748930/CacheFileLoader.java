package com.mivorio.dev695794.app748930;

/** The audio cache's records: for each track address, its file, play position and state. */
public interface CacheFileLoader {

    /** Told of every state change of a record. */
    interface CacheListener {
        void onStateChanged(String fromUri, CacheItem.CacheState state);
    }

    String getCacheDirectory();

    void setState(String fromUri, CacheItem.CacheState state);

    void setFileName(String fromUri, String fileName);

    void setPosition(String fromUri, int position);

    void setDownloaded(String fromUri, boolean downloaded);

    void setPositionAndState(String fromUri, int position, CacheItem.CacheState state);

    CacheItem.CacheState getState(String fromUri);

    boolean isDownloaded(String fromUri);

    boolean hasItem(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    String createFileName(String fromUri);

    CacheItem getItem(String fromUri);

    void setListener(CacheListener listener);
}
