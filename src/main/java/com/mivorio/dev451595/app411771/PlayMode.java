/*
 * Two ways to play an episode; names are the preference values.
 */
package com.mivorio.dev451595.app411771;

/**
 * How an episode is played: streamed, or downloaded into the cache first and then played. The
 * names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
