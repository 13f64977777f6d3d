package com.mivorio.dev695794.app748930;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a live stream's status page from its server and reads it. */
public class MetadataFetchTask extends TrackInfoTask<String> {

    /** The page could not be fetched. */
    public static final int ERROR_UNREACHABLE = -1;
    /** The server answered with an HTTP error. */
    public static final int ERROR_HTTP = -2;
    /** The page is not a status page. */
    public static final int ERROR_UNREADABLE = -3;

    public interface LoadCallback {
        /** The stream's status, or null when it could not be had. */
        void onLoaded(PlaylistResult result);

        /** The stream's status could not be had (url is the stream's address); onLoaded(null) follows. */
        void onError(String url, int errorCode);
    }

    private final LoadCallback callback;
    private String streamUrl;
    private int errorCode;

    public MetadataFetchTask(LoadCallback callback) {
        this.callback = callback;
    }

    /** The status page sits at the root of the stream's server. */
    static String statusPageUrl(String streamUrl) throws IOException {
        return new URL(new URL(streamUrl), "/7.html").toString();
    }

    @Override
    protected PlaylistResult doInBackground(String... urls) {
        streamUrl = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(statusPageUrl(streamUrl)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP;
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    PlaylistResult result = PlaylistResult.parse(Playlist.readAll(in));
                    if (result == null)
                        errorCode = ERROR_UNREADABLE;
                    return result;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        if (result == null)
            callback.onError(streamUrl, errorCode);
        callback.onLoaded(result);
    }
}
