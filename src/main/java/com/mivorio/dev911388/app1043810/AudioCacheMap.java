package com.mivorio.dev911388.app1043810;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file, keyed by the track's uri. Every change is told to the status
 * listener, which is how AudioCacheService learns that the map needs saving. The loader, the saver
 * and the updater read and write the file with read and write.
 */
public class AudioCacheMap {

    /**
     * Stands for no map at all.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The cache file the screens select and share.
     */
    static final String SHARED_FILE = "audio_cache.dat";

    /**
     * The app's files dir, set by NetworkUtils.init; downloads go in a folder under it.
     */
    static File baseDirectory;

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    StatusListener statusListener;
    DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a map from the app's private file. File format (DataOutputStream): the number of
     * items, then for each its uri, state name and file path (writeUTF), pinned (boolean) and
     * progress (int). A missing file throws FileNotFoundException.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.filePath = in.readUTF();
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
        }
        return map;
    }

    /**
     * Writes the map to the app's private file in the format read takes.
     */
    public void write(Context context, String filename) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeUTF(item.filePath);
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
            }
        }
    }

    private CacheItem find(String uri) {
        return uri == null ? null : items.get(uri);
    }

    /**
     * The uri's item, made when there is none.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, item.state);
        }
    }

    /**
     * Puts other's items into this map; other is the newer. A kept file of this map that other's
     * item for the same uri no longer names is deleted, and the delete listener told.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            final CacheItem old = items.put(key, entry.getValue());
            if (old != null && old.pinned && !old.filePath.equals(entry.getValue().filePath) && new File(old.filePath).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (deleteListener != null) {
                            deleteListener.onDeleteResult(key, old.filePath, success);
                        }
                    }
                }).execute(old.filePath);
            }
        }
    }

    /**
     * Keeps the playback progress of a tracked uri; an untracked uri has none to keep.
     */
    public void setProgress(String uri, int value) {
        CacheItem item = find(uri);
        if (item != null) {
            item.progress = value;
            changed(uri, item);
        }
    }

    /**
     * Tracks the uri when it is not yet.
     */
    public void setState(String uri, CacheItem.CacheState state) {
        CacheItem item = obtain(uri);
        item.state = state;
        changed(uri, item);
    }

    /**
     * NONE for an unknown uri.
     */
    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public boolean isTracked(String uri) {
        return find(uri) != null;
    }

    /**
     * Tracked, with its file downloaded and kept.
     */
    public boolean isCached(String uri) {
        CacheItem item = find(uri);
        return item != null && item.pinned;
    }

    /**
     * The path of the uri's file; "" for an unknown uri. A path an item holds (CacheItem.filePath)
     * is given back as it is, so callers may pass either.
     */
    public String getFilePath(String uri) {
        CacheItem item = find(uri);
        return item != null ? item.filePath : uri != null && new File(uri).isAbsolute() ? uri : "";
    }

    /**
     * Tracks the uri when it is not yet.
     */
    public void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = obtain(uri);
        item.pinned = downloaded;
        changed(uri, item);
    }

    /**
     * Never null: an unknown uri gives CacheItem.empty().
     */
    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The folder the downloaded files go in.
     */
    public String getDirectory() {
        return new File(baseDirectory, "audio_cache").getPath();
    }

    /**
     * A new path in getDirectory() for the uri's file: the time, then the uri's last segment. It
     * is not stored; setPath does that.
     */
    public String createTargetPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), System.currentTimeMillis() + "_" + name).getPath();
    }

    /**
     * Tracks the uri when it is not yet.
     */
    public void setPath(String uri, String path) {
        CacheItem item = obtain(uri);
        item.filePath = path;
        changed(uri, item);
    }
}
