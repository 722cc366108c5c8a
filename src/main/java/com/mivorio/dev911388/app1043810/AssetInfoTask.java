/*
 * Reads the tags of an app asset in the background and always closes the asset's descriptor
 * afterwards, whether the read returns or throws.
 */
package com.mivorio.dev911388.app1043810;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its descriptor, which it closes after.
 */
public class AssetInfoTask extends TagsInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(MetadataCallback callback, Runnable onFailure) {
        super(callback, onFailure);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) {
        // An asset can sit inside a larger file, so the retriever gets the start offset and length
        // to read only this asset's bytes.
        retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        try {
            return super.doInBackground(descriptors);
        } finally {
            try {
                // Only the first descriptor is read and closed, so callers pass exactly one.
                descriptors[0].close();
            } catch (IOException e) {
                // it was only read
            }
        }
    }
}
