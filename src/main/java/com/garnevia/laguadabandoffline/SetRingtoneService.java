/*
 * Runs each request on the IntentService worker thread: it reads the item, folder and sound type
 * from the extras, copies the audio into the public folder for that type, replaces its media-store
 * entry and makes it the default sound. The reply starts as RINGTONE_SET carrying the type and
 * becomes ERROR with the exception's message when an IOException breaks the chain.
 */
package com.garnevia.laguadabandoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track (an asset of AUDIO_FOLDER, or a local file) to the public folder of its
 * RINGTONE_TYPE, registers it with the media store as that kind of sound and makes it the default
 * one. It answers RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra name and reply action is this prefix plus a short name, for example PREFIX +
     * "ERROR".
     */
    private static final String PREFIX = "com.garnevia.laguadabandoffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Any type other than ringtone or notification, alarm included, goes to the alarms
            // folder.
            File directory = Environment.getExternalStoragePublicDirectory(
                    (type == RingtoneManager.TYPE_RINGTONE) ? Environment.DIRECTORY_RINGTONES :
                            (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS :
                                    Environment.DIRECTORY_ALARMS);
            directory.mkdirs();
            // The copy keeps the source's last path segment as its name, so two tracks with the
            // same name share one copy.
            File file = new File(directory, new File(item.url).getName());
            // Asset urls are read relative to folder when one is given, as folder/url; a null or
            // empty folder opens url from the assets root.
            InputStream in = !item.isAsset() ? new FileInputStream(item.url) :
                    getAssets().open(((folder == null) || folder.isEmpty()) ? item.url : folder + "/" + item.url);
            // The media-store table is picked from the copy's path.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // A copy registered before is replaced once the source is open; its entry goes before
            // the copy, as deleting an entry can delete its file.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file extension alone; an unknown extension gives
            // null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // At most one of the three kind flags is true, the one matching type; a type that is
            // none of the three sets none of them.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri sound = getContentResolver().insert(table, values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            reply.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException e) {
            e.printStackTrace();
            reply.setAction(PREFIX + "ERROR");
            reply.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        // Added to the success and the error reply alike, so receivers that match on the default
        // category get both.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // A local broadcast, so only receivers registered in this app's process hear the reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
