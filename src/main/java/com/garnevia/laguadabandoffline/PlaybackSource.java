package com.garnevia.laguadabandoffline;

/**
 * Where the player takes remote tracks from.
 */
enum PlaybackSource {
    STREAM
}
