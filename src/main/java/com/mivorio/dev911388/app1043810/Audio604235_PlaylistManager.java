/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * builds a fuller playlist from string-array resources on top of the current one, and SAVE writes
 * the current playlist to a file. CANCEL is acted on in onStartCommand on the main thread and
 * reaches running work through the volatile playlistFile and playlistBuilder fields. Each status
 * change is persisted to shared preferences so the static status helpers can read it from other
 * components, and outcomes go out as local broadcasts. The static currentPlaylist links the steps:
 * EXPAND and SAVE use whatever LOAD, EXPAND or setCurrentPlaylist left there.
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

public class Audio604235_PlaylistManager extends IntentService {

    /**
     * All four action names and all five broadcast names start with this prefix, so receivers must
     * filter on the same strings; the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev911388.app1043810.Audio604235.PlaylistManager.";
    }

    /**
     * Only LOAD, EXPAND and SAVE do work in onHandleIntent; CANCEL does its work in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so they reach only receivers
     * registered with that manager inside this process.
     */
    private static final String BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The four RES_ID extras name string-array resources that EXPAND reads. FILENAME is the file
     * to load or save, and it is echoed back in broadcasts.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev911388.app1043810.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev911388.app1043810.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev911388.app1043810.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev911388.app1043810.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev911388.app1043810.PlaylistManager.extra.FILENAME";
    /**
     * Age limit for LOAD in milliseconds. A value of 0 or less turns the staleness check off, and
     * a missing extra means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev911388.app1043810.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev911388.app1043810.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev911388.app1043810.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev911388.app1043810.PlaylistManager.extra.STATUS";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives a single service instance within the process. LOAD and EXPAND replace
     * it, EXPAND and SAVE read it, and callers can read or replace it through the static
     * accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the last value written by setStatus; broadcastError and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a CANCEL intent, and checked by the LOAD and EXPAND handlers before they report
     * a result.
     */
    private volatile boolean cancelled;

    public Audio604235_PlaylistManager() {
        super("Audio604235_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so a LOAD from this intent
     * accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String playlistName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604235_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or in error. When the file is
     * cancelled or in error, the status stays whatever the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Kept in the field rather than a local so that a cancel arriving on the main thread can
        // mark this load CANCELLED while it runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the file's age is measured from when the
                // load started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    final long fileAge = now - playlistFile.timestamp;
                    // Example: with the one-day default, a file 25 hours old is STALE and no
                    // playlist is returned. A timestamp in the future gives a negative age and is
                    // also treated as stale.
                    if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service hears of the new playlist before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the value that setStatus stored under STATUS, so it works from any component without a
     * service instance; with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref = context.getSharedPreferences("com.mivorio.dev911388.app1043810.Audio604235.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * EXPANDING counts as loading here and also as busy in isBusy, while LOADING alone is not
     * busy.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the base playlist for a later EXPAND or SAVE without running a LOAD.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename fails at once, and broadcastError then leaves out the filename
        // extra when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(localIntent);
                    // Returning here means the error lines below run only after an IOException.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the field and the shared preference. commit blocks until the value is written,
     * so the worker continues only after the status is stored.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev911388.app1043810.Audio604235.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers must call setStatus first. A null filename or
     * playlistId leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(localIntent);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, and onCreate runs before the first intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted, but a pending or running load is marked
        // CANCELLED; a pending or running builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so that isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without the extra get a one-day limit, while createLoadIntent passes 0
                // to turn the check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAgeMillis);
                    // Even a finished load is reported as CANCELLED_LOADING if a cancel arrived,
                    // the file was cancelled, or the builder was cancelled.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // On success the playlist becomes currentPlaylist before the LOADED broadcast,
                    // so receivers can fetch it with getCurrentPlaylist and match it against the
                    // id extra.
                    if (result != null) {
                        if (result != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // The status extra carries what loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the file read ended as failed
                        // without throwing.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // A null or empty filename skips loading and reports ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once, so if another caller replaces it during the
                // build, the base does not change. With no playlist, the final else reports
                // ERROR_EXPANDING.
                final Playlist base = currentPlaylist;
                if (base != null) {
                    final String playlistId = base.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A missing filename
                    // extra is null, which passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that has already arrived ends the expand before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else {
                        if (base != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder takes its id and title from the base and copies the
                                // base's author, category, genre and description; the tracks come
                                // only from the four resource arrays.
                                playlistBuilder = new Playlist.PlaylistBuilder(base.id, base.title);
                                if (playlistBuilder != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    playlistBuilder.author = base.author;
                                    playlistBuilder.category = base.category;
                                    playlistBuilder.genre = base.genre;
                                    playlistBuilder.description = base.description;
                                    expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // onStartCommand or onDestroy may cancel the builder while addTracks or build
                    // runs. A cancelled build is reported as CANCELLED_EXPANDING whatever it
                    // returned.
                    if (playlistBuilder != null) {
                        if (playlistBuilder.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told first, then currentPlaylist is replaced and
                        // EXPANDED is broadcast. The optional save runs only after that, so
                        // receivers of EXPANDED may read SAVING as the status.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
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
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment. savePlaylist sets SAVING
                // again and fails with ERROR_SAVING when the playlist is null.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, before the intent is queued,
        // which lets CANCEL reach a load or build already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any running file or
                // builder work again.
                stopSelf();
            }
        }
        // CANCEL intents are still passed on and queued, so they also reach onHandleIntent, where
        // they do nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
