/*
 * Keeps an in-memory map of audio items for one named cache file and coordinates helper services
 * that load, save, update and download for it. Requests arrive as intents in onStartCommand or as
 * calls through the binder. The helpers answer with local broadcasts caught by four inner
 * receivers, which onCreate registers and onDestroy removes. Maps reach the saver through a static
 * registry keyed by cache filename, and savingFile and loadingFile keep a second save or load of
 * the same name from starting while one is in flight. Status changes stamp lastUpdateTime, and a
 * dirty map is saved when the last active download ends or the service is destroyed, with the
 * service held in the foreground while downloads run.
 */
package com.mivorio.dev911388.app1043810;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl on top of cacheMap, the map for currentFile. The item query methods
 * getItem, isTracked, isCached and getFilePath fall back to CacheItem.empty(), false or an empty
 * string when cacheMap is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Static registry from cache filename to map, created on the first put. Being static, it
     * outlives any one service instance. startSaving registers a map here before starting the
     * saver, whose intent carries only the filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache whose map is cacheMap. The empty string means no cache is selected yet,
     * which selectCache treats as a first selection and which makes startSaving do nothing for the
     * current file.
     */
    private String currentFile = "";
    /**
     * Name of the save in flight. startSaving ignores a second request for the same name until a
     * SAVED, CANCELLED or ERROR reply for it clears this; onCreate and onDestroy also reset it.
     */
    private String savingFile;
    /**
     * Name of the load in flight, guarded the same way by loadCache. It is cleared by a LOADED for
     * the current file, or by a CANCELLED, non-merge FILE_NOT_FOUND or non-merge ERROR reply that
     * matches it.
     */
    private String loadingFile;
    /**
     * Name of a load to run once the current save ends. Each saver reply starts loadCache on it
     * and empties it, and loadCache and the LOADED handler empty it when they handle that name.
     */
    private String queuedFile = "";

    /**
     * Time of the last change to the map, stamped by mapStatusListener and after each completed
     * load or merge.
     */
    private long lastUpdateTime;
    /**
     * Start time of the last save that finished; hasUnsavedChanges compares this stamp with
     * lastUpdateTime.
     */
    private long lastSavedTime;
    // When the save in progress was asked for; a change after it may be missing from that save.
    private long savingStartTime;

    /**
     * Optional extra listener; when it is set, mapStatusListener calls it after broadcasting each
     * status change.
     */
    private StatusListener statusListener;

    private NotificationManager notificationManager;
    /**
     * Built once by getDownloadNotification and shared, so text and progress set for one build
     * carry over to the next unless overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads holding the service in the foreground. download raises it, and terminal
     * results for the current cache or a pending uri lower it, clamped at zero; reaching zero
     * saves pending changes and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Uris of started downloads. It is set back to null whenever it empties, so every reader
     * checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager, which lets onCreate skip re-registration and onDestroy skip unregistering.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate. Every broadcast helper and receiver registration goes through it, so none
     * of them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Attached to each map this service adopts. It turns each delete result a map reports into a
     * DELETED broadcast, or into an ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorFile(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Declared after deleteListener because field initializers run in textual order; if the order
     * were swapped, the listener would still be null here. The initializer sets no status
     * listener; onCreate attaches mapStatusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Registers map under filename, or removes the entry when map is null. A null or empty
     * filename is ignored, and the registry is created on first use.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * Saves currentFile's map only when changes are newer than the last finished save. It runs
     * when the last active download ends and from onDestroy.
     */
    private void commitPendingChanges() {
        if (hasUnsavedChanges()) {
            startSaving(this.currentFile, cacheMap);
        }
    }

    /**
     * Records in the service's private preferences, under notfound_ plus the name, that a cache
     * file has nothing left to merge. mergeCache reads the same key and skips that name. apply
     * writes to disk asynchronously.
     */
    private static void markFileNotFound(Context c, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = c.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Starts the saver for filename with map, unless the name is empty, the map is null, or a save
     * of that same name is in flight. A save of a different name may start while one runs; it
     * replaces savingFile, so replies for the first name are then ignored.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts, because the intent carries only the filename.
            putCacheMap(filename, map);
            intent.putExtra("com.mivorio.dev911388.app1043810.extra.FILENAME", filename);
            savingFile = filename;
            savingStartTime = System.currentTimeMillis();
            // On Android 8 and later, ContextCompat starts this as a foreground service, and the
            // started service must then call startForeground itself within a short window.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * When no map is registered for filename, a fresh empty map becomes current at once, or with
     * merge set the current one stays, and a load is requested. The loader's LOADED broadcast then
     * calls back here with merge set.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // A fresh map replaces the current one unless merging with a current map present. With
            // merge, the current map is kept and also registered under the new name, so items
            // collected before the load stay available.
            if (!merge || cacheMap == null) {
                cacheMap = new AudioCacheMap(deleteListener);
                cacheMap.statusListener = mapStatusListener;
            }
            // Registering before the load lets the LOADED handler find this same map if nothing
            // else is placed under the name in the meantime.
            putCacheMap(filename, cacheMap);

            loadCache(filename);
        }
        else {
            // An adopted map gets this service's listeners, so its status changes mark the cache
            // dirty and its deletes are broadcast.
            map.deleteListener = deleteListener;
            map.statusListener = mapStatusListener;
            if (merge) {
                // Skipped when both are the same object, as when the map registered before the
                // load is found again on LOADED. Otherwise the current map is passed to mergeFrom
                // on the registered one, which then becomes current.
                if (cacheMap != null && map != cacheMap) {
                    map.mergeFrom(cacheMap);
                }
                cacheMap = map;
            }
            else {
                cacheMap = map;
            }
        }
        // currentFile changes at once in every case, even while the load is still running, so a
        // later LOADED reply for this name is recognised as current.
        this.currentFile = filename;
    }

    private boolean hasUnsavedChanges() {
        // Example: a save requested at 1000 ends while lastUpdateTime is 900, so lastSavedTime
        // becomes 1000 and this returns false. A status change at 1500 during that save would
        // leave 1500 > 1000 and the map dirty. Both stamps start at 0, so a new service has
        // nothing unsaved.
        return lastUpdateTime > lastSavedTime;
    }

    /**
     * The channel id audio_cache matches the channel created in onCreate. The builder is ongoing
     * and alerts only once, so repeated progress updates replace the notification quietly.
     */
    private NotificationCompat.Builder getDownloadNotification() {
        if (notificationBuilder == null) {
            // Start with no progress bar
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    private void saveCache(String filename) {
        // Saves cacheMap under whatever name is given, whether or not it equals currentFile.
        startSaving(filename, cacheMap);
    }

    /**
     * Created lazily; ArraySet keeps one copy of a uri however often it is added.
     */
    private void trackDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Starts the loader for filename unless the name is empty or already loading. The map is
     * swapped only when the loader's LOADED reply arrives. A matching queuedFile is emptied so the
     * same name is not loaded twice.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev911388.app1043810.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);

            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    // Change the download progress of a specific item
    public final void setItemProgress(String fromUri, int percentComplete) {
        // Has no effect when no map is present, as after onDestroy.
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, percentComplete);
        }
    }

    // Set the status of a specific item
    public final void setItemStatus(String fromUri, CacheItem.CacheState cacheState) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, cacheState);
        }
    }

    /**
     * Sends a generic ERROR with an empty FILE extra and no message; listeners cannot tell from it
     * which item failed or why.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev911388.app1043810.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev911388.app1043810.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to the current map. Every item status change marks the cache dirty, is broadcast as
     * STATUS_CHANGE with the state name and key, and is then passed on to statusListener.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState newState) {
            // Record that the cache has changed
            lastUpdateTime = System.currentTimeMillis();

            AudioCacheService.this.broadcastManager.sendBroadcast(new Intent()
                    .setAction("com.mivorio.dev911388.app1043810.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.mivorio.dev911388.app1043810.extra.STATUS", newState.name())
                    .putExtra("com.mivorio.dev911388.app1043810.extra.FILE", key));

            if (statusListener != null) {
                statusListener.onStatusChanged(key, newState);
            }
        }
    };

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    /**
     * Handles the loader's replies in two modes. One is a normal load of currentFile. The other is
     * a MERGE_AND_DELETE load started by mergeCache, which folds another cache file into the
     * current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev911388.app1043810.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.FILENAME");

                // Merge the loaded cache into the current one and delete its file
                if (intent.getBooleanExtra("com.mivorio.dev911388.app1043810.extra.MERGE_AND_DELETE", false)) {
                    boolean update = false;
                    // A merge reply for the current file, or one with no map registered under its
                    // name, changes nothing and broadcasts nothing.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                        AudioCacheMap map = AudioCacheService.getCacheMap(filename);

                        if (map != null) {
                            map.deleteListener = deleteListener;
                            map.statusListener = mapStatusListener;
                            // The current map is passed to mergeFrom on the loaded one, which then
                            // becomes current and is registered under currentFile, so the next
                            // save writes the combined items to the current file.
                            if (map != cacheMap && cacheMap != null) {
                                map.mergeFrom(cacheMap);
                            }
                            cacheMap = map;
                            AudioCacheService.putCacheMap(currentFile, cacheMap);

                            // Remove the merged file
                            File f = getFileStreamPath(filename);
                            // getFileStreamPath resolves the bare name inside the app's private
                            // files directory; the absolute path is captured for the delete task.
                            final String filePath = f.getAbsolutePath();
                            if (f.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        // Result is ignored
                                    }
                                });
                                task.execute(filePath);
                            }

                            // Keep from loading the old file next time
                            AudioCacheService.markFileNotFound(AudioCacheService.this, filename);

                            // Don't leave the old cache map hanging around
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            update = true;
                        }
                    }
                    if (update) {
                        // Stamping the update makes the merged map dirty, so commitPendingChanges
                        // will save it. LOADED is broadcast with the merged file's name, not
                        // currentFile. loadingFile is left alone because mergeCache never sets it.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else if (filename != null && filename.length() > 0 && filename.equals(currentFile)) {

                    // Swap out the current cache map
                    switchCache(filename, true);

                    // Reached only for a LOADED naming currentFile; a reply for a cache that is no
                    // longer current is ignored. switchCache with merge set has already adopted
                    // the registered map, passing it the map gathered while loading.
                    if (filename.equals(queuedFile)) {
                        queuedFile = "";
                    }

                    // Marks the adopted map dirty so it is saved later, and clears loadingFile so
                    // the name can be loaded again.
                    lastUpdateTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev911388.app1043810.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.FILENAME");
                // Only a cancel for the load in flight is relayed to clients.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev911388.app1043810.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.FILENAME");
                // In merge mode, a missing file means there is nothing to fold in, so the name is
                // flagged and no error is raised. Otherwise the load in flight failed, and a
                // generic error is sent.
                if (intent.getBooleanExtra("com.mivorio.dev911388.app1043810.extra.MERGE_AND_DELETE", false)) {
                    // Nothing to merge back in
                    markFileNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev911388.app1043810.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.FILENAME");
                // Errors from a merge load are dropped; only a failure of the load in flight is
                // reported.
                if (!intent.getBooleanExtra("com.mivorio.dev911388.app1043810.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's replies. Each outcome for the save in flight clears savingFile and then
     * starts any queued load, so a load waiting on the save runs whether the save succeeded, was
     * cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev911388.app1043810.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // This makes hasUnsavedChanges false, unless a status changed while saving.
                        lastSavedTime = savingStartTime;

                        {
                            Intent i = new Intent()
                                    .setAction("com.mivorio.dev911388.app1043810.AudioCache.broadcast.SAVED")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.mivorio.dev911388.app1043810.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(i);
                        }

                        // Cleared after the broadcast, which lets the same name be saved again.
                        savingFile = "";

                        // Has a load been requested while we were waiting on the save?
                        if (queuedFile != null && queuedFile.length() > 0) {
                            // We intentionally don't call switchCache here. The loader should inform us and we respond then.
                            loadCache(queuedFile);
                            queuedFile = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev911388.app1043810.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    // Has a load been requested while we were waiting on the save?
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // We intentionally don't call switchCache here. The loader should inform us and we respond then.
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev911388.app1043810.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    // Has a load been requested while we were waiting on the save?
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // We intentionally don't call switchCache here. The loader should inform us and we respond then.
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Applies downloader replies to cacheMap, relays them to clients, and releases the foreground
     * hold when the last download finishes. A reply counts if its cache name is currentFile, or if
     * the current map tracks its uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cache name that download and cancelDownload attach, which is the currentFile of
            // that moment; it tells whether the reply belongs to the map now current.
            String filename = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.AUDIO_CACHE_FILENAME");
            boolean changesToCurrent = filename != null && filename.equals(currentFile);

            if ("com.mivorio.dev911388.app1043810.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Does this change the current file or is it an update for the merge map?
                    if (changesToCurrent || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Adding a uri that download already tracked is harmless, since the set
                        // ignores duplicates.
                        trackDownload(fromUri);
                        Intent i = new Intent()
                                .setAction("com.mivorio.dev911388.app1043810.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.mivorio.dev911388.app1043810.extra.FROM_URI", fromUri)
                                .putExtra("com.mivorio.dev911388.app1043810.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }

            if ("com.mivorio.dev911388.app1043810.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Does this change the current file or is it an update for the merge map?
                    if (changesToCurrent || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.TO_PATH");

                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Do we need to autoplay the downloaded audio?
                        if (intent.getBooleanExtra("com.mivorio.dev911388.app1043810.extra.AUTOPLAY", false)) {
                            // The PendingIntent comes from the downloader's reply; one that has
                            // been cancelled is skipped silently.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev911388.app1043810.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // Ignored
                                }
                            }
                        }

                        // Computed before the uri is removed from pendingDownloads below, because
                        // isDownloadPending would be false afterwards.
                        boolean releaseDownloader = changesToCurrent || isDownloadPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Let the caller know.
                        broadcastDownloaded(fromUri, toPath);

                        // No longer needs to be marked as busy
                        if (releaseDownloader) {
                            // Example: two downloads give activeDownloads 2. The first finish
                            // leaves 1; the second reaches 0, saves if dirty and calls
                            // stopForeground(true), which also removes the notification. Clamping
                            // keeps extra releases from driving the count negative.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // Commit any pending changes
                                commitPendingChanges();

                                // Leave the foreground state
                                stopForeground(true);
                            }
                        }
                    }
                    // A reply for another cache file is also forwarded to the updater so that file
                    // records the download. When the current map tracks the uri too, both this
                    // block and the one above run.
                    if (!changesToCurrent) {
                        String toPath = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.TO_PATH");

                        // Simply mark the merge entry as downloaded
                        if (filename != null && filename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {

                            // Tell the updater that the file should be marked as downloaded
                            Intent i = new Intent("com.mivorio.dev911388.app1043810.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All incoming extras are copied, including any autoplay ones,
                                // before the cache name, key and path are set explicitly.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.mivorio.dev911388.app1043810.extra.AUDIO_CACHE_FILENAME", filename); // Override existing value from extras
                            i.putExtra("com.mivorio.dev911388.app1043810.extra.KEY", fromUri);
                            i.putExtra("com.mivorio.dev911388.app1043810.extra.PATH", toPath);

                            // Started as a foreground service on Android 8 and later, like the
                            // saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev911388.app1043810.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Does this change the current file or is it an update for the merge map?
                    if (changesToCurrent || cacheMap.isTracked(fromUri)) {
                        // Missing byte extras default to 0. Both counts are narrowed to int for
                        // setProgress below, so sizes above Integer.MAX_VALUE bytes wrap.
                        long bytesDownloaded = intent.getLongExtra("com.mivorio.dev911388.app1043810.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev911388.app1043810.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.TO_PATH");

                        // Get the filename
                        String displayName;
                        // The display name is the text after the last '/', or after the last
                        // backslash if the path has no slash. For example, /music/a/track.mp3
                        // gives track.mp3, and a path with neither separator is shown whole.
                        if (toPath != null) {
                            displayName = toPath;
                            int slash = displayName.lastIndexOf('/');
                            if (slash < 0) {
                                slash = displayName.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                displayName = displayName.substring(slash + 1);
                            }
                        }
                        else {
                            displayName = "";
                        }


                        // Display the progress meter in the download notification
                        Notification notification = getDownloadNotification()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) bytesDownloaded, false)
                                .build();
                        // Posting under the id passed to startForeground updates the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev911388.app1043810.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Does this change the current file or is it an update for the merge map?
                    if (changesToCurrent || cacheMap.isTracked(fromUri)) {
                        // The release condition matches the DOWNLOADED path: the reply belongs to
                        // the current cache, or the uri is still pending.
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if (changesToCurrent || isDownloadPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save any pending changes
                                commitPendingChanges();
                                // Leave the foreground state
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev911388.app1043810.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Does this change the current file or is it an update for the merge map?
                    if (changesToCurrent || cacheMap.isTracked(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                        // Defer to downloader to say what the error was
                        String errorMsg = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.ERROR_MESSAGE");
                        // When the downloader supplies a message, the ERROR broadcast carries it;
                        // without one, the generic error is sent.
                        if (errorMsg == null || errorMsg.length() <= 0) {
                            broadcastError();
                        } else {
                            Intent i = new Intent()
                                    .setAction("com.mivorio.dev911388.app1043810.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.mivorio.dev911388.app1043810.extra.ERROR_MESSAGE", errorMsg);

                            broadcastManager.sendBroadcast(i);
                        }
                        if (changesToCurrent || isDownloadPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save any pending changes
                                commitPendingChanges();
                                // Leave the foreground state
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies to the SET_DOWNLOADED requests sent for downloads that finished under
     * another cache file. KEY holds the download's uri, so it matches entries in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev911388.app1043810.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.PATH");

                    // Do we need to autoplay the downloaded audio?
                    if (intent.getBooleanExtra("com.mivorio.dev911388.app1043810.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev911388.app1043810.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Ignored
                            }
                        }
                    }


                    // Releases only if the downloader reply did not already do so. If the current
                    // map tracked the uri, the DOWNLOADED handler removed it from pendingDownloads
                    // and decremented there, so this is false and the count is not lowered twice.
                    // If the map did not track it, the uri is still pending and is released here.
                    boolean releaseDownloader = isDownloadPending(key);

                    if (releaseDownloader) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Let the caller know.
                        broadcastDownloaded(key, path);

                        activeDownloads--;

                        // No longer needs to be marked as busy
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Commit any pending changes
                            commitPendingChanges();

                            // Leave the foreground state
                            stopForeground(true);
                        }
                    }
                    else {
                        // Let the caller know.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev911388.app1043810.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancel and error replies only release the hold; no broadcast is sent for
                    // them.
                    boolean releaseDownloader = isDownloadPending(key);

                    if (releaseDownloader) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        // No longer needs to be marked as busy
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Commit any pending changes
                            commitPendingChanges();

                            // Leave the foreground state
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev911388.app1043810.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean releaseDownloader = isDownloadPending(key);

                    if (releaseDownloader) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        // No longer needs to be marked as busy
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Commit any pending changes
                            commitPendingChanges();

                            // Leave the foreground state
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The setup order matters: NetworkUtils is initialised before any network check in download or
     * deleteItem, and broadcastManager before the receivers use it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android 8. This one has low importance, is hidden on
        // the lock screen, and shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel downloadNotificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            downloadNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            downloadNotificationChannel.setShowBadge(false);
            downloadNotificationChannel.enableLights(false);
            downloadNotificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(downloadNotificationChannel);
        }

        // The field-initialized map is kept unless it is null or the shared EMPTY map. The status
        // listener is attached here because the initializer does not set it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = mapStatusListener;

        // Each receiver is created and registered only when not already present.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev911388.app1043810.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev911388.app1043810.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev911388.app1043810.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev911388.app1043810.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev911388.app1043810.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev911388.app1043810.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev911388.app1043810.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev911388.app1043810.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // Resetting savingFile here, and loadingFile below, leaves no stale in-flight name
                // to block the first save or load.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev911388.app1043810.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev911388.app1043810.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev911388.app1043810.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev911388.app1043810.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev911388.app1043810.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev911388.app1043810.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev911388.app1043810.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no reply arrives mid-teardown. savingFile is emptied before
        // commitPendingChanges, so the final save is not skipped as a duplicate of an earlier
        // in-flight save.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver gets the map through the static registry, so the save can run after this
        // instance is gone, though its reply is no longer received.
        commitPendingChanges();

        // Detaching the listeners stops a map that stays in the static registry from calling back
        // into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY, the system does not restart the service after killing it, so this
        // is not called again with a null intent.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev911388.app1043810.AudioCache.action.START")) {
            // Nothing to do; starting the service is enough
        }
        else if (action.equals("com.mivorio.dev911388.app1043810.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing name falls back to currentFile; if both are empty, startSaving
            // ignores the request.
            String filename = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.FILENAME");

            // Save the current cache by default
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // Only take action if needed
            if (!intent.getBooleanExtra("com.mivorio.dev911388.app1043810.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                // Runs when ONLY_IF_CHANGED is absent or false, or when the map is dirty.
                saveCache(filename);
            }
        }
        else if (action.equals("com.mivorio.dev911388.app1043810.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.FILENAME");

            // Load the current cache by default
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // Only starts the loader. The map is swapped when LOADED arrives, and only if the name
            // is still currentFile.
            loadCache(filename);
        }
        else if (action.equals("com.mivorio.dev911388.app1043810.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev911388.app1043810.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false, and a missing autoplay intent to null.
            download(
                    intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev911388.app1043810.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev911388.app1043810.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev911388.app1043810.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.mivorio.dev911388.app1043810.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.mivorio.dev911388.app1043810.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * False for a null uri or when nothing is pending.
     */
    final boolean isDownloadPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Queues a plain download with no overwrite and no autoplay, returning download's result.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    // Cancel a queued or in progress download
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState state = cacheMap.getState(fromUri);
                // Only queued or running items are cancelled; for any other state the request is
                // dropped.
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev911388.app1043810.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev911388.app1043810.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev911388.app1043810.extra.TIMESTAMP", System.currentTimeMillis());
                    // Way the downloader is associated with the right cache map
                    intent.putExtra("com.mivorio.dev911388.app1043810.extra.AUDIO_CACHE_FILENAME", this.currentFile);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true when the uri is already pending, already cached with its file present, or newly
     * handed to the downloader. Returns false for an empty uri, a missing map or no network. A
     * cached item whose file has vanished is downloaded again.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        // Already being downloaded
        if (isDownloadPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Don't re-download a cached file unless told to overwrite
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                if (new File(path).exists()) {
                    // The item is marked READY, and clients get ALREADY_IN_CACHE with the existing
                    // path instead of a download.
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev911388.app1043810.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev911388.app1043810.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev911388.app1043810.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            if (NetworkUtils.isNetworkAvailable()) {
                // Marked QUEUED before the downloader starts, so a cancelDownload arriving now
                // finds a cancellable state.
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

                File dirFile = new File(cacheMap.getDirectory());
                // The result of mkdirs is not checked; a directory that already exists is fine.
                dirFile.mkdirs();

                // The target path is stored in the map first, and TO_PATH is then read back
                // through getFilePath.
                String targetPath = cacheMap.createTargetPath(fromUri);
                cacheMap.setPath(fromUri, targetPath);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev911388.app1043810.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev911388.app1043810.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev911388.app1043810.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev911388.app1043810.extra.AUTOPLAY", autoPlay);
                // Tags the download with the cache current now; replies use this to tell whether
                // they still belong to the current map.
                intent.putExtra("com.mivorio.dev911388.app1043810.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev911388.app1043810.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev911388.app1043810.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev911388.app1043810.extra.OVERWRITE", false);

                ArrayList<String> types = new ArrayList<String>();
                types.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev911388.app1043810.extra.UNACCEPTABLE_MIME_TYPES", types);

                Notification notification = AudioCacheService.this
                        .getDownloadNotification()
                        .setContentText("")
                        .build();

                // Keep the service in the foreground while downloading
                ++activeDownloads;
                // Every start reuses the same notification id, which replaces the notification
                // rather than stacking a new one. The count is raised first, and the downloader
                // starts only after the service is in the foreground.
                AudioCacheService.this.startForeground(R.id.audio_download_notification, notification);

                startService(intent);

                // Track the pending download
                trackDownload(fromUri);

                return true;
            }

        }
        return false;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // Returns CacheItem.empty() when no map is present.
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        else {
            return CacheItem.empty();
        }
    }

    /**
     * Returns true once a cached item's delete is under way or its state is reset. Returns false
     * when the uri is empty or not cached, no map exists, or no network is available. A cached
     * item with an empty stored path also returns true with nothing changed.
     */
    @Override
    public final boolean deleteItem(final String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (NetworkUtils.isNetworkAvailable()) {
                    if (cacheMap.isCached(fromUri)) {
                        final String path = cacheMap.getFilePath(fromUri);
                        if (path != null && path.length() > 0) {
                            File f = new File(path);
                            if (f.exists()) {
                                // The file is deleted asynchronously. The downloaded flag and
                                // READY state are reset only once deletion succeeds, which lets
                                // the item be downloaded again. The map is kept here, since the
                                // service may be destroyed before the delete is done.
                                final AudioCacheMap map = cacheMap;
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            // If the file was deleted then it can be downloaded again
                                            map.setDownloaded(fromUri, false);
                                            map.setState(fromUri, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromUri, path);
                                        }
                                        else {
                                            broadcastErrorFile(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                task.execute(path);
                            }
                            else {
                                // The file is already gone, so the item is reset at once instead
                                // of after a delete.
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fromUri);
        }
        else {
            return false;
        }
    }

    /**
     * Starts a MERGE_AND_DELETE load of another cache file; the loader receiver folds it into the
     * current map and deletes the file.
     */
    @Override
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            // Only try to merge if we haven't been told of a missing file
            boolean alreadyDone = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = this.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (prefs != null) {
                    // A name flagged earlier by markFileNotFound, after a finished merge or a
                    // missing file, is not loaded again.
                    alreadyDone = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // No need to either load that map or get a NOT_FOUND response if this is the current cache
            if (!alreadyDone && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev911388.app1043810.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev911388.app1043810.extra.MERGE_AND_DELETE", true);
                // loadingFile is not touched, so this merge load can run beside a normal load.
                startService(intent);
            }
        }
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        else {
            return false;
        }
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        else {
            return "";
        }
    }

    @Override
    public final void setItemDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * All broadcast helpers send local broadcasts in the default category, so only receivers
     * registered through LocalBroadcastManager in this process get them.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev911388.app1043810.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev911388.app1043810.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev911388.app1043810.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev911388.app1043810.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev911388.app1043810.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev911388.app1043810.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev911388.app1043810.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev911388.app1043810.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev911388.app1043810.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev911388.app1043810.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra carries whatever the caller passes; both callers here pass an item key.
     */
    final void broadcastErrorFile(String filename, String errorMsg) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev911388.app1043810.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev911388.app1043810.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("com.mivorio.dev911388.app1043810.extra.FILE", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: with a current and b selected, and no map registered for b, a is registered and
     * saved. Then b gets a fresh empty map registered under its name, and a load starts. On
     * LOADED, switchCache(b, true) adopts whichever map is then registered under b.
     */
    @Override
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // If this is already the current cache, just return
                if (filename.equals(currentFile)) {
                    return;
                }

                // No cache selected yet: adopt the selected one, merging what was collected so far
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }

                // Save the current cache before selecting a new one
                putCacheMap(currentFile, cacheMap);
                // a's map was registered just above, so a later switch back to a finds it in the
                // registry instead of loading it.
                saveCache(currentFile);
            }

            // Also reached when cacheMap is null, in which case nothing is saved before switching.
            switchCache(filename, false);
        }
    }
}
