package com.mivorio.dev911388.app1043810;

/**
 * What a cache map keeps for one track: its state, whether its file is downloaded and kept
 * (pinned), the file's path and the track's saved playback progress.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;

    /**
     * The file is downloaded and kept.
     */
    public boolean pinned;

    /**
     * The absolute path of the track's file; "" until a download is started.
     */
    public String filePath = "";

    /**
     * The saved playback progress.
     */
    public int progress;

    /**
     * The item of an unknown track: state NONE, nothing downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
