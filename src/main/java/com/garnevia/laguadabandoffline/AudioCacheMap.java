package com.garnevia.laguadabandoffline;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, keyed by source URI. Downloaded files go to one directory
 * on external storage. Setting a record creates it.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * Stands for "no map".
     */
    static final AudioCacheMap NULL = new AudioCacheMap(null);

    private static final String DIRECTORY = new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    DeleteListener deleteListener;
    StatusListener statusListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    String getDirectory() {
        return DIRECTORY;
    }

    /**
     * A new path in the directory for the URI's file: a hash of the URI, then the name the URI
     * suggests.
     */
    String createFilePath(String fromUri) {
        return new File(DIRECTORY, Integer.toHexString(fromUri.hashCode()) + "_"
                + URLUtil.guessFileName(fromUri, null, null)).getPath();
    }

    String getFilePath(String fromUri) {
        String fileName = getItem(fromUri).fileName;
        return (fileName != null) ? new File(DIRECTORY, fileName).getPath() : null;
    }

    void setFilePath(String fromUri, String path) {
        item(fromUri).fileName = new File(path).getName();
    }

    boolean isTracked(String fromUri) {
        return (fromUri != null) && items.containsKey(fromUri);
    }

    boolean isInCache(String fromUri) {
        return getItem(fromUri).cached;
    }

    /**
     * The record of the URI, or an empty one for a URI that is not tracked.
     */
    CacheItem getItem(String fromUri) {
        CacheItem item = (fromUri != null) ? items.get(fromUri) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    void setStatus(String fromUri, CacheItem.Status status) {
        item(fromUri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).cached = downloaded;
    }

    void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    /**
     * Takes the other map's records of URIs this one lacks, and its downloaded copies where this
     * one has none.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem own = items.get(entry.getKey());
            if ((own == null) || (entry.getValue().cached && !own.cached)) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Reads a cache file from the app's files: a record count, then per record the URI, file
     * name ("" for none), downloaded flag, status name and resume position.
     */
    static AudioCacheMap readFrom(Context context, String file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(file)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String fromUri = in.readUTF();
                String fileName = in.readUTF();
                item.fileName = fileName.isEmpty() ? null : fileName;
                item.cached = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(fromUri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
        return map;
    }

    void writeTo(Context context, String file) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE)));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF((item.fileName != null) ? item.fileName : "");
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
