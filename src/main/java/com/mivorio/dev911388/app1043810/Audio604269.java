package com.mivorio.dev911388.app1043810;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

public class Audio604269 extends MivorioActivity
        implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static MivorioActivity.MaterialChecker parentChecker = new MivorioActivity.MaterialChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio604269_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private LocalBroadcastManager localBroadcastManager;

    private Playlist playlist;

    private RecyclerView recyclerView;

    private AudioService audioService;
    private boolean serviceBound;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    AudioItem pendingTrackItem;
    InfoLoadTask metadataTask;
    /**
     * Uri of a live stream whose info is not fetched again.
     */
    volatile String lastBadHtml;

    private final Handler handler = new Handler();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio604269_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(Audio604269.this));

        // The freshness limit is one day: 24 × 60 × 60 × 1000 = 86400000 ms. An older or missing
        // file is answered with PLAYLIST_NOT_LOADED, and the list is built again by expanding.
        Intent loadIntent = Audio604269_PlaylistManager.createLoadIntent(Audio604269.this, "Audio604269_playlist.json");
        loadIntent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        startService(loadIntent);
    }

    /**
     * Dialog 2 shows track info; dialog 3 is the indeterminate progress shown while metadata
     * loads. Both are built once and prepared each time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.c.a(Audio604269.this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the metadata task and drops the
                        // pending item.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6) {
            // Track info
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(item.getItemId());
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Registers an empty playlist with the manager's shared state, then asks the manager to fill
     * it from the resource arrays and save the result. The list arrives later through
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent playlistIntent =
                new Intent(
                        Audio604269_PlaylistManager.getPrefix() + "action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio604269_PlaylistManager.class
                );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio604269.this);
        builder.playlistId = getClass().getName();
        Audio604269_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604269_track_files);
        playlistIntent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604269_track_titles);
        playlistIntent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604269_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604269_track_types);
        playlistIntent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.FILENAME", "Audio604269_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, so the RecyclerView keeps
     * its adapter across reloads.
     */
    private void refreshPlaylistView() {
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter =
                    new AudioListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio604269
                    );
            // The row menu of this screen holds the track info alone.
            adapter.cacheAndPlaybackEntries = false;
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            adapter.setPlaylist(playlist);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder hands out the service through a reference whose get() can yield null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private PlaylistManagerReceiver playlistManagerReceiver;

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio604269_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audio604269_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                Playlist newList = Audio604269_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    refreshPlaylistView();
                }
            } else if (Audio604269_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist could be loaded, so it is built again by expanding.
                expandPlaylist();
            }
        }
    }

    /**
     * Hands the playlist to the service and plays the track at the index. The play intent
     * carries the index as TRACK_INDEX.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex) && audioService != null) {
            playlist.setCurrentIndex(trackIndex);
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            Intent serviceIntent =
                    new Intent(audioService.getPlayAction(),
                            null,
                            Audio604269.this,
                            audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev911388.app1043810.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
        }
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound) {
            Intent serviceIntent = new Intent("com.mivorio.dev911388.app1043810.audio.action.START", null, this, AudioService.class);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter i = new IntentFilter(Audio604269_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            i.addAction(Audio604269_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            i.addAction(Audio604269_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, i);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * Shows a section of the info dialog, its heading, line and text, only when its text is
     * non-empty.
     */
    private void showSection(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
                // Posted so the scroll happens once the dialog is laid out.
                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if (id == 3) {
            // Chooses a metadata loader for the pending item: stream info for live sources, a file
            // descriptor for bundled assets, and a uri task for everything else. Each path stores
            // the task in metadataTask so cancelling dialog 3 can stop it.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // A live uri equal to lastBadHtml skips the network task and shows the dialog
                    // with empty info straight away.
                    if (audioItem.uri != null && !audioItem.uri.equals(lastBadHtml)) {
                        MetadataTask streamTask = new MetadataTask(new Audio604269_MetadataCallback(this, audioItem), new Audio604269_UnableToastTask(this));
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo.empty());
                    return;
                }
                Audio604269_TrackInfoListener callback = new Audio604269_TrackInfoListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback, new Audio604269_UnableToastTask(this));
                    metadataTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist.folder;
                        // A null or empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;
                        // The fallback is posted rather than called directly, so the dialog is
                        // removed and shown after the current onPrepareDialog call returns.
                        handler.post(new Audio604269_ShowTrackInfoTask(this, audioItem));
                        return;
                    }
                }
                UriInfoTask uriTask = new UriInfoTask(callback, new Audio604269_UnableToastTask(this));
                metadataTask = uriTask;
                uriTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Dialog 3 was shown with no item to load. The dialog is removed from a posted task,
            // once preparation has finished.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                }
            });
        }
    }

    static void access$3300(Audio604269 owner, AudioItem item, TrackInfo info) {
        owner.showTrackInfo(item, info);
    }

    static void access$5300(Audio604269 owner) {
        owner.metadataTask = null;
        owner.pendingTrackItem = null;
    }

    /**
     * A new info dialog starts at its top.
     */
    static void access$5100(Audio604269 owner) {
        owner.trackInfoScrollY = 0;
    }

    static void access$5500(Audio604269 owner) {
        // The layouts have no info button, so there is nothing to disable.
    }

    /**
     * Finishes a metadata request: clears the pending task and item, then swaps the progress
     * dialog for the track info dialog. The work is posted to the handler, so it runs on the main
     * thread after the current onPrepareDialog call.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        metadataTask = null;
        pendingTrackItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String summary = "";
                // Without info, or with the TrackInfo.empty() result, only the title is shown
                // and the stream summary stays empty.
                if (info == null || info == TrackInfo.empty()) {
                    trackInfoTitle = item.title;
                } else {
                    String nl = System.getProperty("line.separator");
                    String infoSummary = info.getNowPlaying();
                    if (infoSummary.length() > 0) {
                        trackInfoTitle = item.title + nl + nl + infoSummary;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    summary =
                            getString(
                                    info.online != 0 ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline
                            ) + nl +
                                    getString(
                                            R.string.metadata_current_listeners,
                                            info.currentListeners,
                                            info.uniqueListeners
                                    ) + nl +
                                    getString(
                                            R.string.metadata_peak_listeners,
                                            info.peakListeners
                                    ) + nl +
                                    getString(
                                            R.string.metadata_max_listeners,
                                            info.maxListeners
                                    ) + nl +
                                    getString(
                                            R.string.metadata_bitrate,
                                            info.bitrate
                                    );
                }
                trackInfoShoutcast = summary;
                // Artist, album and year are always cleared, so onPrepareDialog hides those
                // sections for every info dialog shown from here.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }
}
