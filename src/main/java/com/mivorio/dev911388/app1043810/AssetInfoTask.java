package com.mivorio.dev911388.app1043810;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its descriptor, which it closes after.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackMetadata> {

    private final MetadataCallback callback;

    public AssetInfoTask(MetadataCallback callback, Runnable onFailure) {
        super(onFailure);
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor asset = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // the tags, if read, stand
            }
            try {
                asset.close();
            } catch (IOException e) {
                // it was only read
            }
        }
    }

    @Override
    void deliver(TrackMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }
}
