/*
 * Lists the tracks of a playlist that a subclass defines, plays a tapped track through a bound
 * AudioService, and shows a track info dialog whose data is fetched in the background. On creation
 * it asks the playlist manager service to load a saved JSON file. The manager answers by
 * broadcast: a loaded or expanded playlist fills the RecyclerView, and a failed load makes the
 * screen ask the manager to build the list from the subclass's resource arrays. The service
 * binding and the receiver are set up in onStart and released in onStop. Track info runs through
 * dialog 3: the row menu stores pendingItem, preparing the dialog starts a fetch task, and the
 * subclass's callbacks pass the result to showTrackInfo, which swaps in dialog 2.
 */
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * A screen that lists the playlist its manager loads or builds, plays a tapped track through a
 * bound AudioService and shows a track's info from its row menu with the screen's own helpers.
 * The playlist file and tracks are named after the screen's class.
 */
public abstract class PlaylistScreen extends MivorioActivity
        implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Static, so every instance of every subclass shares one checker; isParentReachable asks it
     * about "material".
     */
    private static MivorioActivity.MaterialChecker parentChecker = new MivorioActivity.MaterialChecker();

    /**
     * Extras of the load and expand requests use this fixed prefix, while action and broadcast
     * names use the subclass's getManagerPrefix().
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev911388.app1043810.PlaylistManager.extra.";

    /**
     * Set just before dialog 2 is shown and cleared by its OK button or by cancelling;
     * onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset applied each time dialog 2 is prepared; showTrackInfo and resetTrackInfoScroll
     * set it back to 0.
     */
    int trackInfoScrollY;
    /**
     * The texts of the info dialog's sections; showSection hides any section whose text is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 fetches; set by onContextItemSelected before showDialog(3), read in
     * onPrepareDialog, and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Fetch task now running; it is cancelled when the progress dialog is cancelled or the screen
     * is destroyed.
     */
    InfoLoadTask pendingTask;
    /**
     * Uri of a live stream whose info is not fetched again.
     */
    volatile String lastBadStatusUri;

    /**
     * Created on the thread that builds the activity, so posted dialog changes run on that thread
     * after the current callback returns.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private RecyclerView recyclerView;
    private View trackInfoView;
    /**
     * Stays null until a manager broadcast delivers a playlist; taps and menus check for null.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Keeps bindService and unbindService paired across onStart and onStop.
     */
    private boolean serviceBound;

    /**
     * The screen's title.
     */
    protected abstract int getTitleRes();

    /**
     * Its track arrays: files, titles, descriptions and types.
     */
    protected abstract int[] getTrackArrays();

    /**
     * Its playlist manager's LOAD intent for the file.
     */
    protected abstract Intent createLoadIntent(String filename);

    /**
     * Prefix of the manager's action and broadcast names, e.g. prefix +
     * "broadcast.PLAYLIST_LOADED".
     */
    protected abstract String getManagerPrefix();

    /**
     * Read when a loaded or expanded broadcast arrives; null leaves the current list in place.
     */
    protected abstract Playlist getManagerPlaylist();

    /**
     * Used by expandPlaylist to place an empty playlist in the manager before the expand request
     * starts.
     */
    protected abstract void setManagerPlaylist(Playlist playlist);

    /**
     * The screen's helpers for a live stream's info, for an asset's or a remote file's tags, for
     * an asset that cannot be opened, and for a fetch that fails.
     */
    protected abstract MetadataTask.Listener createMetadataListener(AudioItem item);

    /**
     * Receives the tags read by an asset or uri info task.
     */
    protected abstract MetadataCallback createMetadataCallback(AudioItem item);

    /**
     * Posted when the asset's file descriptor cannot be opened.
     */
    protected abstract Runnable createFallback(AudioItem item);

    /**
     * Passed to every info task as its error handler.
     */
    protected abstract Runnable createErrorRunnable();

    /**
     * A subclass named FooScreen gets "FooScreen_playlist.json", so each screen keeps its own
     * file.
     */
    private String getPlaylistFilename() {
        return getClass().getSimpleName() + "_playlist.json";
    }

    /**
     * Registered with the local broadcast manager only between onStart and onStop, so broadcasts
     * sent while the screen is stopped are not received.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded and expanded broadcasts are handled the same way: the list is read back from
            // the manager, not from the intent.
            if ((getManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist newList = getManagerPlaylist();
                if (newList != null) {
                    playlist = newList;
                    refreshList();
                }
            } else if ((getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No usable saved file, for example one older than a day, so the list is built
                // from resources.
                expandPlaylist();
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Assumes the binder is a ServiceBinder whose reference holds an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its value until onDestroy.
            serviceBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(getTitleRes());

        recyclerView = findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so adapter changes skip a full relayout.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A saved list at most a day old (24 × 60 × 60 × 1000 ms) is used; otherwise the manager
        // answers PLAYLIST_NOT_LOADED and the list is built again.
        Intent intent = createLoadIntent(getPlaylistFilename());
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds once per start; the connection sets serviceBound when the service connects.
        if (!serviceBound) {
            Intent intent = new Intent("com.mivorio.dev911388.app1043810.audio.action.START", null, this, AudioService.class);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
            // A filter must list every category an intent carries, so broadcasts sent with the
            // default category still match.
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
            // Setting it to null lets the next onStart register a fresh receiver.
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelled with interruption allowed, and cleared so no later code sees a finished task.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Asks the manager to build the playlist from the resource arrays and save it. A shell
     * playlist holding the screen's id is placed in the manager before the request starts.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(getManagerPrefix() + "action.EXPAND");
        // Takes the component from the load intent, so the same manager service handles the expand
        // request.
        intent.setComponent(createLoadIntent(getPlaylistFilename()).getComponent());
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The shell playlist is identified by the full class name, while the file name uses the
        // simple name.
        builder.playlistId = getClass().getName();
        setManagerPlaylist(builder.build());
        // Array order is fixed: files, titles, descriptions, then track types.
        int[] tracks = getTrackArrays();
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", tracks[0]);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", tracks[1]);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", tracks[2]);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", tracks[3]);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFilename());
        // Saving makes the next onCreate find the file and load it while it is less than a day
        // old.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist.
     */
    private void refreshList() {
        // The first delivery creates the adapter; later ones keep its state and hand it the new
        // list.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604235);
            // The row menu of this screen holds the track info alone.
            adapter.cacheAndPlaybackEntries = false;
            recyclerView.setAdapter(adapter);
        } else {
            ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Ignores taps before a playlist arrives, out-of-range positions, and taps before the
        // service has connected.
        if (playlist == null || !playlist.isValidIndex(position) || audioService == null) {
            return;
        }
        // Tapping row 2 sets the current index to 2, hands the playlist to the service, and sends
        // TRACK_INDEX 2 with the service's play action.
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        audioService.startTrackIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev911388.app1043810.extra.TRACK_INDEX", position);
        startService(intent);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist == null ? null : playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks this screen's entry, and the item id carries the row position so
            // onContextItemSelected can find the track again.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns true for group 6 even when the position no longer holds a track, so the event is
        // still consumed.
        if (item.getGroupId() == 6 && playlist != null) {
            AudioItem audioItem = playlist.getItem(item.getItemId());
            if (audioItem != null) {
                pendingItem = audioItem;
                // The first showDialog(3) calls onCreateDialog; every show then calls
                // onPrepareDialog, which starts the fetch.
                showDialog(3);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The helpers through which the thin screens' metadata classes reach the track info.
     */
    static void deliverTrackInfo(PlaylistScreen owner, AudioItem item, TrackInfo trackInfo) {
        // Used by the subclasses' metadata helpers to hand over a finished result.
        owner.showTrackInfo(item, trackInfo);
    }

    /**
     * Lets a helper mark the fetch as finished without showing info.
     */
    static void clearPendingInfo(PlaylistScreen owner) {
        owner.pendingTask = null;
        owner.pendingItem = null;
    }

    /**
     * A new info dialog starts at its top.
     */
    static void resetTrackInfoScroll(PlaylistScreen owner) {
        owner.trackInfoScrollY = 0;
    }

    static void disableInfoButton(PlaylistScreen owner) {
        // The layouts have no info button, so there is nothing to disable.
    }

    /**
     * Posted, so the dialog swap never runs inside onPrepareDialog(3), which calls this directly
     * for a stream whose info is not fetched.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        // Cleared at once, so a cancel arriving before the posted swap finds no task to cancel.
        pendingTask = null;
        pendingItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Drops the progress dialog, so the next showDialog(3) builds it anew.
                removeDialog(3);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // Compared by identity, so only null or the exact instance that TrackInfo.empty()
                // returns skips the stream details.
                if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                    String newline = System.getProperty("line.separator");
                    if (trackInfo.getNowPlaying().length() > 0) {
                        // A title "Radio X" with now playing "Song" becomes "Radio X", a blank
                        // line, then "Song".
                        trackInfoTitle += newline + newline + trackInfo.getNowPlaying();
                    }
                    // Five lines: online status, current and unique listeners, peak listeners,
                    // maximum listeners, and bitrate.
                    trackInfoShoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                            + newline + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                            + newline + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                            + newline + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // The dialog is prepared after this call, and onPrepareDialog copies the fields
                // above into the view.
                showDialog(2);
            }
        });
    }

    /**
     * Dialog 2 shows track info; dialog 3 is the progress shown while it is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Kept in a field so onPrepareDialog can fill the same view each time the dialog
                // is shown again.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a task runs; removing the dialog makes the next request
                        // build a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows a section of the info dialog, its heading, line and text, only when its text is
     * non-empty.
     */
    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null or "" gives GONE for the heading, the line and the text together.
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
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView title = trackInfoView.findViewById(R.id.title_text);
            // An empty title falls back to the "no title" string.
            title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // Dialog 2 is created once and reused, so each show restores the saved offset rather
            // than keeping the old position.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            // Posted so the scroll happens after the dialog lays out.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == 3) {
            // Runs on every show of dialog 3, so each request starts a new fetch for the current
            // pendingItem.
            startInfoTask(pendingItem);
        }
    }

    /**
     * Fetches the info of the item of dialog 3: a live stream's status, unless its uri is known to
     * have none, or the tags of an asset or a remote file.
     */
    private void startInfoTask(final AudioItem item) {
        // Posted because this runs inside onPrepareDialog(3); the dialog is removed after that
        // call returns.
        if (item == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                }
            });
        } else if (item.source.isLive()) {
            // A stream with no uri, or whose uri equals lastBadStatusUri, goes straight to empty
            // info without a fetch.
            if (item.uri != null && !item.uri.equals(lastBadStatusUri)) {
                MetadataTask task = new MetadataTask(createMetadataListener(item), createErrorRunnable());
                pendingTask = task;
                task.execute(item.uri);
            } else {
                showTrackInfo(item, TrackInfo.empty());
            }
        } else if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(createMetadataCallback(item), createErrorRunnable());
            pendingTask = task;
            try {
                // With folder "music" and uri "a.mp3" the path is "music/a.mp3"; a null or empty
                // folder leaves just "a.mp3".
                String folder = playlist.folder;
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                // openFd throws IOException when the asset cannot be opened as a file descriptor.
                task.execute(getAssets().openFd(path));
            } catch (IOException e) {
                // The task never ran, so the pending state is cleared before the subclass's
                // fallback is posted.
                pendingTask = null;
                pendingItem = null;
                handler.post(createFallback(item));
            }
        } else {
            UriInfoTask task = new UriInfoTask(createMetadataCallback(item), createErrorRunnable());
            pendingTask = task;
            // Remote file: the uri string is passed to the task as it is.
            task.execute(item.uri);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics reuses the toolbar title resource.
        return getString(getTitleRes());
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
        // Whether the parent is reachable is decided by the shared checker for "material".
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, taken from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
