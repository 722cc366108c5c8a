package com.mivorio.dev911388.app1043810;

/**
 * Receives a track's tags on the main thread.
 */
public interface MetadataCallback {

    void onMetadataLoaded(TrackMetadata metadata);
}
