package com.mivorio.dev911388.app1043810;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its uri.
 */
public class UriInfoTask extends TagsInfoTask<String> {

    public UriInfoTask(MetadataCallback callback, Runnable onFailure) {
        super(callback, onFailure);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
