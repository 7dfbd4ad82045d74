package com.garnevia.laguadabandoffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the active one (SET_DOWNLOADED with
 * EXTRA_AUDIO_CACHE_FILENAME, EXTRA_KEY and EXTRA_PATH), and answers SAVED, CANCELLED or ERROR with
 * the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getMap(file);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFrom(this, file);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilePath(fromUri, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            map.setDownloaded(fromUri, true);
            map.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
            result = write(map, file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        reply(new Intent().putExtras(intent), result);
    }
}
