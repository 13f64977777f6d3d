package com.mivorio.dev695794.app748930;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it is, what kind it is, and its text. */
public class AudioItem implements Parcelable {

    /** Where a track comes from, as the track-types arrays name it. */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        /** A live stream: it has no end and no length. */
        public boolean isLive() {
            return this == STREAM;
        }

        /** The type an entry of the track-types arrays names ("asset", "file", "stream", "m3u", "pls"). */
        public static TrackType fromName(String name) {
            String type = name == null ? "" : name.trim().toLowerCase(java.util.Locale.US);
            if (type.equals("asset"))
                return ASSET;
            if (type.equals("stream"))
                return STREAM;
            if (type.equals("m3u") || type.equals("pls") || type.equals("playlist"))
                return PLAYLIST;
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String url;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType source;

    public AudioItem(String url, String title, String description, TrackType source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The placeholder for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    /** The same track: same place and same title. */
    public boolean matches(AudioItem other) {
        return other != null && equal(url, other.url) && equal(title, other.title);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** A remote file that can be kept in the cache. */
    public boolean isDownloadable() {
        return source == TrackType.FILE && url != null && url.startsWith("http");
    }

    /** A web address that means something to whoever the track is shared with. */
    public boolean hasShareableUrl() {
        return !isAsset() && url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
