/*
 * Configures the shared PlaylistScreen for another playlist in the same way as its sibling screen.
 * It gives a title and four track arrays, keeps the playlist and builds the load intent through
 * Audio604269_PlaylistManager's static methods, and builds its own companion objects for track
 * info, the info fallback and the error message.
 */
package com.mivorio.dev911388.app1043810;

import android.content.Intent;

/**
 * The bright tones: its playlist through Audio604269_PlaylistManager, its track info through the
 * PlaylistScreen helpers.
 */
public class Audio604269 extends PlaylistScreen {

    @Override
    protected int getTitleRes() {
        return R.string.Audio604269_activity_title;
    }

    @Override
    protected int[] getTrackArrays() {
        // Returned in the order files, titles, descriptions, types, which matches the other
        // screens.
        return new int[]{R.array.Audio604269_track_files, R.array.Audio604269_track_titles,
                R.array.Audio604269_track_descriptions, R.array.Audio604269_track_types};
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604269_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio604269_PlaylistManager.getPrefix();
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio604269_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        // The playlist is stored through the manager class, not in this screen, so it outlives a
        // recreated screen and getManagerPlaylist returns it.
        Audio604269_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected MetadataTask.Listener createMetadataListener(AudioItem item) {
        return new Audio604269_MetadataCallback(this, item);
    }

    @Override
    protected MetadataCallback createMetadataCallback(AudioItem item) {
        return new Audio604269_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createFallback(AudioItem item) {
        return new Audio604269_ShowTrackInfoTask(this, item);
    }

    @Override
    protected Runnable createErrorRunnable() {
        return new Audio604269_UnableToastTask(this);
    }
}
