package com.mivorio.dev911388.app1043810;

/**
 * How the player gets its tracks.
 */
public enum PlayerType {
    STREAM
}
