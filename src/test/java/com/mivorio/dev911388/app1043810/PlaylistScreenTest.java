/*
 * Runs the same tests on each listed playlist screen, Audio604235 and Audio604745, with the
 * parameterized Robolectric runner. Before each test an AppHost on port 8911 provides the served
 * tracks, the media server and the AudioService, and opens the screen with five rows. After each
 * test the activity is paused, stopped and destroyed before the host stops. Tests act as a user
 * would, clicking rows, tapping controls, choosing menu entries and answering dialogs, then wait
 * with host.runUntil. They check the player, the cache service, toasts, dialogs and started
 * intents.
 */
package com.mivorio.dev911388.app1043810;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.android.internal.view.menu.ContextMenuBuilder;

/**
 * The jobs of the playlist screens, each opened from the launcher as a user opens it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest {

    /**
     * name = "{0}" puts the screen name into each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio604235"}, {"Audio604745"}});
    }

    private final String name;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private AudioService player;

    public PlaylistScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void open() throws Exception {
        // The same port PlaylistManagerTest serves on.
        host = new AppHost(8911);
        // This is the player instance whose state the tests check after acting on the screen.
        player = (AudioService) host.service(AudioService.class.getName());
        controller = host.open(name, 5);
        screen = controller.get();
    }

    @After
    public void close() {
        // The activity is ended before the host stops.
        controller.pause().stop().destroy();
        host.stop();
    }

    private View row(int position) {
        return AppHost.row(screen, position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runUntil(() -> true);
    }

    @Test
    public void listsTheTracksOfItsExpandedPlaylist() {
        // Row 0 shows the first entry of the screen's <name>_track_titles array, e.g.
        // Audio604235_track_titles.
        assertEquals(screen.getResources().getStringArray(screen.getResources().getIdentifier(name + "_track_titles", "array", screen.getPackageName()))[0],
                ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        // Row 2 shows evening_bell, the served evening_bell.wav without its extension, and row 4
        // shows the live item.
        assertEquals("evening_bell", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Live", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void aTappedTrackPlays() throws Exception {
        row(1).performClick();
        host.runUntil(() -> player.isPlaying());
        assertEquals(player.getPlaylist().getItem(1).title, text(R.id.track_title));
        // A length of 60000 ms shows as 1:00 and becomes the seek bar's maximum.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // While playing, pause is shown, play is hidden and the tapped row is activated.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void theControlsPauseStopSkipAndSeek() throws Exception {
        row(0).performClick();
        host.runUntil(() -> player.isPlaying());
        tap(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(player.isPlaying());
        tap(R.id.next);
        host.runUntil(() -> player.isPlaying());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals(player.getPlaylist().getItem(1).title, text(R.id.track_title));
        tap(R.id.prev);
        host.runUntil(() -> player.isPlaying());
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        ((SeekBar) screen.findViewById(R.id.seekbar)).setProgress(30000, false);
        // setProgress reports its change as not coming from the user, so the listener is also
        // called directly with fromUser true, as a drag would report it.
        shadowOf((SeekBar) screen.findViewById(R.id.seekbar)).getOnSeekBarChangeListener().onProgressChanged(screen.findViewById(R.id.seekbar), 30000, true);
        host.runUntil(() -> player.getPosition() >= 30000);
        // 30000 ms shows as 0:30.
        assertEquals("0:30", text(R.id.time_current));
        // The stop entry of the options menu ends playback, after which the current time reads
        // 0:00.
        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.stop));
        host.runUntil(() -> !player.hasTrack());
        assertEquals("0:00", text(R.id.time_current));
        assertFalse(player.isPlaying());
    }

    private Menu optionsMenu() {
        // Builds the options menu as the framework would, first create and then prepare, so
        // checked states set while preparing are visible.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The entry of the group in the menu a long press on the row opens, or null. */
    private MenuItem entry(int position, int group) {
        // The long-press menu is built straight from the row's createContextMenu; the first entry
        // with the group id is returned.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int position, int group) throws Exception {
        // onContextItemSelected must return true, meaning the screen handled the entry.
        assertTrue(screen.onContextItemSelected(entry(position, group)));
        host.runUntil(() -> true);
    }

    private int icon(int id) {
        // Reads which drawable resource the indicator's image was created from.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatAreToldShownAndKept() throws Exception {
        tap(R.id.indicator_shuffle);
        // Each indicator tap reports the new mode in a toast; repeat first switches to one track,
        // then the options menu switches it to all tracks.
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));

        // After the activity is rebuilt, the modes must show in the menu and be applied to the
        // player on the next play.
        controller.recreate();
        screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Waits for the recreated list to show its five rows before reading the menu.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        row(0).performClick();
        host.runUntil(() -> player.isPlaying());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    }

    @Test
    public void refreshFetchesTheListAgain() throws Exception {
        // A copy named noon_bell.wav gives the server one more track, so a refresh must yield six
        // rows with the new one at row 4.
        Files.copy(new File(host.served, "morning_bell.wav").toPath(), new File(host.served, "noon_bell.wav").toPath());
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // While the refresh runs, its menu item shows a progress bar as action view, which is
        // cleared once the list has updated.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        RecyclerView list = screen.findViewById(R.id.recycler);
        host.runUntil(() -> list.getAdapter().getItemCount() == 6);
        assertEquals("noon_bell", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
        assertEquals(null, refresh.getActionView());
    }

    @Test
    public void shareTellsWhatIsPlaying() throws Exception {
        row(2).performClick();
        host.runUntil(() -> player.isPlaying());
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared text is "Listening to", then the title, then the track's uri on the server.
        assertEquals("Listening to evening_bell " + host.server.url("evening_bell.wav"), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The shown track-info dialog's text of the view, or null where that row is hidden. */
    private String info(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field reads as null, so an expected null asserts that the field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        Playlist playlist = player.getPlaylist();
        // The transform turns a file descriptor source into a key built from its offset, so the
        // metadata added below matches the source opened for the asset.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset at " + offset);
        // The asset path is the playlist's folder plus the item's uri.
        AssetFileDescriptor asset = screen.getAssets().openFd(playlist.folder + "/" + playlist.getItem(0).uri);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell ringer");
        // Group 6 on row 0 must lead to a dialog showing the title, the added artist and the
        // item's description, with no album.
        choose(0, 6);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(playlist.getItem(0).title, info(R.id.title_text));
        assertEquals("Bell ringer", info(R.id.artist_text));
        assertEquals(null, info(R.id.album_text));
        assertEquals(playlist.getItem(0).description, info(R.id.description_text));
        // Without a turn, no dialog with id 3 has been shown through showDialog.
        assertEquals(null, shadowOf(screen).getDialogById(3));

        // Turned while the tags are read, the screen shows dialog 3 again before its playlist has
        // loaded again; Robolectric keeps no dialogs over a turn, so the test shows it.
        ShadowDialog.getLatestDialog().cancel();
        // The entry is chosen without waiting, so the tags are still being read when recreate
        // runs.
        screen.onContextItemSelected(entry(0, 6));
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Bell ringer", info(R.id.artist_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsListeners() throws Exception {
        // Row 4 is the live item, whose info is fetched from the server.
        choose(4, 6);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        String nl = System.getProperty("line.separator");
        // The title field joins Live and evening_bell with a blank line between them, using the
        // platform line separator.
        assertEquals("Live" + nl + nl + "evening_bell", info(R.id.title_text));
        assertEquals(String.join(nl, "Online", "Listeners: 0 (0 unique)", "Peak listeners: 0", "Maximum listeners: 32", "Bitrate: 128 kbit/s"),
                info(R.id.shoutcast_text));
        assertEquals(null, info(R.id.artist_text));
    }

    @Test
    public void aTrackInfoThatCannotBeFetchedIsToldOf() throws Exception {
        // With the server stopped the fetch fails: a toast tells of it and dialog 3 is not shown.
        host.server.stop();
        choose(4, 6);
        host.runUntil(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(screen).getDialogById(3));
    }

    private void allowWritingSettings(int mode) {
        // Sets the app-op mode for writing system settings for this app's uid and package, so the
        // screen sees that permission as refused or allowed.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void aTrackBecomesTheNotificationSoundOnceItMay() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Writing settings starts refused, so group 2 first asks for that permission in a dialog.
        allowWritingSettings(AppOpsManager.MODE_ERRORED);
        choose(0, 2);
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> true);
        // The positive button starts the system screen for managing write settings, for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWritingSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from that screen with the mode now allowed leads the screen to ask for
        // external storage next.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(Arrays.asList(storage), Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        shadowOf(host.app).grantPermissions(storage);
        ((ActivityCompat.OnRequestPermissionsResultCallback) screen).onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void theRowMenuKeepsTracksForListeningOffline() throws Exception {
        AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class.getName());
        // Uris of the playlist's items 2 and 3.
        String evening = player.getPlaylist().getItem(2).uri;
        String morning = player.getPlaylist().getItem(3).uri;
        // Group 11 on row 2 must keep the track and play it from the kept file, so the player does
        // not stream.
        choose(2, 11);
        host.runUntil(() -> player.isPlaying());
        assertFalse(player.isStreaming());
        assertTrue(cache.isCached(evening));
        File kept = new File(cache.getFilePath(evening));
        assertTrue(kept.exists());

        // Group 12 queues row 3's track and group 13 cancels it; the cancelled track stays
        // uncached.
        screen.onContextItemSelected(entry(3, 12));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(morning).state);
        screen.onContextItemSelected(entry(3, 13));
        host.runUntil(() -> cache.getItem(morning).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(morning));

        // The map for audio_cache.dat is fetched statically and given progress 5000, which group
        // 18 must reset to 0.
        AudioCacheService.getCacheMap("audio_cache.dat").setProgress(evening, 5000);
        choose(2, 18);
        assertEquals(0, cache.getItem(evening).progress);
        // Group 19 removes the kept file; once the adapter redraws, row 2's status text is empty.
        choose(2, 19);
        host.runUntil(() -> !cache.isCached(evening));
        assertFalse(kept.exists());
        ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
        assertEquals("", ((TextView) row(2).findViewById(R.id.row_status)).getText().toString());
    }

    private PlaylistStatus managerStatus() {
        // Reads the manager's STATUS from its shared preferences as a PlaylistStatus, UNKNOWN when
        // the key is absent.
        return PlaylistStatus.valueOf(host.app.getSharedPreferences(AppHost.P + name + ".PlaylistManager", 0).getString("STATUS", "UNKNOWN"));
    }

    @Test
    public void withoutAPlaylistTheControlsSaySo() throws Exception {
        controller.pause().stop().destroy();
        // Waits until the manager has saved the expanded list after the screen was closed.
        host.runUntil(() -> managerStatus() == PlaylistStatus.SAVED);
        // A stop while the list was just expanded sends a SAVE of its own, which may still be
        // queued behind the SAVED of the expand's save: the manager's thread runs it out first.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The manager's thread is found by its IntentService thread name, e.g.
            // IntentService[Audio604235_PlaylistManager].
            if (looper.getThread().getName().equals("IntentService[" + name + "_PlaylistManager]")) {
                shadowOf(looper).idle();
            }
        }
        // With the saved list deleted and the server stopped, a new screen has nothing to load and
        // cannot expand.
        host.app.deleteFile(name + "_playlist.json");
        host.server.stop();
        // A new activity is built and set up from the old one's class and intent instead of
        // recreating the old one.
        controller = Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup();
        screen = controller.get();
        host.runUntil(() -> managerStatus() == PlaylistStatus.ERROR_EXPANDING);
        tap(R.id.next);
        // NEXT without a playlist shows the error_no_playlist toast.
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
