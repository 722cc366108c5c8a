/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the Intent action in onHandleIntent. Each request records its progress as a
 * PlaylistStatus in the status field and in a private SharedPreferences entry, so the static
 * isLoading, isSaving and isExpanding checks can read it from any context. A successful load or
 * expand replaces the static currentPlaylist, which a later save or expand takes as its input, so
 * a playlist must be loaded or set before either runs. Results go out as local broadcasts carrying
 * the filename, the playlist id or the status name, and a cancel request takes effect in
 * onStartCommand on the main thread while an earlier request is still running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist loading, expanding and saving
 * requests in a background thread via individual Intents.
 * <p>
 * After a request is done the PlaylistManager sends a local broadcast to all interested
 * activities.
 */
public class Audio604269_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from this prefix, so receivers must match the full
     * string; the extra keys use a separate literal instead.
     */
    public static String getPrefix() {
        return "com.mivorio.dev911388.app1043810.Audio604269.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    /**
     * This action does no work on the worker thread: onStartCommand acts on it when it is
     * delivered, and onHandleIntent receives it and does nothing.
     */
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev911388.app1043810.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; zero or less turns the age check in loadPlaylist off entirely.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev911388.app1043810.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource ids name string arrays that an expand request passes to
     * PlaylistBuilder.addTracks; an id that is absent is read as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev911388.app1043810.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev911388.app1043810.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev911388.app1043810.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev911388.app1043810.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after expanding also needs a filename that is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev911388.app1043810.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Error broadcasts always carry EXTRA_STATUS with the status name current at send time, and
     * carry the filename or playlist id only when it is known.
     */
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev911388.app1043810.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev911388.app1043810.PlaylistManager.extra.STATUS";

    /**
     * Static so it outlives each service instance; save and expand read it as input, and a
     * successful, uncancelled load or expand replaces it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Holds the last value passed to setStatus; broadcastError, the not-loaded broadcast and
     * onDestroy read this copy, not the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    private LocalBroadcastManager broadcastManager;
    /**
     * The file and builder in use are volatile because onStartCommand and onDestroy run on the
     * main thread and mark them cancelled while the worker thread is using them.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Only ever set to true in this class, so after one cancel request every later load or expand
     * in the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Preference key under which setStatus stores the status name and readStatus looks it up.
     */
    private static final String STATUS = "STATUS";

    /**
     * Creates an Intent which can be used to start loading a playlist from a file.
     * <p>
     * Intent does not specify a max age in milliseconds so sets it to zero.
     *
     * @param context  is used to initialize Intent.
     * @param filename is the name of the playlist file to load.
     * @return An Intent which can be used to launch this IntentService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Storing 0 matters, because onHandleIntent falls back to one day when this extra is
        // missing, while 0 skips the age check.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604269_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Creates the service; the name is used for its worker thread.
     */
    public Audio604269_PlaylistManager() {
        super("Audio604269_PlaylistManager");
    }

    /**
     * Loads a playlist from a file via an {@link Playlist.PlaylistFile}.
     *
     * @param filename           is the name of the playlist file.
     * @param maxAgeMilliseconds is the maximum age of the file; zero or less means any age.
     * @return A Playlist instance or <b>null</b> if playlist could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Stored in the field before load starts so that a cancel on the main thread can reach the
        // loader while it runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age of the file.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load returns null without a new status, so the status
                // stays LOADING as set by onHandleIntent.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    playlist = null;
                } else {
                    // Example: with a max age of one day (86,400,000 ms) and a timestamp
                    // 90,000,000 ms before now, age exceeds the limit and the status becomes
                    // STALE; a timestamp later than now gives a negative age, which is also
                    // treated as stale.
                    long age = now - playlistFile.timestamp;
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service learns of the playlist here, before onHandleIntent
                        // makes it current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }

                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED; a null playlist, a null
     * or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast that
     * includes the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the shared error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Reads the preference that setStatus writes, so it sees the last status recorded by any
     * instance of this service, including one already destroyed; when nothing is stored it returns
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev911388.app1043810.Audio604269.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            String name = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    /**
     * commit writes synchronously on the calling thread, so a readStatus call made after this
     * returns already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev911388.app1043810.Audio604269.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so callers treat an expand as
     * both kinds of work.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any request is handled; every broadcast in this class goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the file is left alone so the write can finish; otherwise a pending or
        // running load is marked cancelled, and a pending or running expand is cancelled in either
        // case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null &&
                    (playlistFile.isPending() ||
                            playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Overriding {@link IntentService#onStartCommand(Intent, int, int)} to handle a cancel request
     * right away instead of queueing it behind the running request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the Intent arrives, before the worker gets to it, so the
        // flag and the cancelled states apply to the request already running; the cancel Intent is
        // still passed on to super below.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() without a start id asks the service to stop even if requests are still
            // queued, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING and an error
                // broadcast, without touching the file system.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked first, so a load that completed while a cancel
                    // arrived is reported as CANCELLED_LOADING rather than as loaded.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent notification = new Intent();
                            notification.setAction(BROADCAST_PLAYLIST_LOADED);
                            notification.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast goes out, so
                            // receivers can fetch it with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            notification.putExtra(EXTRA_FILENAME, filename);
                            notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(notification);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND, ERROR_LOADING, or a failed load that is
                        // still LOADING; EXTRA_STATUS lets receivers tell these apart.
                        Intent notification = new Intent();
                        notification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notification.addCategory(Intent.CATEGORY_DEFAULT);
                        notification.putExtra(EXTRA_STATUS, status.name());
                        notification.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notification);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expand takes the current playlist as input, so a load must have succeeded or
                // setCurrentPlaylist must have been called first.
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = inputPlaylist.id;
                    boolean saveAfterExpanding = false;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string is rejected here, so a null filename still turns on
                    // the save, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist outputPlaylist = null;
                    // A cancel that arrived earlier stops the expand before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel the
                            // build while it runs.
                            playlistExpander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The new playlist keeps the input's id, title, author, artwork,
                                // description and link, and gets its tracks from the four resource
                                // arrays.
                                Playlist.PlaylistBuilder expander = playlistExpander;
                                expander.author = inputPlaylist.author;
                                expander.artwork = inputPlaylist.artwork;
                                expander.description = inputPlaylist.description;
                                expander.link = inputPlaylist.link;
                                outputPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (outputPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service hears of the expanded playlist before the broadcast
                        // and before any save.
                        AudioService.onPlaylistExpanded(outputPlaylist);
                        if (outputPlaylist != null) {
                            Intent notification = new Intent();
                            notification.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            notification.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist means a later save request writes the
                            // expanded version.
                            currentPlaylist = outputPlaylist;
                            notification.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                            broadcastManager.sendBroadcast(notification);
                        }
                        if (saveAfterExpanding) {
                            // The save sends its own PLAYLIST_SAVED or error broadcast after
                            // PLAYLIST_EXPANDED, and leaves the status at SAVED or ERROR_SAVING,
                            // not EXPANDED.
                            savePlaylist(outputPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current; when there is none, savePlaylist reports
                // ERROR_SAVING with the given filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

}
