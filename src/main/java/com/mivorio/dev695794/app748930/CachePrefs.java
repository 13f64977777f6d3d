package com.mivorio.dev695794.app748930;

import android.os.Environment;

/** Whether the audio cache can be used now. */
public class CachePrefs {

    /** The cache lives on external storage: usable while that is mounted. */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued tracks are downloaded without being asked for while the cache can be used. */
    public static boolean isAutoDownloadEnabled() {
        return isCacheAvailable();
    }
}
