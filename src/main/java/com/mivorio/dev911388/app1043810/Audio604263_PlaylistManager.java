/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, one queued
 * intent at a time, and keeps the result in the static currentPlaylist that other components read
 * and set. Each outcome goes out as a local broadcast whose action starts with getActionPrefix()
 * and whose extras start with EXTRA_PREFIX. Each status change is also written to private
 * preferences, so getStatus and the is... helpers can read it without the service. A CANCEL intent
 * is handled in onStartCommand, ahead of the worker queue, by flagging the in-flight file or
 * builder; the worker checks those flags after each step. EXPAND and SAVE work on currentPlaylist,
 * so a LOAD or setCurrentPlaylist must come first.
 */
package com.mivorio.dev911388.app1043810;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio604263_PlaylistManager extends IntentService {

    // Intent extras use a prefix without the "Audio604263." part of the action prefix
    private static final String EXTRA_PREFIX = "com.mivorio.dev911388.app1043810.PlaylistManager.";

    /**
     * Preferences file holding the single "STATUS" key; setStatus writes it and getStatus reads
     * it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev911388.app1043810.Audio604263.PlaylistManager";

    /**
     * Static, so it outlives any one service instance; it is replaced only after an uncancelled
     * LOAD or EXPAND succeeds, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy, hence volatile;
     * each load and each save replaces it.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * In-memory copy of the last status set, used for the STATUS extra of broadcasts and for the
     * SAVING check in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by EXPAND, so a CANCEL arriving while tracks are added can reach it.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Set only by CANCEL and never cleared in this class, so once set, every later LOAD on this
     * instance ends as CANCELLED_LOADING, and every later EXPAND with a current playlist returns
     * early.
     */
    private volatile boolean cancelled;

    public Audio604263_PlaylistManager() {
        super("Audio604263_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && getActionPrefix()
                .concat("action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                // interrupt the playlist file that is being loaded or saved
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued here, but onHandleIntent matches no branch for it and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (getActionPrefix().concat("action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        EXTRA_PREFIX.concat("extra.FILENAME"));
                // A missing extra means a one-day limit; 0 or less turns the age check in
                // loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX
                        .concat("extra.MAX_AGE_MILLISECS"), DateUtils.DAY_IN_MILLIS);
                // broadcastError adds the filename extra only when it is non-null, so a null name
                // gives an ERROR broadcast without it.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation from any of the three sources takes precedence over a loaded
                    // playlist, so currentPlaylist keeps its old value.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) ||
                            ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix()
                                    .concat("broadcast.PLAYLIST_LOADED"));
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PREFIX
                                    .concat("extra.FILENAME"), filename);
                            broadcastIntent.putExtra(EXTRA_PREFIX
                                    .concat("extra.PLAYLIST_ID"), playlist
                                    .id);
                            broadcastManager.sendBroadcast(
                                    broadcastIntent);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING, or still LOADING when the file reported a failure.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix()
                                .concat("broadcast.PLAYLIST_NOT_LOADED"));
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_PREFIX
                                .concat("extra.STATUS"), status.name());
                        broadcastIntent.putExtra(EXTRA_PREFIX
                                .concat("extra.FILENAME"), filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (getActionPrefix().concat("action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a setCurrentPlaylist on another thread cannot swap the base
                // playlist in the middle of expanding.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final String playlistId = basePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX
                            .concat("extra.FILES_RES_ID"), 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX
                            .concat("extra.TITLES_RES_ID"), 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX
                            .concat("extra.DESCRIPTIONS_RES_ID"), 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX
                            .concat("extra.TRACK_TYPES_RES_ID"), 0);
                    final String filename = intent.getStringExtra(EXTRA_PREFIX
                            .concat("extra.FILENAME"));
                    // Saving needs the flag and a filename other than ""; a null filename passes
                    // this test and savePlaylist then reports ERROR_SAVING.
                    final boolean shouldSaveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_PREFIX
                                            .concat("extra.SAVE_AFTER_EXPANDING"),
                                    false);
                    Playlist expandedPlaylist = null;
                    // Checked before any resources are read; returning here skips the status
                    // handling below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            final String[] files, titles, descriptions, trackTypes;
                            // Stored in the field before the arrays are read, so onStartCommand
                            // and onDestroy can cancel it during addTracks or build.
                            playlistBuilder = new Playlist.PlaylistBuilder(
                                    basePlaylist.id,
                                    basePlaylist.title);
                            if (playlistBuilder != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray
                                        (descriptionsResId);
                                trackTypes = resources.getStringArray
                                        (trackTypesResId);
                                final Playlist.PlaylistBuilder builder = playlistBuilder;
                                // Only the metadata is copied from the base playlist; the tracks
                                // come from the four string-array resources.
                                builder.description = basePlaylist.description;
                                builder.author = basePlaylist.author;
                                builder.artwork = basePlaylist.artwork;
                                builder.link = basePlaylist.link;
                                expandedPlaylist = builder.addTracks(files,
                                        titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancelled builder wins over any result it produced, and the error carries
                    // the base playlist id captured earlier.
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist changes and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix()
                                    .concat("broadcast.PLAYLIST_EXPANDED"));
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PREFIX
                                    .concat("extra.PLAYLIST_ID"), expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs on the same worker thread right after the EXPANDED broadcast, so
                        // the status then moves to SAVING and ends as SAVED or ERROR_SAVING.
                        if (shouldSaveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (getActionPrefix().concat("action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_PREFIX
                        .concat("extra.FILENAME"));
                // savePlaylist rejects a null currentPlaylist or a missing filename with
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /*
     * @return A stock Intent to launch the PlaylistManager Service to load a playlist.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        // A max age of 0 turns off the staleness check, so a saved file loads whatever its
        // timestamp.
        final Intent loadServiceIntent = new Intent(getActionPrefix()
                .concat("action.LOAD"), null, context,
                Audio604263_PlaylistManager.class);
        loadServiceIntent.putExtra(EXTRA_PREFIX
                .concat("extra.FILENAME"), filename);
        loadServiceIntent.putExtra(EXTRA_PREFIX
                .concat("extra.MAX_AGE_MILLISECS"), 0L);
        return loadServiceIntent;
    }

    /**
     * Reads the persisted status, so it reports the last state written even when no service
     * instance is running; UNKNOWN only when nothing has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Returns null unless the file loads, is neither cancelled nor failed, and is fresh enough.
     * With a one-day limit (86,400,000 ms) and a file saved two days earlier, age is about
     * 172,800,000, which is over the limit, giving STALE and null; a timestamp in the future
     * (negative age) is stale too.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Assigned to the field before loading starts, so a CANCEL can mark it while load runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before the load, so the time spent loading does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // The status stays LOADING here; the caller detects the cancel or sends
                // PLAYLIST_NOT_LOADED.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    // loading was stopped - have to get out
                } else {
                    long age = now - playlistFile.timestamp;
                    if ((maxAgeMillis > 0L) && ((age < 0) ||
                            (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // The missing-file case is caught before the general IOException, so it maps to
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev911388.app1043810.Audio604263.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio604263_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a save wrapper; onDestroy leaves it running while the status
            // is SAVING, though a CANCEL still marks it.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) return;
            try {
                playlistFile.save(this, filename);
                // SAVED is set and broadcast only when save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix()
                        .concat("broadcast.PLAYLIST_SAVED"));
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_PREFIX
                        .concat("extra.FILENAME"), filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously; all callers run on the worker thread, and getStatus sees the
     * new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is always present; the filename and playlist id extras are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix()
                .concat("broadcast.ERROR"));
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX
                .concat("extra.STATUS"), status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX
                    .concat("extra.FILENAME"), filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX
                    .concat("extra.PLAYLIST_ID"), playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the other is... helpers, it reads the persisted status rather than asking a running
     * service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every result is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled, but not while saving; the builder is cancelled whenever it
        // is still pending or running.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

}
