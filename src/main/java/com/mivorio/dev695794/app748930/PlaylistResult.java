package com.mivorio.dev695794.app748930;

/**
 * What a live stream's server says of it on its status page ("7.html": current listeners, stream
 * status, peak, max, unique listeners, bitrate and song title, comma separated), and the tags of
 * the song it plays.
 */
public class PlaylistResult {

    /** A TrackInfo, so that the tag tasks can answer it too. */
    private static final PlaylistResult EMPTY = new TrackInfo();

    /** Non-zero while the stream is on air. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String songTitle = "";
    public String artist = "";
    public String album = "";
    public String year = "";

    /** The result for "nothing known". */
    public static PlaylistResult empty() {
        return EMPTY;
    }

    /**
     * Reads a status page. Missing numbers count as 0 and a missing title as "", but a page without
     * the stream status is not a status page: null.
     */
    public static PlaylistResult parse(String page) {
        String body = page.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 2 || !fields[1].trim().matches("\\d+"))
            return null;
        PlaylistResult result = new PlaylistResult();
        result.currentListeners = number(fields, 0);
        result.online = number(fields, 1);
        result.peakListeners = number(fields, 2);
        result.maxListeners = number(fields, 3);
        result.uniqueListeners = number(fields, 4);
        result.bitrate = number(fields, 5);
        result.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return result;
    }

    private static int number(String[] fields, int index) {
        try {
            return index < fields.length ? Integer.parseInt(fields[index].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getSongTitle() {
        return songTitle;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
