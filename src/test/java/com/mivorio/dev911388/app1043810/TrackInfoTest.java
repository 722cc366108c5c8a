/*
 * Tests three background metadata lookups under Robolectric, each handing its result to a listener
 * or callback that appends to the shared events list. MetadataTask turns a stream URL into a
 * TrackInfo read from that server's status page, and AssetInfoTask and UriInfoTask read tags into
 * a TrackMetadata. A failing MetadataTask must report the URI with a status code through onError,
 * followed by onFailure, while an unreadable UriInfoTask source gives only onFailure. The await
 * helper spins the main looper so that callbacks posted there run, and it empties the list each
 * time it returns the collected events.
 */
package com.mivorio.dev911388.app1043810;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mediaserver.MediaServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Gives each test a fresh directory, deleted afterwards; the live-stream test serves it with
     * MediaServer.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What the tasks handed on, in order; "onFailure" when they ran onFailure. */
    private final List<Object> events = new ArrayList<>();
    /**
     * Recorded in the same list as the listener's events, so a test can assert that it comes after
     * the error.
     */
    private final Runnable onFailure = () -> events.add("onFailure");

    private final MetadataTask.Listener listener = new MetadataTask.Listener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            events.add(info);
        }

        @Override
        public void onError(String message, int status) {
            events.add(message + " " + status);
        }
    };

    /** Runs the main looper until the task has handed on as many events, and takes them. */
    private List<Object> await(int count) throws InterruptedException {
        // Each pass idles the main looper to run posted callbacks, then sleeps 10 ms so the
        // background work can progress. After ten seconds it gives up, and a shorter list makes
        // the caller's assertion or get(0) fail instead of hanging.
        for (long end = System.currentTimeMillis() + 10000; events.size() < count
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Copying then clearing lets the next await in the same test count from zero.
        List<Object> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Test
    public void liveStreamInfoComesFromTheStatusPageWhileSomeoneListens() throws Exception {
        // At the server's 128 kbit/s (16000 bytes/s), 64000 bytes last four seconds, so the track
        // is still playing when the status page is read. The comma in the name checks that the
        // title, the last comma-separated field, is kept whole.
        Files.write(folder.newFile("Tune, take 2.wav").toPath(), new byte[64000]);
        // Port 0 lets the system choose a free port, and url() reads the bound port back.
        MediaServer server = new MediaServer(0, folder.getRoot());
        server.start();
        try (InputStream live = new URL(server.url("live")).openStream()) {
            // Getting a byte proves this connection is already registered as a listener, so the
            // counts below are all 1.
            live.read();
            // The task gets the stream URL, not the status page. To get a TrackInfo from
            // MediaServer it must fetch /7.html with a User-Agent containing Mozilla, since other
            // clients are answered with audio.
            new MetadataTask(listener, onFailure).execute(server.url("live"));
            TrackInfo info = (TrackInfo) await(1).get(0);
            assertEquals("Tune, take 2", info.getNowPlaying());
            assertEquals(1, info.online);
            assertEquals(1, info.currentListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(1, info.peakListeners);
            // 32 and 128 are MediaServer's fixed maximum listeners and bitrate.
            assertEquals(32, info.maxListeners);
            assertEquals(128, info.bitrate);
        } finally {
            server.stop();
        }
    }

    @Test
    public void badStatusPagesAreReportedWithTheUriThenOnFailureRuns() throws Exception {
        // With no contexts yet, every request to this server gets 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            new MetadataTask(listener, onFailure).execute(uri);
            // A status page that answers 404 must be reported as -3 with the stream URI, then
            // onFailure.
            assertEquals(List.of(uri + " -3", "onFailure"), await(2));
            // Once /7.html exists but holds no comma-separated figures, the same call must give -1
            // instead, so the two codes separate a failed request from a page that can't be
            // parsed.
            server.createContext("/7.html", exchange -> {
                byte[] page = "<html><body>No statistics here</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
            new MetadataTask(listener, onFailure).execute(uri);
            assertEquals(List.of(uri + " -1", "onFailure"), await(2));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tagsOfAnAssetAndARemoteFileOrOnFailureWhenUnreadable() throws Exception {
        // Both info tasks report through a MetadataCallback, here a method reference that appends
        // each TrackMetadata to events.
        MetadataCallback callback = events::add;
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio604235/morning_bell.wav");
        // The shadow returns metadata only for a data source equal to the one set on the
        // retriever, so the key is built from the asset's descriptor, start offset and length.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell ringer");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        new AssetInfoTask(callback, onFailure).execute(asset);
        TrackMetadata metadata = (TrackMetadata) await(1).get(0);
        assertEquals("Bell ringer", metadata.artist);
        // No album was registered for the asset, so the field must stay null rather than become an
        // empty string.
        assertNull(metadata.album);
        assertEquals("2019", metadata.year);

        String remote = "http://localhost:8911/tune.mp3";
        // The shadowed retriever answers from metadata registered for this exact string, so
        // nothing has to listen on the URL.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tunes");
        new UriInfoTask(callback, onFailure).execute(remote);
        assertEquals("Tunes", ((TrackMetadata) await(1).get(0)).album);

        String broken = "http://localhost:8911/broken.mp3";
        // The shadow throws this exception when the source is set, and the task must turn it into
        // onFailure alone, with no callback.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("unreadable"));
        new UriInfoTask(callback, onFailure).execute(broken);
        assertEquals(List.of("onFailure"), await(1));
    }
}
