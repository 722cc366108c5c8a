/*
 * Each test gets a fresh AppHost on port 8911 and a screen opened from the launcher with its four
 * rows loaded. After it, the activity is taken through pause, stop and destroy before the services
 * and the server stop. Waiting goes through runUntil, which also delivers started service intents,
 * so no test sleeps on its own.
 */
package com.mivorio.dev911388.app1043810;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The two screens opened from the launcher: their list (its own asset, the served files and the
 * live stream), a tap playing a track, and the track info their helpers show.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio604263And604269Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Audio604263", "Soft tone", "A soft tone."},
                {"Audio604269", "Bright tone", "A bright tone."}});
    }

    private final String name;
    private final String assetTitle;
    private final String assetDescription;

    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public Audio604263And604269Test(String name, String assetTitle, String assetDescription) {
        this.name = name;
        this.assetTitle = assetTitle;
        this.assetDescription = assetDescription;
    }

    @Before
    public void open() throws Exception {
        host = new AppHost(8911);
        // Rows expected: the asset first, then the served files, and the live stream last, as the
        // row checks use positions 0, 1 and 3.
        controller = host.open(name, 4);
        screen = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        host.stop();
    }

    private View row(int position) {
        return AppHost.row(screen, position);
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Chooses the row menu's track info entry and waits for the info dialog. */
    private Dialog trackInfo(int position) throws Exception {
        // The item id carries the row position; group 6 is the value the screen's context handler
        // takes for track info.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // The dialog must show and contain title_text, so a progress dialog shown meanwhile does
        // not end the wait.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void itsManagerBuildsSavesAndThenLoadsItsList() throws Exception {
        assertEquals(assetTitle, ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Live", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        // Waits until the list has been saved to the app's files before reopening the screen.
        host.runUntil(() -> screen.getFileStreamPath(name + "_playlist.json").exists());
        controller.pause().stop().destroy();
        controller = host.open(name, 4);
        screen = controller.get();
        // On reopening, the manager's status stored by name must be FRESH, showing the list was
        // loaded from the saved file.
        assertEquals("FRESH", screen.getSharedPreferences(AppHost.P + name + ".PlaylistManager", 0).getString("STATUS", ""));
    }

    @Test
    public void aTapPlaysTheTrack() throws Exception {
        row(1).performClick();
        AudioService service = (AudioService) host.service(AudioService.class.getName());
        // runUntil delivers the play intent to the one AudioService and waits until it plays; the
        // shadow player reports 60 seconds for any source.
        host.runUntil(service::isPlaying);
        assertEquals("evening_bell", service.getCurrentItem().title);
    }

    @Test
    public void liveStreamInfoShowsItsStatus() throws Exception {
        // The stream stays open through the whole check, since the expected statistics count this
        // one listener.
        try (InputStream live = new URL(host.server.url("live")).openStream()) {
            live.read();
            Dialog info = trackInfo(3);
            // The title is followed by a blank line, and the artist heading is hidden because a
            // stream has no tags.
            assertTrue(text(info, R.id.title_text).startsWith("Live\n\n"));
            assertTrue(text(info, R.id.shoutcast_text).startsWith("Online\nListeners: 1 (1 unique)"));
            assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        }
    }

    @Test
    public void assetInfoShowsItsTags() throws Exception {
        // Every data source opened by file descriptor maps to the key asset, so the asset finds
        // the metadata registered under that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        Dialog info = trackInfo(0);
        assertEquals(assetTitle, text(info, R.id.title_text));
        assertEquals("Tone maker", text(info, R.id.artist_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.artist_heading).getVisibility());
        // Only the artist tag is registered, so the album heading stays hidden; the statistics are
        // hidden for a track that is not live.
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(assetDescription, text(info, R.id.description_text));
    }

    @Test
    public void unreadableTagsGiveTheFailureToast() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // setDataSource now throws IllegalArgumentException, which TagsInfoTask turns into a null
        // result and so into the failure path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException("unreadable"));
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // Checked before any waiting: the progress dialog with id 3 is up as soon as the entry is
        // chosen.
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog drops the dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
