package com.garnevia.laguadabandoffline;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The setting PLAYBACK_SOURCE of the app's default preferences; STREAM when it is not set.
     */
    static PlaybackSource getPlaybackSource(Context context) {
        return PlaybackSource.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYBACK_SOURCE", PlaybackSource.STREAM.name()));
    }
}
