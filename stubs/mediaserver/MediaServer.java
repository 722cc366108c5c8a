/*
 * Stand-in for the radio and podcast servers the app's playlists point at, which can't be had
 * here. It serves a folder's files, an M3U list of them (/list.m3u), a live stream looping over
 * them (/live) and the SHOUTcast v1 status page (/7.html), HTTP/1.0-style on 127.0.0.1.
 *
 * Start it with: java -cp target/classes mediaserver.MediaServer 8911 src/main/assets/Audio604235
 * (the shipped data points at localhost:8911; port 0 picks a free port).
 */
package mediaserver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MediaServer {

    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128; // kbit/s
    private static final Map<String, String> TYPES = Map.of("wav", "audio/wav", "mp3", "audio/mpeg",
            "ogg", "audio/ogg", "html", "text/html", "htm", "text/html", "m3u", "audio/x-mpegurl");

    private final int port;
    private final File folder;
    private final Set<Socket> connections = new HashSet<>();
    private final List<Listener> listeners = new ArrayList<>();
    private ServerSocket server;
    private int peakListeners;

    /** A client of the live stream: its address and User-Agent, and the title it is sent. */
    private static class Listener {
        String key;
        volatile String title = "";
    }

    public MediaServer(int port, File folder) {
        this.port = port;
        this.folder = folder;
    }

    public void start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "MediaServer-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server != null ? server.getLocalPort() : port;
    }

    public String url(String path) {
        return "http://localhost:" + getPort() + "/" + path;
    }

    public void stop() {
        close(server);
        synchronized (connections) {
            for (Socket socket : connections) {
                close(socket);
            }
            connections.clear();
        }
    }

    public static void main(String[] args) throws Exception {
        MediaServer mediaServer = new MediaServer(Integer.parseInt(args[0]), new File(args[1]));
        mediaServer.start();
        System.out.println("MediaServer on port " + mediaServer.getPort() + " serving "
                + mediaServer.folder.getAbsolutePath());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                synchronized (connections) {
                    connections.add(socket);
                }
                Thread thread = new Thread(() -> handle(socket), "MediaServer-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed by stop(), or a failed accept
            }
        }
    }

    private void handle(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            Map<String, String> headers = new HashMap<>();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            line.substring(colon + 1).trim());
                }
            }
            OutputStream out = socket.getOutputStream();
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2 || !parts[0].equals("GET")) {
                respond(out, "405 Method Not Allowed", "text/plain", text("Method not allowed\n"));
                return;
            }
            String name = parts[1].startsWith("/")
                    ? URLDecoder.decode(parts[1].substring(1), StandardCharsets.UTF_8) : "";
            String host = headers.getOrDefault("host", "localhost:" + getPort());
            String userAgent = headers.getOrDefault("user-agent", "");
            if (name.equals("list.m3u")) {
                respond(out, "200 OK", "audio/x-mpegurl", text(playlist(host)));
            } else if (name.equals("7.html") && userAgent.contains("Mozilla")) {
                respond(out, "200 OK", "text/html", text(status()));
            } else if (name.equals("live") || name.equals("7.html")) {
                // Non-browser requests for /7.html get the stream, as on a SHOUTcast v1 server.
                // Unlike that server, which relays one source to every listener, each connection
                // here plays the folder from its first file on its own.
                stream(out, socket.getInetAddress().getHostAddress() + " " + userAgent);
            } else if (name.matches("[^/\\\\]+") && !name.contains("..")
                    && new File(folder, name).isFile()) {
                byte[] body = Files.readAllBytes(new File(folder, name).toPath());
                respond(out, "200 OK", contentType(name), body);
            } else {
                respond(out, "404 Not Found", "text/plain", text("Not found\n"));
            }
        } catch (Exception e) {
            // client gone or bad request; just drop the connection
        } finally {
            close(socket);
            synchronized (connections) {
                connections.remove(socket);
            }
        }
    }

    private void stream(OutputStream out, String key) throws IOException, InterruptedException {
        List<File> files = audioFiles();
        Listener listener = new Listener();
        listener.key = key;
        synchronized (listeners) {
            if (files.isEmpty() || listeners.size() >= MAX_LISTENERS) {
                String why = files.isEmpty() ? "Nothing to stream\n" : "Server full\n";
                respond(out, "503 Service Unavailable", "text/plain", text(why));
                return;
            }
            listener.title = title(files.get(0).getName());
            listeners.add(listener);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            // This stub sends an HTTP/1.0 status line where a SHOUTcast v1 server sends ICY 200
            // OK. It also ignores an Icy-MetaData request header, so no icy-metaint header or
            // in-stream titles are ever sent.
            out.write(text("HTTP/1.0 200 OK\r\nContent-Type: " + contentType(files.get(0).getName())
                    + "\r\nicy-name: " + folder.getName() + "\r\nicy-br: " + BITRATE
                    + "\r\nConnection: close\r\n\r\n"));
            byte[] chunk = new byte[BITRATE * 1000 / 8 / 10]; // a tenth of a second
            for (; !files.isEmpty(); files = audioFiles()) {
                for (File file : files) {
                    listener.title = title(file.getName());
                    try (InputStream in = new FileInputStream(file)) {
                        for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
                            out.write(chunk, 0, n);
                            out.flush();
                            Thread.sleep(100);
                        }
                    }
                }
            }
        } finally {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    private String status() {
        List<File> files = audioFiles();
        String title = files.isEmpty() ? "" : title(files.get(0).getName());
        Set<String> unique = new HashSet<>();
        synchronized (listeners) {
            for (Listener listener : listeners) {
                unique.add(listener.key);
            }
            if (!listeners.isEmpty()) {
                title = listeners.get(0).title;
            }
            // The second field is 1 whenever the folder holds audio, not whenever a source is
            // connected as on SHOUTcast. The title is whatever file the first listener is hearing.
            return "<html><body>" + listeners.size() + "," + (files.isEmpty() ? 0 : 1) + ","
                    + peakListeners + "," + MAX_LISTENERS + "," + unique.size() + "," + BITRATE
                    + "," + title + "</body></html>";
        }
    }

    private String playlist(String host) {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (File file : audioFiles()) {
            String name = file.getName();
            long seconds = contentType(name).equals("audio/wav") ? wavSeconds(file) : 0;
            m3u.append("#EXTINF:").append(seconds).append(',').append(title(name)).append('\n');
            m3u.append("http://").append(host).append('/')
                    .append(URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"))
                    .append('\n');
        }
        m3u.append("#EXTINF:-1,Live\nhttp://").append(host).append("/live\n");
        return m3u.toString();
    }

    /** The length of a WAV file in whole seconds from its RIFF chunks, or 0 if unreadable. */
    private static long wavSeconds(File file) {
        try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
            if (wav.readInt() != 0x52494646) { // "RIFF"
                return 0;
            }
            wav.seek(12); // past "RIFF", its size and "WAVE"
            long byteRate = 0;
            while (wav.getFilePointer() + 8 <= wav.length()) {
                int chunk = wav.readInt();
                long size = Integer.toUnsignedLong(Integer.reverseBytes(wav.readInt()));
                long next = wav.getFilePointer() + size + (size & 1);
                if (chunk == 0x666d7420) { // "fmt "
                    wav.skipBytes(8); // format, channels, sample rate
                    byteRate = Integer.toUnsignedLong(Integer.reverseBytes(wav.readInt()));
                } else if (chunk == 0x64617461) { // "data"
                    return byteRate > 0 ? size / byteRate : 0;
                }
                wav.seek(next);
            }
        } catch (IOException e) {
            // not a readable WAV
        }
        return 0;
    }

    private List<File> audioFiles() {
        File[] files = folder.listFiles(
                file -> file.isFile() && file.getName().matches("(?i).*\\.(wav|mp3|ogg)"));
        if (files == null) {
            return List.of();
        }
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return TYPES.getOrDefault(extension, "application/octet-stream");
    }

    private static String title(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void respond(OutputStream out, String status, String type, byte[] body)
            throws IOException {
        out.write(text("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n"));
        out.write(body);
        out.flush();
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }
}
