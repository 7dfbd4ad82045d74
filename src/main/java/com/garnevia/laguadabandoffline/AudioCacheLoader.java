/*
 * Runs on IntentService's worker thread, one request at a time, and puts a loaded map into
 * AudioCacheService's registry before it tells listeners through a local broadcast.
 */
package com.garnevia.laguadabandoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME into a map registered under that name, and answers
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * onDestroy writes this on the main thread and the worker reads it, hence volatile; a load
     * that finishes after destruction is reported as CANCELLED and its map is not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.readFrom(this, file);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(file, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.garnevia.laguadabandoffline.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries all of the request's extras, so a receiver can tell which file it
        // answers.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
