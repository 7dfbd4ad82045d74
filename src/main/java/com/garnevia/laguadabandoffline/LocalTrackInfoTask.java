package com.garnevia.laguadabandoffline;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a local file. The callback gets them; the failure task runs when the file
 * can't be read.
 */
class LocalTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;
    private final Runnable failure;

    LocalTrackInfoTask(TrackInfoCallback callback, Runnable failure) {
        this.callback = callback;
        this.failure = failure;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            callback.onTrackInfo(info);
        } else {
            failure.run();
        }
    }
}
