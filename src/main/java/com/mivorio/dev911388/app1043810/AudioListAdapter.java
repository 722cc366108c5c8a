/*
 * Shows each track of a Playlist as a row in a RecyclerView, with a title, an activated look for
 * the current index, and a cache-state label read from the shared audio cache map. Taps and long
 * presses are passed to the screen as an adapter position. The context menu is filled first by the
 * screen and then, unless turned off, by entries chosen from the playback state held in the
 * playlist and the track's cache state.
 */
package com.mivorio.dev911388.app1043810;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of the playlist: its title, the current track marked, and its cache state. A tap
 * plays the track; a long press opens its menu, which the screen fills and the adapter ends with
 * the cache and playback entries (group ids 11 to 19, item id the position).
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Indexed by CacheState ordinal, so the array needs one label per state in declaration order;
     * label 0 also marks a ready or downloaded track whose file is not kept.
     */
    private final String[] stateLabels;
    /**
     * Null gives zero rows, so onBindViewHolder is never reached without a playlist.
     */
    private Playlist playlist;
    /**
     * Whether the row menu ends with the cache and playback entries; a screen that does not
     * handle them turns them off.
     */
    boolean cacheAndPlaybackEntries = true;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, @LayoutRes int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.stateLabels = context.getResources().getStringArray(R.array.cache_state_labels);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the new playlist can differ in both length and current index.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, null where there is none.
     */
    public Object getItemAt(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The playlist is non-null here, because getItemCount is 0 when it is null.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        // Reads the map registered for the shared cache file; it is null until that file has been
        // loaded, and every row then shows NONE.
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheMap.SHARED_FILE);
        CacheItem.CacheState state = cache == null ? CacheItem.CacheState.NONE : cache.getState(item.uri);
        // A NONE state skips the isCached call, which keeps a null cache from being dereferenced.
        // Example: a DOWNLOADED item that is not pinned shows label 0, while a pinned one shows
        // the DOWNLOADED label.
        holder.status.setText(stateLabels[(state == CacheItem.CacheState.READY || state == CacheItem.CacheState.DOWNLOADED) && !cache.isCached(item.uri) ? 0 : state.ordinal()]);
    }

    private void addCacheAndPlaybackEntries(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);
        // A position with no item, such as a removed row, adds no entries.
        if (item == null) {
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheMap.SHARED_FILE);
        boolean cached = cache != null && cache.isCached(item.uri);
        // For the current track, unless playback is stopped, the menu offers pause (only while
        // playing) and stop; a preparing or paused current track gets stop alone.
        if (playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            if (playlist.playbackState == AudioService.PlaybackState.Playing) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        } else if (cached) {
            // A kept file turns the play entry into play-saved.
            menu.add(15, position, 0, R.string.audio_context_menu_play_saved);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        // Only remote tracks get the download, cancel, delete and reset entries.
        if (item.isCacheable() && !item.source.isLive()) {
            CacheItem.CacheState state = cache == null ? CacheItem.CacheState.NONE : cache.getState(item.uri);
            if (cached) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_saved_file);
            } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
            }
            // Reset-progress is added for every remote track, whatever its cache state.
            menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            status = row.findViewById(R.id.row_status);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being
                    // removed; it is passed on unchanged.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                    // The screen's entries come first, and the adapter's group 11 to 19 entries
                    // are appended after them.
                    menuListener.onCreateContextMenu(menu, getAdapterPosition());
                    if (cacheAndPlaybackEntries) {
                        addCacheAndPlaybackEntries(menu, getAdapterPosition());
                    }
                }
            });
        }
    }
}
