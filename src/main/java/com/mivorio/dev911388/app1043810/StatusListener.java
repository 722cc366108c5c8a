package com.mivorio.dev911388.app1043810;

/**
 * Told of every change to an item of a cache map, with the item's state after the change.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState newState);
}
