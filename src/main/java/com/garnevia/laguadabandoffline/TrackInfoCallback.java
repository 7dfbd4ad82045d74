/*
 * Receives the tags read from one audio file.
 */
package com.garnevia.laguadabandoffline;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
