/*
 * Configures the shared PlaylistScreen for one playlist. It supplies the title and the track
 * resource arrays, and it loads and keeps the current playlist through
 * Audio604263_PlaylistManager's static methods. The metadata listener, metadata callback, info
 * fallback and error runnable come from companion classes, and each one gets this screen and,
 * where asked for, the track.
 */
package com.mivorio.dev911388.app1043810;

import android.content.Intent;

/**
 * The soft tones: its playlist through Audio604263_PlaylistManager, its track info through the
 * PlaylistScreen helpers.
 */
public class Audio604263 extends PlaylistScreen {

    @Override
    protected int getTitleRes() {
        return R.string.Audio604263_activity_title;
    }

    @Override
    protected int[] getTrackArrays() {
        // Returned in the order files, titles, descriptions, types, so that the base screen
        // receives the same layout from every screen.
        return new int[]{R.array.Audio604263_track_files, R.array.Audio604263_track_titles,
                R.array.Audio604263_track_descriptions, R.array.Audio604263_track_types};
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio604263_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String getManagerPrefix() {
        return Audio604263_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio604263_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        // The playlist is stored through the manager class rather than in this screen instance, so
        // a recreated screen reads the same playlist back through getManagerPlaylist.
        Audio604263_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected MetadataTask.Listener createMetadataListener(AudioItem item) {
        return new Audio604263MetadataListener(this, item);
    }

    @Override
    protected MetadataCallback createMetadataCallback(AudioItem item) {
        return new Audio604263MetadataCallback(this, item);
    }

    @Override
    protected Runnable createFallback(AudioItem item) {
        return new Audio604263ShowInfoRunnable(this, item);
    }

    @Override
    protected Runnable createErrorRunnable() {
        return new Audio604263ErrorRunnable(this);
    }
}
