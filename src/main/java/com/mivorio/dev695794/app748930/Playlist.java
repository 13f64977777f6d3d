/*
 * Keeps tracks in the order they were added, with a parallel array of item positions that only
 * shuffle mode plays through; the current track is an item position or -1. advance() and
 * previous() turn the current track into a place in the play order, step one place and map it
 * back, wrapping only under ALL_TRACKS. PlaylistExpander gathers tracks and replaces each PLAYLIST
 * entry with what PlaylistParser reads from the fetched M3U or PLS text. PlaylistFile writes every
 * field, the tracks and the order as one JSON object and rebuilds a Playlist from it.
 */
package com.mivorio.dev695794.app748930;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's track list with its play order, current track and repeat and shuffle modes. Lists are
 * made by a PlaylistExpander (from the screen's resource arrays, fetching the entries that are
 * themselves playlists) and saved and loaded by a PlaylistFile.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** Why the list moves on: the user asked, or the track ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    public String description;
    public String author;
    public String imageUrl;
    public String category;
    public String link;
    public String format;
    /** Times in milliseconds since the epoch: when the list expires from a cache, was made, was changed. */
    public long cacheExpiry;
    public long createdAt;
    public long updatedAt;
    /** The asset folder that asset tracks are opened from. */
    public String folder;
    /** The screen that owns the list. */
    public String className;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * PlaylistFile does not write this, so a loaded list starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Only add() appends here, and it grows order by one each time, so order.length always equals
     * items.size().
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** The play order: positions in items. */
    private int[] order = new int[0];
    /**
     * An item position, not a place in the play order; -1 when no track is current.
     */
    private int currentIndex = -1;

    Playlist(String id) {
        this.id = id;
        this.folder = folderOf(id);
    }

    /** Ids have the form "Folder/name": the part before the slash is the asset folder. */
    private static String folderOf(String id) {
        // Example: "Music/intro" gives "Music"; "/intro" (slash at 0), "intro" and a null id give
        // "".
        int slash = id == null ? -1 : id.indexOf('/');
        return slash > 0 ? id.substring(0, slash) : "";
    }

    /** Class initialization is all that a playlist's statics need; the screens call this first. */
    public static void ensureLoaded() {
    }

    /** True when one of the resource tracks is itself a playlist that expanding fetches. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        int files = res.getStringArray(filesArrayRes).length;
        // Stops at the shorter array, so a type with no matching file is not counted.
        for (int i = 0; i < types.length && i < files; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST)
                return true;
        }
        return false;
    }

    void add(AudioItem item) {
        items.add(item);
        // A new track also goes last in the play order, even after shuffle(). Example: order [1,0]
        // becomes [1,0,2] when a third track is added.
        order = Arrays.copyOf(order, order.length + 1);
        order[order.length - 1] = items.size() - 1;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range value, such as a saved index past the end, clears the current track
        // rather than throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The track's address, which also keys it in the cache. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses AudioItem.matches, so with duplicates the first matching position wins.
            if (items.get(i).matches(item))
                return i;
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url never matches, not even a track whose url is null.
            if (url != null && url.equals(items.get(i).url))
                return i;
        }
        return -1;
    }

    /** The same list: the same id, whatever the tracks. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id makes a list differ from every list, itself included.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list holding the same tracks in the same places. */
    public boolean contentEquals(Object object) {
        if (!(object instanceof Playlist))
            return false;
        Playlist other = (Playlist) object;
        // Checks id and size first, then each track against the one at the same position; the play
        // order is not compared.
        if (!isSamePlaylist(other) || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i)))
                return false;
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the raw order arrays, which only matter in shuffle mode.
        return other != null && Arrays.equals(order, other.order);
    }

    /** A new random play order; the current track, if any, is played first. */
    public void shuffle() {
        // Example: four tracks with current 2 collect [0,1,3], shuffle them to, say, [3,0,1], and
        // put 2 in front for [2,3,0,1]; with no current track every position is shuffled.
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex)
                positions.add(i);
        }
        Collections.shuffle(positions, RANDOM);
        if (currentIndex != -1)
            positions.add(0, currentIndex);
        // positions has one entry per track because currentIndex is -1 or one of the item
        // positions, so every slot is overwritten.
        for (int i = 0; i < order.length; i++)
            order[i] = positions.get(i);
    }

    /** The play order's position of the current track, -1 for none. */
    private int orderPosition() {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex)
                return i;
        }
        // Reached when nothing is current; callers then treat -1 as the place before the first.
        return -1;
    }

    /** The order to play in: shuffled only in shuffle mode. */
    private int orderAt(int position) {
        // In sequential mode a place is the item position itself and order is ignored, so a
        // shuffled order is kept and used again when SHUFFLE returns.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOfCurrent() {
        return shuffleMode == ShuffleMode.SHUFFLE ? orderPosition() : currentIndex;
    }

    /**
     * Moves to the track to play next. A track that ends repeats under ONE_TRACK; the end of the
     * list goes round to the start under ALL_TRACKS and otherwise stays. False when nothing moved.
     */
    public boolean advance(AdvanceType type) {
        if (items.isEmpty())
            return false;
        // Only an automatic advance repeats one track; a manual skip still moves on under
        // ONE_TRACK. True with the index unchanged means play the same track again.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return true;
        int position = positionOfCurrent() + 1;
        // Example, three tracks sequential with current 2: place 3 is past the end, so OFF and
        // ONE_TRACK return false and keep the track, while ALL_TRACKS goes to place 0.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = orderAt(position);
        return true;
    }

    /** Moves to the track before; from the first, to the last under ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        int position = positionOfCurrent() - 1;
        if (position < 0) {
            // With no current track the place is -2, and even ALL_TRACKS will not wrap, so
            // previous() never picks a track from nothing, unlike advance().
            if (repeatMode != RepeatMode.ALL_TRACKS || currentIndex == -1)
                return false;
            // The last place of the play order, which in shuffle mode need not be the last item.
            position = items.size() - 1;
        }
        currentIndex = orderAt(position);
        return true;
    }

    /**
     * Makes playlists. With a Context it builds a screen's list straight from its resource arrays;
     * with an id and name (as the PlaylistManagers use it) it expands the arrays, fetching each
     * entry that is itself an M3U or PLS playlist and adding the tracks it lists.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String key;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String name;
        public String description;
        public String author;
        public String imageUrl;
        public String category;
        public String link;
        public String format;
        public long cacheExpiry;
        public long createdAt;
        public long updatedAt;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * volatile, so a cancel() from another thread is seen by the expand() loop on its next
         * check.
         */
        private volatile State state = State.PENDING;

        /**
         * Leaves key null, so build() gives a list with a null id and an empty folder unless key
         * is set first.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.key = id;
            this.name = name;
        }

        /** Adds the tracks of the four arrays as they are; playlist entries stay unexpanded. */
        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            String[] fileList = res.getStringArray(files);
            String[] titleList = res.getStringArray(titles);
            String[] descriptionList = res.getStringArray(descriptions);
            String[] typeList = res.getStringArray(types);
            // fileList sets the count; shorter title, description or type arrays give "" and a
            // null type name.
            for (int i = 0; i < fileList.length; i++)
                tracks.add(track(fileList, titleList, descriptionList, typeList, i));
            return this;
        }

        private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            return new AudioItem(files[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "",
                    AudioItem.TrackType.fromName(i < types.length ? types[i] : null));
        }

        /** Adds the tracks of the arrays, replacing each playlist entry with the tracks it lists. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            // cancel() stops the loop before the next entry; the entry in progress, fetch
            // included, finishes and its tracks are kept.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem entry = track(files, titles, descriptions, types, i);
                if (entry.source == AudioItem.TrackType.PLAYLIST) {
                    try {
                        // Relative entries resolve against the fetched list's address, and each
                        // gets this entry's description.
                        tracks.addAll(PlaylistParser.parse(entry.url, fetch(entry.url), entry.description));
                    } catch (IOException e) {
                        // A failed fetch or parse drops only this entry; the remaining entries are
                        // still expanded.
                        e.printStackTrace();
                    }
                } else {
                    tracks.add(entry);
                }
            }
            // A cancelled expansion stays CANCELLED, with the tracks gathered so far still there
            // for build().
            if (!isCancelled())
                state = State.DONE;
            return this;
        }

        private static String fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // An HTTP error status makes getInputStream throw, which expand() handles like a
            // network failure.
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Each call makes a new Playlist from the same gathered AudioItem objects.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(key);
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.link = link;
            playlist.format = format;
            playlist.cacheExpiry = cacheExpiry;
            playlist.createdAt = createdAt;
            playlist.updatedAt = updatedAt;
            playlist.className = className;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (AudioItem track : tracks)
                playlist.add(track);
            // The new list has no current track yet, so every position is shuffled.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }
    }

    /** Reads the entries of an M3U or PLS playlist. */
    static class PlaylistParser {
        static List<AudioItem> parse(String baseUrl, String text, String description) throws IOException {
            List<AudioItem> result = new ArrayList<>();
            String[] lines = text.split("\r?\n");
            // PLS only when the trimmed, case-folded text starts with the [playlist] header;
            // anything else is read as M3U.
            boolean pls = text.trim().toLowerCase(java.util.Locale.US).startsWith("[playlist]");
            String title = null;
            List<String> plsTitles = new ArrayList<>();
            for (String raw : lines) {
                String line = raw.trim();
                if (line.isEmpty())
                    continue;
                if (pls) {
                    int eq = line.indexOf('=');
                    // Keys are lowercased, so File1 and file1 are alike; a line with no '=' or
                    // starting with '=' has an empty key and is ignored.
                    String name = eq > 0 ? line.substring(0, eq).toLowerCase(java.util.Locale.US) : "";
                    if (name.startsWith("file")) {
                        result.add(entry(baseUrl, line.substring(eq + 1).trim(), null, description));
                        // Stores the key's number suffix at the same index as the entry just
                        // added. Example: File2=a.mp3 then Title2=Song stores "2" at 0 and sets
                        // entry 0's title to Song.
                        plsTitles.add(name.substring(4));
                    } else if (name.startsWith("title")) {
                        int at = plsTitles.indexOf(name.substring(5));
                        // A TitleN before its FileN, or with no FileN, finds nothing and is
                        // dropped.
                        if (at >= 0)
                            result.get(at).title = line.substring(eq + 1).trim();
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // Example: #EXTINF:215,Band - Song gives the title "Band - Song"; with no
                    // comma the next entry is named by its location.
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (!line.startsWith("#")) {
                    result.add(entry(baseUrl, line, title, description));
                    title = null;
                }
            }
            return result;
        }

        private static AudioItem entry(String baseUrl, String location, String title, String description) throws IOException {
            String url = new URL(new URL(baseUrl), location).toString();
            String path = url.toLowerCase(java.util.Locale.US);
            boolean file = path.matches(".*\\.(mp3|ogg|wav|m4a|aac|flac|opus)(\\?.*)?$");
            // Without a title the entry is named by its location as written, not by the resolved
            // address.
            return new AudioItem(url, title != null ? title : location, description,
                    file ? AudioItem.TrackType.FILE : AudioItem.TrackType.STREAM);
        }
    }

    static String readAll(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) > 0; )
            text.append(buffer, 0, n);
        return text.toString();
    }

    /** A playlist saved as JSON in the app's files, with the time it was saved. */
    public static class PlaylistFile {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so a CANCELLED set from another thread is seen by load().
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        /**
         * The object that load() parsed, kept for toPlaylist(); null until a load parses the text.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws FileNotFoundException, IOException {
            state = LoadState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                text = readAll(in);
            }
            // A cancel during the read leaves the state CANCELLED and the text unparsed.
            if (isCancelled())
                return;
            try {
                json = new JSONObject(text);
                // A file without a timestamp counts as FAILED even though its JSON parsed.
                timestamp = json.getLong("timestamp");
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        /** The playlist that the loaded file holds. */
        public Playlist toPlaylist(Context context) {
            if (json == null)
                return null;
            try {
                Playlist result = new Playlist(json.getString("id"));
                // put() with a null value leaves the key out, so null fields come back through
                // optString's null fallback.
                result.name = json.optString("name", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.category = json.optString("category", null);
                result.link = json.optString("link", null);
                result.format = json.optString("format", null);
                result.cacheExpiry = json.optLong("cacheExpiry");
                result.createdAt = json.optLong("createdAt");
                result.updatedAt = json.optLong("updatedAt");
                // An absent folder falls back to the one the constructor derived from the id.
                result.folder = json.optString("folder", result.folder);
                result.className = json.optString("className", null);
                // Names must match exactly; an unknown one throws IllegalArgumentException, caught
                // below like a JSON error.
                result.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("url"), t.optString("title", ""),
                            t.optString("description", ""), AudioItem.TrackType.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    result.add(item);
                }
                JSONArray order = json.getJSONArray("order");
                // The saved order is used only when it has one entry per track; otherwise the
                // order from add() stays.
                if (order.length() == result.order.length) {
                    for (int i = 0; i < order.length(); i++)
                        result.order[i] = order.getInt(i);
                }
                // Goes through setCurrentIndex, so a saved index past the end becomes -1.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                return null;
            }
        }

        /** Writes the playlist, stamped with the time now. */
        public void save(Context context, String filename) throws IOException {
            try {
                JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("imageUrl", playlist.imageUrl);
                out.put("category", playlist.category);
                out.put("link", playlist.link);
                out.put("format", playlist.format);
                out.put("cacheExpiry", playlist.cacheExpiry);
                out.put("createdAt", playlist.createdAt);
                out.put("updatedAt", playlist.updatedAt);
                out.put("folder", playlist.folder);
                out.put("className", playlist.className);
                out.put("expandMode", playlist.expandMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("url", item.url);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    t.put("type", item.source.name());
                    tracks.put(t);
                }
                out.put("tracks", tracks);
                JSONArray order = new JSONArray();
                for (int position : playlist.order)
                    order.put(position);
                out.put("order", order);
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any earlier file of this name.
                try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    file.write(out.toString().getBytes("UTF-8"));
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                // JSON errors mark the file FAILED and reach the caller as an IOException; write
                // errors propagate without changing state.
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }
    }
}
