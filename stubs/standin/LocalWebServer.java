package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio and web hosts that the app's track data names, on this machine's
 * loopback only. It serves:
 * - /stream: the radio's live stream, the folder's radio.wav sent over and over, for at most
 *   STREAM_SECONDS a listener;
 * - /7.html: the radio's status page, computed from the listeners it has and what it plays
 *   ("current,status,peak,max,unique,bitrate,title");
 * - /files/… and /playlists/…: the files of the folder's files/ and playlists/.
 * Run: java -cp target/classes standin.LocalWebServer [port] [folder], by default 8765 and stubs/www.
 */
public class LocalWebServer {

    public static final int DEFAULT_PORT = 8765;
    static final int STREAM_SECONDS = 60;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE_KBPS = 64;
    static final String SONG_TITLE = "Local radio tone";

    private final HttpServer server;
    private final File folder;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    public LocalWebServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.createContext("/files/", exchange -> file(exchange, "files"));
        server.createContext("/playlists/", exchange -> file(exchange, "playlists"));
    }

    public LocalWebServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void stream(HttpExchange exchange) throws IOException {
        byte[] sound = Files.readAllBytes(new File(folder, "radio.wav").toPath());
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", "Local radio");
        exchange.sendResponseHeaders(200, 0);
        // Each listener is cut off after `STREAM_SECONDS`, whereas a live radio stream runs until
        // the listener leaves.
        long end = System.currentTimeMillis() + STREAM_SECONDS * 1000L;
        try (OutputStream out = exchange.getResponseBody()) {
            while (System.currentTimeMillis() < end) {
                out.write(sound);
                out.flush();
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException listenerLeft) {
            // The listener went away.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** The status page as the radio's clients read it. */
    synchronized String statusPage() {
        // The status field is always 1, and the bitrate and song title are fixed, whereas a real
        // radio server reports its actual state and the song playing.
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE_KBPS + "," + SONG_TITLE + "</body></html>";
    }

    private void status(HttpExchange exchange) throws IOException {
        send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange, String area) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(area.length() + 2);
        File file = new File(new File(folder, area), name);
        if (name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
    }

    static String contentType(String name) {
        if (name.endsWith(".wav"))
            return "audio/wav";
        if (name.endsWith(".m3u"))
            return "audio/x-mpegurl";
        if (name.endsWith(".pls"))
            return "audio/x-scpls";
        if (name.endsWith(".html"))
            return "text/html";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/www");
        new LocalWebServer(port, folder).start();
        System.out.println("Stand-in web server on http://localhost:" + port + "/ serving " + folder);
    }
}
