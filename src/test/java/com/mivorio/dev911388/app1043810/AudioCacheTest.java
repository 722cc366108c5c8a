/*
 * Exercises the audio cache service under Robolectric. Each test builds a new AppHost whose media
 * server serves a 40000-byte a.wav and a small HTML page, and takes the cache service from that
 * host. A local broadcast receiver records the last segment of every cache broadcast action. Tests
 * drive the service through onStartCommand or its direct methods, then wait with runUntil for a
 * named broadcast or a state. The receiver is registered in setUp and removed in tearDown before
 * the host stops.
 */
package com.mivorio.dev911388.app1043810;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every action and extra the tests build; an action is this prefix plus a name such
     * as AudioCache.action.DOWNLOAD.
     */
    private static final String P = "com.mivorio.dev911388.app1043810.";
    /**
     * Body of the served a.wav and of every file keep writes; the download test compares the kept
     * file against it byte for byte.
     */
    private static final byte[] WAV = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /** The AudioCache broadcasts received, by the last part of their action. */
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, so P + "AudioCache.broadcast.SAVED" is
            // stored as SAVED, the short name the tests pass to received.contains.
            received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    private AppHost host;
    private MediaServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // A new host for every test, so served files, server and service are not shared between
        // tests.
        host = new AppHost(0);
        Files.write(new File(host.served, "a.wav").toPath(), WAV);
        Files.write(new File(host.served, "page.html").toPath(), "<html></html>".getBytes());
        server = host.server;
        // The service instance comes from the host, so tests reach its fields such as cacheMap and
        // call its methods directly.
        cache = (AudioCacheService) host.service(AudioCacheService.class.getName());
        IntentFilter filter = new IntentFilter();
        // IntentFilter matching needs every category of an intent to be in the filter, so
        // broadcasts sent with CATEGORY_DEFAULT reach this receiver only because the category is
        // added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One action for each broadcast a test waits on; an action left out here would leave the
        // matching runUntil waiting for something it never records.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** The broadcast manager outlives a test, so nothing of this one may stay registered. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        host.stop();
    }

    private void runUntil(BooleanSupplier condition) throws Exception {
        host.runUntil(condition);
    }

    /** Puts a kept file for the uri into the current cache, as a finished download leaves it. */
    private File keep(String uri) throws Exception {
        File file = File.createTempFile("kept", ".wav", host.served);
        Files.write(file.toPath(), WAV);
        // Mapping the uri to the file and then marking it downloaded makes later calls treat the
        // uri as cached without any download having run.
        cache.cacheMap.setPath(uri, file.getPath());
        cache.setItemDownloaded(uri, true);
        return file;
    }

    @Test
    public void aDownloadKeepsTheFileAndStartsItsAutoplay() throws Exception {
        String uri = server.url("a.wav");
        // Request code 1, flags 0; the test expects this PendingIntent to be sent when the
        // download ends, which shows up as a started AudioService with the PLAY action.
        PendingIntent autoplay = PendingIntent.getService(app, 1,
                new Intent(app, AudioService.class).setAction(P + "audio.action.PLAY"), 0);
        // The DOWNLOAD action carries the uri, the autoplay flag and the intent to fire, and is
        // given start id 1.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        // The assertions below need the download to have finished, which the DOWNLOADED broadcast
        // marks.
        runUntil(() -> received.contains("DOWNLOADED"));

        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertArrayEquals(WAV, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        // getNextStartedService reads the shadow's queue of started services, so the autoplay
        // intent must already have been sent when DOWNLOADED was recorded.
        Intent played = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.class.getName(), played.getComponent().getClassName());
        assertEquals(P + "audio.action.PLAY", played.getAction());

        // Enqueueing a uri that is already cached still returns true, and by this point the
        // service has left the foreground.
        assertTrue(cache.enqueueDownload(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        String uri = server.url("page.html");
        // page.html holds HTML, which the cache must reject: it reports ERROR and leaves no file
        // at the path it would have used.
        cache.enqueueDownload(uri);
        runUntil(() -> received.contains("ERROR"));

        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void aCancelStopsARunningDownloadAndKeepsNoFile() throws Exception {
        // No file named live is written in setUp; the test expects this uri to deliver data over
        // time, so the file grows before the cancel.
        String uri = server.url("live");
        cache.enqueueDownload(uri);
        File file = new File(cache.getFilePath(uri));
        // Waiting for the first bytes makes the cancel hit a running download rather than a queued
        // one.
        runUntil(() -> file.length() > 0);
        cache.cancelDownload(uri);
        // CANCELLED is awaited as a state because the filter registers no broadcast for a cancel.
        runUntil(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void deleteRemovesTheKeptFile() throws Exception {
        String uri = server.url("a.wav");
        File file = keep(uri);
        // DELETE on a kept uri removes the file and turns the item back to READY instead of
        // dropping it from the map.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 1);
        runUntil(() -> received.contains("DELETED"));

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);

        // A delete that ends after the service is gone still marks its map.
        File other = keep(uri);
        // The map is captured before onDestroy so the check afterwards still reaches the map the
        // delete has to mark.
        AudioCacheMap map = cache.cacheMap;
        cache.deleteItem(uri);
        cache.onDestroy();
        runUntil(() -> !map.isCached(uri));
        assertFalse(other.exists());
    }

    @Test
    public void aSelectedCacheIsSavedLoadedAgainAndMergesAnotherFile() throws Exception {
        // u0 goes into the map in use before selected.dat is chosen; after the reload below it
        // must still be tracked.
        cache.setItemStatus("u0", CacheItem.CacheState.QUEUED);
        cache.selectCache("selected.dat");
        cache.setItemStatus("u1", CacheItem.CacheState.DOWNLOADED);
        cache.cacheMap.setProgress("u1", 1500);
        keep("u1");
        // Selecting another file saves the one in use, which the SAVED broadcast confirms.
        cache.selectCache("next.dat");
        runUntil(() -> received.contains("SAVED"));

        // Clearing the static entry for selected.dat makes the next select load it, which the
        // LOADED broadcast then shows.
        AudioCacheService.putCacheMap("selected.dat", null);
        cache.selectCache("selected.dat");
        runUntil(() -> received.contains("LOADED"));
        CacheItem loaded = cache.getItem("u1");
        // Downloaded state, pinned flag and progress 1500 must all survive the write and the read.
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.state);
        assertTrue(loaded.pinned);
        assertEquals(1500, loaded.progress);
        assertTrue(cache.isTracked("u0"));

        // A separate map is written under other.dat; merging it must add u2 and remove the file,
        // while u1 stays cached.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setState("u2", CacheItem.CacheState.QUEUED);
        other.write(app, "other.dat");
        cache.mergeCache("other.dat");
        runUntil(() -> cache.isTracked("u2") && !app.getFileStreamPath("other.dat").exists());
        assertTrue(cache.isCached("u1"));
    }

    @Test
    public void aDownloadForAnEarlierCacheFileIsMarkedInThatFile() throws Exception {
        String uri = server.url("a.wav");
        // The download is queued while earlier.dat is selected and ends after later.dat is, so its
        // result must land in earlier.dat and not in the map now in use.
        cache.selectCache("earlier.dat");
        cache.enqueueDownload(uri);
        cache.selectCache("later.dat");
        runUntil(() -> received.contains("DOWNLOADED"));

        assertFalse(cache.isTracked(uri));
        assertTrue(AudioCacheMap.read(app, "earlier.dat").isCached(uri));
    }

    @Test
    public void theAudioServicePlaysACachedTrackFromItsFile() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // The provider records every data source the player opens and reports a 1000 ms track, so
        // the test can see which source was played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        String uri = server.url("a.wav");
        File file = keep(uri);
        AudioService player = (AudioService) host.service(AudioService.class.getName());
        player.setAutoPlay(true);
        player.setPlaylist(new Playlist.PlaylistBuilder("cached", "Cached").addTracks(
                new String[] {uri}, new String[] {"A"}, new String[] {""}, new String[] {"remote"}).build());
        // Running the main looper's queued work lets preparing and starting finish before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        // The player opened the kept file's path rather than the uri, so a cached track is played
        // from disk and not streamed.
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(0));
    }

    @Test
    public void aChangeWhileSavingIsSavedNextTime() throws Exception {
        // ONLY_IF_CHANGED asks for a save only when something changed since the last one.
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        cache.selectCache("changed.dat");
        cache.setItemStatus("u1", CacheItem.CacheState.QUEUED);
        cache.onStartCommand(save, 0, 1);
        // The short sleep aims to let the save begin before u2 is added, so the change falls while
        // it runs.
        Thread.sleep(5);
        cache.setItemStatus("u2", CacheItem.CacheState.QUEUED);
        runUntil(() -> received.contains("SAVED"));
        received.clear();

        // The second save, start id 2, must still send SAVED, because the u2 change made during
        // the first save still counts as unsaved.
        cache.onStartCommand(save, 0, 2);
        runUntil(() -> received.contains("SAVED"));
    }
}
