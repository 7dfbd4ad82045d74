package com.garnevia.laguadabandoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to that cache file, and answers SAVED, CANCELLED
 * or ERROR with the file name. It is started with startForegroundService, so it goes to the
 * foreground while it runs.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 0x5a7e;
    volatile boolean cancelled;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is AudioCacheService's, which starts this service.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(file);
        Intent reply = new Intent();
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        reply(reply, (map != null) ? write(map, file) : "ERROR");
    }

    /**
     * Writes the map and tells how it went: SAVED, CANCELLED or ERROR.
     */
    final String write(AudioCacheMap map, String file) {
        if (cancelled) {
            return "CANCELLED";
        }
        try {
            map.writeTo(this, file);
            return "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }

    final void reply(Intent reply, String result) {
        reply.setAction(getClass().getName() + ".broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
