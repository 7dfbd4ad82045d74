package com.garnevia.laguadabandoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one playlist with the current position and the shuffle and repeat modes. The
 * activity shows it and AudioService walks it; playlistId tells whether two instances are the
 * same playlist.
 */
public class Playlist {

    enum UpdateMode {
        AUTOMATIC
    }

    enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the position moves on: the listener asked, the track ended, or it could not be played.
     */
    enum SkipReason {
        MANUAL, END_OF_TRACK, ERROR
    }

    private static Random random;

    String playlistId;
    String title;
    String assetFolder;
    String ownerClassName;
    String metadata;
    UpdateMode updateMode;
    PlaylistBuilder.Source sourceType;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    List<AudioItem> items = new ArrayList<>();
    /**
     * Item indices in play order while shuffling.
     */
    List<Integer> shuffleOrder;
    AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist that a store has loaded. The context is not used.
     */
    Playlist(PlaylistStore store, Context context) {
        JSONObject json = store.json;
        playlistId = json.optString("playlistId", null);
        title = json.optString("title", null);
        assetFolder = json.optString("assetFolder", null);
        ownerClassName = json.optString("ownerClassName", null);
        updateMode = optEnum(json, "updateMode", UpdateMode.class, null);
        sourceType = optEnum(json, "sourceType", PlaylistBuilder.Source.class, null);
        shuffleMode = optEnum(json, "shuffleMode", ShuffleMode.class, ShuffleMode.SEQUENTIAL);
        repeatMode = optEnum(json, "repeatMode", RepeatMode.class, RepeatMode.OFF);
        currentIndex = json.optInt("currentIndex", -1);
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; (array != null) && (i < array.length()); i++) {
            items.add(AudioItem.fromJson(array.optJSONObject(i)));
        }
    }

    private static <E extends Enum<E>> E optEnum(JSONObject json, String name, Class<E> type, E fallback) {
        return json.has(name) ? Enum.valueOf(type, json.optString(name)) : fallback;
    }

    /**
     * Properties that are null are left out.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(item.toJson());
        }
        return new JSONObject().put("playlistId", playlistId).put("title", title).put("assetFolder", assetFolder)
                .put("ownerClassName", ownerClassName).put("updateMode", updateMode).put("sourceType", sourceType)
                .put("shuffleMode", shuffleMode).put("repeatMode", repeatMode).put("currentIndex", currentIndex)
                .put("items", array);
    }

    static void initialize() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether the playlist is expanded by Audio501324_PlaylistManager and kept in a file, or built
     * in place: the setting PLAYLIST_EXPANDABLE, by default the shipped R.bool.playlist_expandable.
     */
    static boolean isExpandable(Context context) {
        return context.getSharedPreferences("com.garnevia.laguadabandoffline.AudioActivity", Context.MODE_PRIVATE)
                .getBoolean("PLAYLIST_EXPANDABLE", context.getResources().getBoolean(R.bool.playlist_expandable));
    }

    int getCount() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getTrackUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isSameAs(Playlist other) {
        return (other != null) && ObjectUtils.equal(playlistId, other.playlistId);
    }

    /**
     * Draws a new play order of all items.
     */
    void shuffle() {
        initialize();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    private List<Integer> getOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if ((shuffleOrder == null) || (shuffleOrder.size() != items.size())) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next item in play order. A track that ended is played again under ONE_TRACK;
     * past the last item the order starts again under ALL_TRACKS or when the listener asked, and
     * otherwise the playlist has ended and false is returned.
     */
    boolean moveToNext(SkipReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if ((reason == SkipReason.END_OF_TRACK) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = getOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if ((reason != SkipReason.MANUAL) && (repeatMode != RepeatMode.ALL_TRACKS)) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous item in play order; before the first comes the last.
     */
    void moveToPrevious() {
        if (!items.isEmpty()) {
            List<Integer> order = getOrder();
            int position = order.indexOf(currentIndex) - 1;
            currentIndex = order.get((position < 0) ? order.size() - 1 : position);
        }
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, track types). It
     * can be cancelled from another thread while create() runs.
     */
    static final class PlaylistBuilder {

        enum Source {
            RESOURCES
        }

        enum State {
            READY, RUNNING, FINISHING, FINISHED, CANCELLED
        }

        volatile State state = State.READY;
        private volatile boolean cancelled;
        private final String playlistId;
        private final String title;
        String assetFolder;
        String ownerClassName;
        UpdateMode updateMode;
        Source sourceType;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        /**
         * A builder for the playlist of the given screen, which takes the screen's class name as
         * its id.
         */
        PlaylistBuilder(Context context) {
            this(context.getClass().getName(), context.getClass().getSimpleName());
        }

        PlaylistBuilder(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        PlaylistBuilder setEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * One item per entry; null when the builder was cancelled.
         */
        Playlist create() {
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(trackTypes[i])));
            }
            if (cancelled) {
                return null;
            }
            state = State.FINISHING;
            playlist.playlistId = playlistId;
            playlist.title = title;
            playlist.assetFolder = assetFolder;
            playlist.ownerClassName = ownerClassName;
            playlist.updateMode = updateMode;
            playlist.sourceType = sourceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            state = State.FINISHED;
            return playlist;
        }

        void cancel() {
            cancelled = true;
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads and writes a playlist file: JSON that holds the playlist and the time it was saved.
     */
    static final class PlaylistStore {

        enum State {
            NONE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        volatile State state = State.NONE;
        /**
         * When the loaded file was saved.
         */
        long loadedAtMillis;
        JSONObject json;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads fileName from the app's files. A file that is not JSON leaves the store FAILED; a
         * cancel while reading leaves it CANCELLED.
         */
        void load(Context context, String fileName) throws IOException {
            state = State.LOADING;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (((count = in.read(buffer)) != -1) && !isCancelled()) {
                    data.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(data.toString("UTF-8"));
                loadedAtMillis = json.getLong("savedAt");
                state = State.LOADED;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        void write(DataOutputStream out) throws IOException {
            try {
                out.write(playlist.toJson().put("savedAt", System.currentTimeMillis()).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
