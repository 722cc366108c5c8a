package com.mivorio.dev911388.app1043810;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its uri.
 */
public class UriInfoTask extends InfoLoadTask<String, TrackMetadata> {

    private final MetadataCallback callback;

    public UriInfoTask(MetadataCallback callback, Runnable onFailure) {
        super(onFailure);
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // the tags, if read, stand
            }
        }
    }

    @Override
    void deliver(TrackMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }
}
