package com.mivorio.dev911388.app1043810;

/**
 * What a bound client asks of the audio cache (AudioCacheService): the items of the current cache
 * file, keyed by the track's uri, and the switching and merging of cache files.
 */
public interface AudioCacheControl {

    /**
     * Never null: an unknown uri gives CacheItem.empty().
     */
    CacheItem getItem(String fromUri);

    /**
     * Deletes the kept file of a cached uri; false when it is not cached or no network is up.
     */
    boolean deleteItem(String fromUri);

    boolean isTracked(String fromUri);

    /**
     * Merges another cache file into the current cache, then deletes that file.
     */
    void mergeCache(String filename);

    /**
     * The uri's file is downloaded and kept.
     */
    boolean isCached(String fromUri);

    /**
     * The path of the uri's downloaded file; "" for an unknown uri.
     */
    String getFilePath(String fromUri);

    void setItemDownloaded(String fromUri, boolean downloaded);

    /**
     * Makes the named cache file the current one, loading it when it is not in memory.
     */
    void selectCache(String filename);
}
