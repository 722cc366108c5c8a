/*
 * Tests each screen's playlist manager, a class named after the screen plus _PlaylistManager and
 * reached through reflection. One MediaServer on port 8911, serving the Audio604235 asset folder,
 * runs for the whole class. For each request, handle registers a new receiver for the five manager
 * broadcasts, sends the request, idles the main looper and returns what arrived. LOAD and EXPAND
 * call onHandleIntent directly on the test thread, while CANCEL goes through startCommand.
 */
package com.mivorio.dev911388.app1043810;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import mediaserver.MediaServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * LOAD, EXPAND, SAVE and CANCEL through each screen's playlist manager, against the stand-in
 * media server on the port the shipped tracks name.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PACKAGE = "com.mivorio.dev911388.app1043810.";
    /**
     * Extras are named with this prefix plus a name such as FILENAME or STATUS.
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * Tests loop over these four screens and pass the screen as the assertion message, so a
     * failure names it.
     */
    private static final String[] SCREENS = {"Audio604235", "Audio604263", "Audio604269", "Audio604745"};
    private static MediaServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MediaServer(8911, new File("src/main/assets/Audio604235"));
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private Class<?> manager(String screen) throws Exception {
        // For Audio604235 this loads PACKAGE + "Audio604235_PlaylistManager".
        return Class.forName(PACKAGE + screen + "_PlaylistManager");
    }

    private Object call(String screen, String method, Object... args) throws Exception {
        // Matches by name and argument count only, and invokes with a null target, so the method
        // it finds must be static.
        for (Method m : manager(screen).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @SuppressWarnings("unchecked")
    private ServiceController<Service> newManager(String screen) throws Exception {
        // The unchecked cast lets Robolectric build the manager as a Service; create runs only its
        // onCreate.
        return Robolectric.buildService((Class<Service>) manager(screen)).create();
    }

    private List<Intent> handle(String screen, String action, Intent request) throws Exception {
        return handle(screen, newManager(screen), action, request);
    }

    /** Runs one request on the manager and gives the broadcasts it sent. */
    private List<Intent> handle(String screen, ServiceController<Service> controller, String action, Intent request) throws Exception {
        // A manager's actions and broadcasts share this prefix, e.g. PACKAGE +
        // "Audio604235.PlaylistManager.action.LOAD".
        String prefix = PACKAGE + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        for (String sent : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + sent);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // received is shared across calls, so it is cleared before the request is sent.
        received.clear();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        request.setAction(prefix + "action." + action);
        // CANCEL reaches the manager through onStartCommand. The other actions call the non-public
        // onHandleIntent directly, so they run on the test thread and finish before handle
        // returns.
        if (action.equals("CANCEL")) {
            controller.withIntent(request).startCommand(0, 1);
        } else {
            Method handle = manager(screen).getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), request);
        }
        // Local broadcasts are posted to the main looper and reach the receiver only once it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    private static String broadcast(Intent intent) {
        String action = intent.getAction();
        String status = intent.getStringExtra(EXTRA + "STATUS");
        // Gives e.g. "PLAYLIST_NOT_LOADED STALE", or only the last action segment when there is no
        // STATUS extra.
        return action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status);
    }

    private static Playlist playlist(String screen, long age) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(PACKAGE + screen, screen);
        Playlist playlist = builder.addTracks(new String[]{"a.wav"}, new String[]{"A"}, new String[]{"d"}, new String[]{"asset"}).build();
        // Moves the build time back by age, so 2 * 86400000 ms makes the file two days old.
        playlist.builtTime -= age;
        return playlist;
    }

    private Intent load(String filename) {
        // The maximum age is 86400000 ms, one day: the fresh file passes, and the two-day-old one
        // is reported STALE.
        return new Intent().putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    }

    @Test
    public void loadTellsAFreshFileFromAStaleOrMissingOne() throws Exception {
        for (String screen : SCREENS) {
            new Playlist.PlaylistFile(playlist(screen, 0)).save(app, "fresh.json");
            new Playlist.PlaylistFile(playlist(screen, 2 * 86400000L)).save(app, "stale.json");

            assertEquals(screen, "PLAYLIST_LOADED", broadcast(handle(screen, "LOAD", load("fresh.json")).get(0)));
            Playlist loaded = (Playlist) call(screen, "getCurrentPlaylist");
            assertEquals(PACKAGE + screen, loaded.id);
            assertEquals("A", loaded.getItem(0).title);
            assertEquals(screen, "PLAYLIST_NOT_LOADED STALE", broadcast(handle(screen, "LOAD", load("stale.json")).get(0)));
            // none.json was never saved, so the status is NOT_FOUND.
            assertEquals(screen, "PLAYLIST_NOT_LOADED NOT_FOUND", broadcast(handle(screen, "LOAD", load("none.json")).get(0)));
        }
    }

    @Test
    public void expandFetchesTheRemoteListAndSavesIt() throws Exception {
        for (String screen : SCREENS) {
            call(screen, "setCurrentPlaylist", new Playlist.PlaylistBuilder(PACKAGE + screen, screen).build());
            Intent expand = new Intent().putExtra(EXTRA + "FILENAME", screen + ".json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            for (String part : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
                // TRACK_TYPES lower-cased and stripped of "track_" gives Audio604235_track_types,
                // and FILES gives Audio604235_track_files; getIdentifier returns 0 for an array
                // that does not exist.
                String array = screen + "_track_" + part.toLowerCase().replace("track_", "");
                expand.putExtra(EXTRA + part + "_RES_ID", app.getResources().getIdentifier(array, "array", app.getPackageName()));
            }
            List<Intent> sent = handle(screen, "EXPAND", expand);
            assertEquals(screen, "PLAYLIST_EXPANDED", broadcast(sent.get(0)));
            // SAVE_AFTER_EXPANDING makes the expand send PLAYLIST_SAVED right after
            // PLAYLIST_EXPANDED.
            assertEquals(screen, "PLAYLIST_SAVED", broadcast(sent.get(1)));

            Playlist expanded = (Playlist) call(screen, "getCurrentPlaylist");
            // The expanded list must end with the live uri, preceded by the remote copy of
            // morning_bell.wav, both on the server started above.
            AudioItem live = expanded.getItem(expanded.size() - 1);
            assertTrue(live.source.isLive());
            assertEquals(server.url("live"), live.uri);
            AudioItem remote = expanded.getItem(expanded.size() - 2);
            assertTrue(remote.isCacheable());
            assertEquals(server.url("morning_bell.wav"), remote.uri);

            Playlist.PlaylistFile file = new Playlist.PlaylistFile();
            file.load(app, screen + ".json");
            // Read back from storage, the saved file must build a playlist equal under isSameAs to
            // the one in memory.
            assertTrue(file.toPlaylist(app).isSameAs(expanded));
        }
    }

    @Test
    public void anExpandWithoutItsListOrServerIsAnError() throws Exception {
        // (Playlist) null passes one null argument, because a bare null would be taken as the
        // whole varargs array. With no playlist and no resource ids, the expand fails with
        // ERROR_EXPANDING.
        call("Audio604745", "setCurrentPlaylist", (Playlist) null);
        assertEquals("ERROR ERROR_EXPANDING", broadcast(handle("Audio604745", "EXPAND", new Intent()).get(0)));
    }

    @Test
    public void aCancelledManagerLoadsAndExpandsNothing() throws Exception {
        for (String screen : SCREENS) {
            new Playlist.PlaylistFile(playlist(screen, 0)).save(app, "fresh.json");
            ServiceController<Service> manager = newManager(screen);
            // The same controller is reused so the CANCEL on this manager instance carries into
            // the LOAD and EXPAND that follow.
            handle(screen, manager, "CANCEL", new Intent());
            assertEquals(screen, "ERROR CANCELLED_LOADING", broadcast(handle(screen, manager, "LOAD", load("fresh.json")).get(0)));
            call(screen, "setCurrentPlaylist", playlist(screen, 0));
            // Every broadcast the expand sends must be the cancel error; the loop also passes when
            // none is sent.
            for (Intent sent : handle(screen, manager, "EXPAND", new Intent())) {
                assertEquals(screen, "ERROR CANCELLED_EXPANDING", broadcast(sent));
            }
            // The status is also kept in the manager's shared preferences under the key STATUS.
            assertEquals(screen, "CANCELLED_EXPANDING", app.getSharedPreferences(PACKAGE + screen + ".PlaylistManager", 0).getString("STATUS", null));
        }
    }
}
