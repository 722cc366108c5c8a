package com.mivorio.dev911388.app1043810;

/**
 * A live stream's SHOUTcast statistics, as its v1 status page (7.html) gives them.
 */
public class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo("");

    /**
     * Non-zero while the stream is on the air.
     */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String nowPlaying;

    public TrackInfo(String nowPlaying) {
        this.nowPlaying = nowPlaying != null ? nowPlaying : "";
    }

    /**
     * No statistics: the one shared instance, so callers compare with ==.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * The title on the air; empty, never null, when there is none.
     */
    public String getNowPlaying() {
        return nowPlaying;
    }
}
