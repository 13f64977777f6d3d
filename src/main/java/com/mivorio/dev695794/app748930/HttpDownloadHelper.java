package com.mivorio.dev695794.app748930;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** HTTP downloads for FileDownloader. */
public class HttpDownloadHelper {

    /** Told how a download goes. */
    public interface DownloadCallback {
        /** The bytes written so far; true cancels the download. */
        boolean onProgress(long bytes);

        /** Adds to the bytes the download will write in all. */
        void addBytes(long bytes);
    }

    /** Connects to url with the given Accept header and user agent (either may be null). */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    /** True when the answer's content type (without its parameters) is one of the given ones. */
    public static boolean isContentTypeUnacceptable(HttpURLConnection connection, Collection<String> unacceptable) {
        String type = connection.getContentType();
        if (type == null)
            return false;
        int semicolon = type.indexOf(';');
        type = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim().toLowerCase(Locale.US);
        return unacceptable.contains(type);
    }

    /**
     * Writes the answer's body to the file. A cancelled or failed download leaves no file behind.
     * False when cancelled.
     */
    public static boolean writeToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        long length = connection.getContentLength();
        if (length > 0)
            callback.addBytes(length);
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            long written = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                written += n;
                if (callback.onProgress(written))
                    return false;
            }
            complete = true;
            return true;
        } finally {
            connection.disconnect();
            if (!complete)
                file.delete();
        }
    }
}
