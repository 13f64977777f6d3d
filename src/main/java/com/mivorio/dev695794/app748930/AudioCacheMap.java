/*
 * Holds one CacheItem per source address, the directory the cached files live in and an optional
 * listener, and turns all of it into a Parcel and back for the saver and loader. Setters create a
 * record on first use, while getters hand back the CacheItem.empty() placeholder for an unknown
 * address and never add one. writeToParcel and CREATOR must keep the same field order: directory,
 * record count, then for each record its address, file name, position, downloaded flag as an int
 * and state name.
 */
package com.mivorio.dev695794.app748930;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** The audio cache's records, kept in memory; handed to the saver and loader as a Parcelable. */
public class AudioCacheMap implements CacheFileLoader, Parcelable {

    /** The map that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so records come back from a parcel in the order they were written.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * The default is a folder under external storage; a map read from a parcel replaces it with
     * the saved value.
     */
    private String cacheDirectory = new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.mivorio.dev695794.app748930/cache/audio").getAbsolutePath();
    /**
     * Only setState and setPositionAndState notify it; the other setters change records silently.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Creates and stores a record the first time an address is written, so setters never need a
     * prior hasItem check.
     */
    private CacheItem record(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public void setState(String fromUri, CacheItem.CacheState state) {
        record(fromUri).state = state;
        if (listener != null)
            listener.onStateChanged(fromUri, state);
    }

    @Override
    public void setFileName(String fromUri, String fileName) {
        record(fromUri).fileName = fileName;
    }

    @Override
    public void setPosition(String fromUri, int position) {
        record(fromUri).position = position;
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        record(fromUri).downloaded = downloaded;
    }

    @Override
    public void setPositionAndState(String fromUri, int position, CacheItem.CacheState state) {
        // The position is stored before the state, so a listener reacting to the state change
        // already sees the new position.
        setPosition(fromUri, position);
        setState(fromUri, state);
    }

    @Override
    public CacheItem.CacheState getState(String fromUri) {
        // For an unknown address this is the placeholder's state.
        return getItem(fromUri).state;
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public boolean hasItem(String fromUri) {
        // The only member that tells a real record from the placeholder the getters return.
        return items.containsKey(fromUri);
    }

    @Override
    public String getFilePath(String fromUri) {
        String name = getFileName(fromUri);
        // A record with no file name yields an empty path rather than the bare directory.
        return name.length() > 0 ? new File(cacheDirectory, name).getAbsolutePath() : "";
    }

    @Override
    public String getFileName(String fromUri) {
        return getItem(fromUri).fileName;
    }

    /** A file name of its own for each address: the record's number and the address's last part. */
    @Override
    public String createFileName(String fromUri) {
        // Characters outside letters, digits, dot, underscore and hyphen become underscores: an
        // address ending in "/a b.mp3" gives "a_b.mp3", one ending in "/" gives "" and falls back
        // to "audio", after the address's hash code in hex and an underscore.
        String last = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(fromUri.hashCode()) + "_" + (last.length() > 0 ? last : "audio");
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(cacheDirectory);
        // The count goes first so the reader knows how many records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.fileName);
            out.writeInt(item.position);
            out.writeInt(item.downloaded ? 1 : 0);
            // The state is kept by constant name; renaming a constant makes valueOf throw on older
            // data, which the loader reports as ERROR.
            out.writeString(item.state.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Overwrites the default directory the constructor set.
            map.cacheDirectory = in.readString();
            for (int n = in.readInt(); n > 0; n--) {
                // record() is used, so a repeated address in the data ends up as one record
                // holding the last values read.
                CacheItem item = map.record(in.readString());
                item.fileName = in.readString();
                item.position = in.readInt();
                item.downloaded = in.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
