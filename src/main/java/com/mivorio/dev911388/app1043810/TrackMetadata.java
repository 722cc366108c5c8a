package com.mivorio.dev911388.app1043810;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags. A tag the file lacks is null.
 */
public class TrackMetadata {

    public final String artist;
    public final String album;
    public final String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    TrackMetadata(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
