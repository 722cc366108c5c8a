package com.mivorio.dev911388.app1043810;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.Robolectric;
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
                {"Audio604263", 3, "Soft tone", "A soft tone."},
                {"Audio604269", 4, "Bright tone", "A bright tone."}});
    }

    private final String name;
    private final int entry;
    private final String assetTitle;
    private final String assetDescription;

    private ScreenHost host;
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity screen;
    private RecyclerView list;

    public Audio604263And604269Test(String name, int entry, String assetTitle, String assetDescription) {
        this.name = name;
        this.entry = entry;
        this.assetTitle = assetTitle;
        this.assetDescription = assetDescription;
    }

    @Before
    public void open() throws Exception {
        host = new ScreenHost();
        openScreen();
    }

    @SuppressWarnings("unchecked")
    private void openScreen() throws Exception {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(entry);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ScreenHost.P + name, opened.getComponent().getClassName());
        controller = Robolectric.buildActivity((Class<? extends MivorioActivity>) Class.forName(ScreenHost.P + name), opened).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        host.stop();
    }

    private View row(int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Chooses the row menu's track info entry and waits for the info dialog. */
    private Dialog trackInfo(int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void itsManagerBuildsSavesAndThenLoadsItsList() throws Exception {
        assertEquals(assetTitle, ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Live", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        host.runUntil(() -> screen.getFileStreamPath(name + "_playlist.json").exists());
        controller.pause().stop().destroy();
        openScreen();
        assertEquals("FRESH", screen.getSharedPreferences(ScreenHost.P + name + ".PlaylistManager", 0).getString("STATUS", ""));
    }

    @Test
    public void aTapPlaysTheTrack() throws Exception {
        row(1).performClick();
        AudioService service = (AudioService) host.service(AudioService.class.getName());
        host.runUntil(service::isPlaying);
        assertEquals("evening_bell", service.getCurrentItem().title);
    }

    @Test
    public void liveStreamInfoShowsItsStatus() throws Exception {
        try (InputStream live = new URL(host.server.url("live")).openStream()) {
            live.read();
            Dialog info = trackInfo(3);
            assertTrue(text(info, R.id.title_text).startsWith("Live\n\n"));
            assertTrue(text(info, R.id.shoutcast_text).startsWith("Online\nListeners: 1 (1 unique)"));
            assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        }
    }

    @Test
    public void assetInfoShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        Dialog info = trackInfo(0);
        assertEquals(assetTitle, text(info, R.id.title_text));
        assertEquals("Tone maker", text(info, R.id.artist_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(assetDescription, text(info, R.id.description_text));
    }

    @Test
    public void unreadableTagsGiveTheFailureToast() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException("unreadable"));
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog drops the dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
