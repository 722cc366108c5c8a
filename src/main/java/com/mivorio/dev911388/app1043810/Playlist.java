package com.mivorio.dev911388.app1043810;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one screen, its cursor and its play modes. A playlist is built from four parallel
 * string arrays (files, titles, descriptions, track types); a track of type "m3u" names a remote
 * list whose entries take its place when the playlist is built.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /**
     * A track that ends is played again when one track repeats; a manual skip moves on.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    static final String TYPE_M3U = "m3u";

    private static Random shuffleRandom = new Random();

    public String id;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public String link;
    public String category;
    public String genre;
    public String storageKey;
    /**
     * The assets of the playlist lie in this folder of the app's assets: the screen's name.
     */
    public String folder;
    public LoadMode loadMode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * When the tracks were built; a saved playlist is as old as its tracks.
     */
    long builtTime;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /**
     * The shuffled play order: indexes of items.
     */
    private int[] order;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        this.folder = id == null ? "" : id.substring(id.lastIndexOf('.') + 1);
    }

    /**
     * True when a track type names a remote list, so the playlist must be fetched and expanded.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_M3U.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a new random sequence for the shuffles that follow.
     */
    public static void resetShuffle() {
        shuffleRandom = new Random();
    }

    /**
     * The same playlist, whatever its state: a shell, an expanded and a loaded list of one screen
     * match.
     */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist holding the same tracks in the same order.
     */
    public boolean isSameAs(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!matches(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.isSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index with no item.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrackAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A new random play order; the tracks keep their places in the list.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes, shuffleRandom);
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track of the play order. At the end it wraps round only when all tracks
     * repeat; false when there is no track to move to.
     */
    public boolean advance(AdvanceReason reason) {
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the track before in the play order; the first wraps to the last only when all
     * tracks repeat, and otherwise stays.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = playPosition() - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    private int playPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return isValidIndex(currentIndex) ? currentIndex : -1;
        }
        for (int i = 0; i < shuffledOrder().length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffledOrder()[position] : position;
    }

    private int[] shuffledOrder() {
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    /**
     * Builds a playlist: a shell with no tracks, a fixed list from the resource arrays, or one
     * whose remote lists are fetched. Cancel comes from another thread than the build.
     */
    public static class PlaylistBuilder {
        public String storageKey;
        public String playlistId;
        public String author;
        public String description;
        public String artwork;
        public String link;
        public String category;
        public String genre;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        /**
         * Titled after the screen that builds it.
         */
        public PlaylistBuilder(Context context) {
            this.title = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null;
        }

        public PlaylistBuilder(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        public PlaylistBuilder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds a track per row of the parallel arrays. A remote list is fetched here, on the
         * caller's thread; when that fails, build() gives null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (TYPE_M3U.equals(types[i])) {
                        addRemoteList(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i],
                                AudioItem.Source.valueOf(types[i].toUpperCase(Locale.ROOT))));
                    }
                }
            } catch (IOException e) {
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * An M3U list: each entry is a remote file, or a live stream where #EXTINF gives a
         * negative length. Relative entries are taken from the list's own address.
         */
        private void addRemoteList(String url, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String entryTitle = null;
                boolean live = false;
                String line;
                while (!cancelled && (line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        live = line.substring(8).trim().startsWith("-");
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(new URL(url), line).toString();
                        items.add(new AudioItem(uri, entryTitle != null ? entryTitle : uri, description,
                                live ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE));
                        entryTitle = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Null when a remote list could not be fetched.
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(playlistId, title, new ArrayList<>(items));
            playlist.storageKey = storageKey;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.link = link;
            playlist.category = category;
            playlist.genre = genre;
            playlist.builtTime = System.currentTimeMillis();
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads or writes a playlist as JSON in the app's private files, with the time its tracks were
     * built. A cancel from another thread stops a read; the read then returns with no playlist.
     */
    public static class PlaylistFile {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FAILED;
                }
            }
        }

        public Playlist toPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null), items);
                loaded.author = json.optString("author", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.link = json.optString("link", null);
                loaded.category = json.optString("category", null);
                loaded.genre = json.optString("genre", null);
                loaded.storageKey = json.optString("storageKey", null);
                loaded.folder = json.getString("folder");
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.builtTime = timestamp;
                return loaded;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("source", item.source.name()));
                }
                JSONObject saved = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("link", playlist.link)
                        .put("category", playlist.category).put("genre", playlist.genre)
                        .put("storageKey", playlist.storageKey).put("folder", playlist.folder)
                        .put("currentIndex", playlist.currentIndex).put("timestamp", playlist.builtTime)
                        .put("items", tracks);
                out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FAILED;
                }
            }
        }
    }
}
