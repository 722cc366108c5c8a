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

/**
 * Screen that lists the playlist its manager loads or builds, plays a tapped track through a bound
 * AudioService and shows a track's info from its row menu.
 */
public class Audio604263 extends MivorioActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static MivorioActivity.MaterialChecker themeChecker = new MivorioActivity.MaterialChecker();

    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Handles results from the playlist manager service for this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio604263_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_LOADED").equals(action)
                    || Audio604263_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist pList = Audio604263_PlaylistManager.getCurrentPlaylist();
                if (pList != null) {
                    playlist = pList;
                    refreshList();
                }
            }
            else if (Audio604263_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list exists, so one is built from the resource arrays.
                expandPlaylist();
            }
        }
    }

    private AudioService audioService;
    private boolean serviceBound = false;

    private Playlist playlist;
    private RecyclerView recyclerView;

    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    AudioItem pendingItem;
    InfoLoadTask pendingTask;
    volatile String lastBadHtml;

    /**
     * Artist, album and year are always cleared, so onPrepareDialog hides those sections. Only
     * non-empty info adds the now-playing line after a blank line, plus the stream block of
     * status, listeners, peak, maximum and bitrate.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
        String shoutcast = "";
        if (trackInfo == null || trackInfo == TrackInfo.empty()) {
            trackInfoTitle = item.title;
        }
        else {
            String newline = System.getProperty("line.separator");
            if (trackInfo.getNowPlaying().length() > 0) {
                trackInfoTitle = item.title + newline + newline + trackInfo.getNowPlaying();
            }
            else {
                trackInfoTitle = item.title;
            }
            shoutcast += getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += newline;
            shoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners));
            shoutcast += newline;
            shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners));
            shoutcast += newline;
            shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners));
            shoutcast += newline;
            shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Posting defers the dialog swap, so removeDialog(3) never runs inside onPrepareDialog(3),
     * which calls this directly for live streams.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        pendingTask = null;
        pendingItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                fillTrackInfo(item, trackInfo);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    static void RunUpdateTrackInfo(Audio604263 owner, AudioItem item, TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    static void RemoveTrackInfoJobEntry(Audio604263 owner) {
        owner.pendingTask = null;
        owner.pendingItem = null;
    }

    /**
     * A new info dialog starts at its top.
     */
    static void ReleaseWakeLock(Audio604263 owner) {
        owner.trackInfoScrollY = 0;
    }

    static void DisableInfoButton(Audio604263 owner) {
        // The layouts have no info button, so there is nothing to disable.
    }

    private final Handler handler = new Handler();

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Creates the adapter once and afterwards only swaps its playlist.
     */
    private void refreshList() {
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604263);
            // The row menu of this screen holds the track info alone.
            adapter.cacheAndPlaybackEntries = false;
            recyclerView.setAdapter(adapter);
        }
        else {
            ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6 && playlist != null) {
            final AudioItem audioItem = playlist.getItem(item.getItemId());
            if (audioItem != null) {
                pendingItem = audioItem;
                showDialog(3);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Hands the playlist to the service and plays the track at the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex) || audioService == null) {
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        audioService.setPlaylist(playlist);
        audioService.startTrackIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev911388.app1043810.extra.TRACK_INDEX", trackIndex);
        startService(intent);
    }

    /**
     * Asks the manager to build the playlist from the resource arrays and save it. A shell
     * playlist holding the screen's id is placed in the manager before the request starts.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(Audio604263_PlaylistManager.getActionPrefix().concat("action.EXPAND"), null, getApplicationContext(), Audio604263_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = getClass().getName();
        Audio604263_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604263_track_files);
        intent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604263_track_titles);
        intent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604263_track_descriptions);
        intent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604263_track_types);
        intent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.FILENAME", "Audio604263_playlist.json");
        intent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio604263_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A saved list at most a day old (24 × 60 × 60 × 1000 ms) is used; otherwise the manager
        // answers PLAYLIST_NOT_LOADED and the list is built again.
        Intent intent = Audio604263_PlaylistManager.createLoadIntent(this, "Audio604263_playlist.json");
        intent.putExtra("com.mivorio.dev911388.app1043810.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!serviceBound) {
            Intent intent = new Intent("com.mivorio.dev911388.app1043810.audio.action.START", null, this, AudioService.class);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(Audio604263_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_LOADED"));
            intentFilter.addAction(Audio604263_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_NOT_LOADED"));
            intentFilter.addAction(Audio604263_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED"));
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // A running track info fetch is cancelled and the pending item is dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio604263_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
        return themeChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                return new android.support.v7.app.c.a(this).a().a(trackInfoView).a(listener).a(cancelListener).b();
            }

            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                DialogInterface.OnCancelListener informationCancelled = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progress.setOnCancelListener(informationCancelled);
                return progress;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows a section of the info dialog, its heading, line and text, only when its text is
     * non-empty.
     */
    private void showSection(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView)trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                // Posted so the scroll happens after the dialog lays out.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
            break;

            case 3: {
                // Dialog 3 starts the info fetch for pendingItem. pendingTask is kept so
                // cancelling the dialog or destroying the activity can stop it.
                final AudioItem item = pendingItem;
                if (item == null) {
                    // There is nothing to fetch, so the dialog is removed after this call returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                    break;
                }
                if (item.source.isLive()) {
                    // Live streams fetch metadata unless the uri is null or equals lastBadHtml. In
                    // that case empty info is shown.
                    if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                        MetadataTask task = new MetadataTask(new Audio604263MetadataListener(this, item), new Audio604263ErrorRunnable(this));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                    break;
                }
                Audio604263MetadataCallback callback = new Audio604263MetadataCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask info = new AssetInfoTask(callback, new Audio604263ErrorRunnable(this));
                    pendingTask = info;
                    try {
                        String path = item.uri;
                        // Asset paths are relative to the playlist folder when one is set.
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        info.execute(new AssetFileDescriptor[]{afd});
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        handler.post(new Audio604263ShowInfoRunnable(this, item));
                    }
                }
                else {
                    UriInfoTask task = new UriInfoTask(callback, new Audio604263ErrorRunnable(this));
                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                }
            }
        }
    }
}
