/*
 * Drives AudioService through a Robolectric ServiceController with a three-track playlist of two
 * assets and one live uri. Tests check its state, position, duration and the local broadcasts it
 * sends. ShadowMediaPlayer is set so every source reports 1000 ms, and each created player is kept
 * so a test can fire its completion. Each broadcast is recorded as the last segment of its action
 * plus its first present extra, so tests compare whole sequences as plain strings.
 */
package com.mivorio.dev911388.app1043810;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PACKAGE = "com.mivorio.dev911388.app1043810.";

    private final List<String> broadcasts = new ArrayList<>();
    private MediaPlayer player;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps the most recently created MediaPlayer so a test can invoke its completion
        // listener.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PACKAGE + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Takes the first extra present in this order: state, now-playing text, seek
                // position, error message. A broadcast with none of them records only its action,
                // as TRACK_CHANGED does.
                String extra = intent.hasExtra(PACKAGE + "extra.STATE") ? intent.getStringExtra(PACKAGE + "extra.STATE")
                        : intent.hasExtra(PACKAGE + "extra.NOW_PLAYING_TEXT") ? intent.getStringExtra(PACKAGE + "extra.NOW_PLAYING_TEXT")
                        : intent.hasExtra(PACKAGE + "extra.SEEK_POSITION") ? "" + intent.getIntExtra(PACKAGE + "extra.SEEK_POSITION", -1)
                        : intent.getStringExtra(PACKAGE + "extra.ERROR_MESSAGE");
                // A state broadcast with state Playing becomes "STATE_CHANGED Playing".
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (extra == null ? "" : " " + extra));
            }
        }, filter);
        // Tracks 0 and 1 are assets; track 2 is a live uri on localhost port 1.
        playlist = new Playlist.PlaylistBuilder(PACKAGE + "Audio604235", "Bells")
                .addTracks(new String[]{"morning_bell.wav", "evening_bell.wav", "http://localhost:1/live"},
                        new String[]{"Morning", "Evening", "Live"}, new String[]{"", "", ""},
                        new String[]{"asset", "asset", "live"}).build();
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    private void send(String action, int track) {
        Intent intent = new Intent(PACKAGE + "audio.action." + action);
        if (track >= 0) {
            intent.putExtra(PACKAGE + "extra.TRACK_INDEX", track);
        }
        // Each command uses start id 1; idling the main looper afterwards lets preparing and the
        // broadcasts finish before the caller checks.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsAnAssetOfTheListAndTellsTheScreen() {
        send("PLAY", 1);
        assertTrue(service.isPlaying());
        assertEquals("Evening", service.getNowPlayingTitle());
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
        // The order is checked as well: track change, then title, then Preparing and Playing.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Evening", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), broadcasts);

        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("POSITION_CHANGED 500", broadcasts.get(broadcasts.size() - 1));
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        send("PLAY", 1);
        // Playing the same track after a pause resumes at the seek position instead of restarting
        // it.
        assertEquals(500, service.getPosition());
        send("STOP", -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // After STOP the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        send("PLAY", 1);
        send("NEXT", -1);
        assertEquals("Live", service.getCurrentItem().title);
        assertTrue(service.isStreaming());
        // The live item streams and has no known length, so duration is -1.
        assertEquals(-1, service.getDuration());
        send("NEXT", -1);
        // With the default repeat mode, NEXT from the last track leaves no track.
        assertFalse(service.hasTrack());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        // ALL_TRACKS wraps both ways: NEXT from Live goes to Morning, and PREV from Morning goes
        // back to Live.
        send("NEXT", -1);
        assertEquals("Morning", service.getCurrentItem().title);
        send("PREV", -1);
        assertEquals("Live", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 0);
        // Under ONE_TRACK, completion of the kept player replays the same track, while NEXT still
        // moves on to Evening.
        shadowOf(player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Morning", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        send("NEXT", -1);
        assertEquals("Evening", service.getCurrentItem().title);
    }

    @Test
    public void aTrackThatCannotPlayIsAnError() {
        playlist = new Playlist.PlaylistBuilder(PACKAGE + "Audio604235", "Bells")
                .addTracks(new String[]{"missing.wav"}, new String[]{"Gone"}, new String[]{""}, new String[]{"asset"}).build();
        service.setPlaylist(playlist);
        send("PLAY", 0);
        // missing.wav is not among the assets, so PLAY ends Stopped and the last broadcast names
        // the title it could not play.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("ERROR Unable to play Gone", broadcasts.get(broadcasts.size() - 1));
    }
}
