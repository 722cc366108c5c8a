package com.mivorio.dev911388.app1043810;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's statistics from its SHOUTcast v1 status page, /7.html on the stream's
 * host and port. Its body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE inside html and body tags.
 */
public class MetadataTask extends InfoLoadTask<String, TrackInfo> {

    /**
     * Receives the info, or the failure with the requested uri and a status, on the main thread.
     */
    public interface Listener {
        void onTrackInfo(TrackInfo info);

        void onError(String uri, int status);
    }

    /** The page is HTML but not the statistics. */
    static final int UNPARSABLE = -1;
    /** The fetch failed; another try may work. */
    static final int FAILED = -2;
    /** The answer is an HTTP error or not HTML: the server has no status page. */
    static final int NOT_A_STATUS_PAGE = -3;

    private final Listener listener;
    private String uri;
    private int status;

    public MetadataTask(Listener listener, Runnable onFailure) {
        super(onFailure);
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A v1 server sends the stream itself to anything but a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; MivorioAudio)");
            try {
                String type = connection.getContentType();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || type == null
                        || !type.toLowerCase().startsWith("text/html")) {
                    status = NOT_A_STATUS_PAGE;
                    return null;
                }
                StringBuilder body = new StringBuilder();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        body.append(line);
                    }
                }
                status = UNPARSABLE;
                return parse(body.toString());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            status = FAILED;
            return null;
        }
    }

    /**
     * Null unless the text, without its tags, is the seven values; the title may hold commas.
     */
    private static TrackInfo parse(String page) {
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            TrackInfo info = new TrackInfo(values[6]);
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.online = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    void deliver(TrackInfo info) {
        listener.onTrackInfo(info);
    }

    @Override
    void reportFailure() {
        listener.onError(uri, status);
    }
}
