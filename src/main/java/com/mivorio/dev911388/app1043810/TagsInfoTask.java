package com.mivorio.dev911388.app1043810;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The base of the tasks that read a track's tags through a retriever, which it releases after,
 * and hand them on to the callback.
 */
public abstract class TagsInfoTask<P> extends InfoLoadTask<P, TrackMetadata> {

    private final MetadataCallback callback;

    TagsInfoTask(MetadataCallback callback, Runnable onFailure) {
        super(onFailure);
        this.callback = callback;
    }

    /**
     * Points the retriever at the track.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, P track);

    @Override
    protected TrackMetadata doInBackground(P... tracks) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, tracks[0]);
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
