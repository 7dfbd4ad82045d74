/*
 * Drives one MediaPlayer at a time through a small state machine. onStartCommand turns each action
 * into a play, pause, stop or playlist move. startTrack picks a data source and prepares it
 * asynchronously, and the player's prepared, completion and error callbacks carry playback on from
 * there. The static instance lets the playlist hooks hand over a loaded playlist; that work is
 * posted to the main looper, where the commands also run. Each track's position is written to the
 * bound cache service before its player is released, so savePosition must always come before
 * releasePlayer.
 */
package com.garnevia.laguadabandoffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player. It plays the tracks of its playlist with a MediaPlayer: an asset of the playlist's
 * asset folder, a local file, a remote URL, or the copy of a downloaded track that the cache holds.
 * It takes the actions START, PLAY (TRACK_INDEX), PAUSE, STOP, PREVIOUS and NEXT, and reports
 * through the local broadcasts STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED and ERROR. Where each track was left is kept in the cache map through the bound
 * AudioCacheService, and playback resumes there.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * startTrack moves to Preparing and onPrepared to Playing; PAUSE and play switch between
     * Playing and Paused. Every change goes through setState, so listeners always get
     * STATE_CHANGED.
     */
    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Each action, broadcast and extra name is its prefix plus a suffix, for example ACTION_PREFIX
     * + "PLAY".
     */
    private static final String ACTION_PREFIX = "com.garnevia.laguadabandoffline.audio.action.";
    private static final String BROADCAST_PREFIX = "com.garnevia.laguadabandoffline.broadcast.";
    private static final String EXTRA_PREFIX = "com.garnevia.laguadabandoffline.extra.";
    private static final int NOTIFICATION_ID = 0x501324;

    /**
     * The running service, which the playlist manager's hooks hand playlists to.
     */
    private static volatile AudioService instance;

    /**
     * Tracks skipped in a row because they could not be played; at the playlist's length the
     * player stops.
     */
    int skipCount;
    /**
     * Null until a playlist is set or loaded; play, PREVIOUS and NEXT do nothing while it is null.
     */
    private Playlist playlist;
    /**
     * The item last given to a player, which stays set after a stop; onPrepared, onError and
     * setProgress read it without a null check.
     */
    private AudioItem currentItem;
    /**
     * Null once released; the checks on state decide when it is touched, for example
     * getCurrentPosition reads it only in Playing or Paused.
     */
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * Set by a pause; a PLAY of the paused track then resumes it. setPaused(false) makes the next
     * PLAY start the track again.
     */
    private boolean paused;
    /**
     * startTrack sets this only when a remote URL is played directly; a cached copy or an asset
     * clears it.
     */
    private boolean streaming;
    /**
     * A PLAY waiting for the manager to load its playlist.
     */
    private String pendingPlaylistId;
    /**
     * -1 means the playlist's current track, as in play.
     */
    private int pendingTrackIndex;
    /**
     * Null until the binding made in onCreate connects, and again after it drops; each use checks
     * for null, so meanwhile no cached copy is used and no position is kept.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Assumes the cache service binds with a LocalBinder whose reference holds an
            // AudioCacheService.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so that onPlaylistLoaded can reach this service; onDestroy clears it.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Binding is asynchronous, so a track started right away may play without its cached copy
        // or its resume position.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Notification channels exist only from Android O; startForeground builds its
        // notifications on this channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "audio_playback", getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Comes before releasePlayer, because savePosition reads the player.
        savePosition();
        releasePlayer();
        unbindService(cacheConnection);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns START_NOT_STICKY.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // -1 when the extra is absent, which play turns into the current track.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A PLAY naming another playlist waits for that playlist to load; a PLAY with no id
            // plays from the playlist already held.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.playlistId))) {
                // Not the playlist held here: the manager loads it, and onPlaylistLoaded plays it.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // Without a load intent the PLAY stays pending until some load of that id reaches
                // onPlaylistLoaded.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // A PAUSE in any other state, such as Preparing, is ignored.
            if (state == State.Playing) {
                player.pause();
                paused = true;
                savePosition();
                setState(State.Paused);
                // false drops foreground status but keeps the notification shown.
                stopForeground(false);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if ((playlist != null) && getPreviousAction().equals(action)) {
            // startTrack clears paused, so moving here always starts the track from its saved
            // position and never resumes the paused player.
            playlist.moveToPrevious();
            startTrack();
        } else if ((playlist != null) && getNextAction().equals(action)) {
            playlist.moveToNext(Playlist.SkipReason.MANUAL);
            startTrack();
        }
        return START_NOT_STICKY;
    }

    /**
     * Any thread may call this, because the work is posted to the main looper. A playlist whose id
     * is not the pending one is ignored, so a late load for an older PLAY cannot replace a newer
     * request.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaded.playlistId.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.playlist = loaded;
                        // The skip count is measured against this playlist's length, so it starts
                        // again at 0.
                        service.skipCount = 0;
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * An expanded playlist is taken only if its id is still pending, as with a load.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /**
     * Plays the track at index, or the current one for -1. The paused track resumes.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // A negative index picks the current track, or track 0 while the playlist's current index
        // is still negative.
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resumes only if all three hold: the track was paused by PAUSE, the state is still
        // Paused, and the index is the same. With track 2 paused, PLAY 2 resumes it where it
        // stopped, while PLAY 3 starts track 3.
        if (paused && (state == State.Paused) && playlist.isCurrentIndex(index)) {
            player.start();
            paused = false;
            setState(State.Playing);
            startForeground();
        } else {
            playlist.setCurrentIndex(index);
            startTrack();
        }
    }

    private void startTrack() {
        AudioItem item = playlist.getCurrentItem();
        // For example, an empty playlist gives no item, and the player stops instead of preparing
        // nothing.
        if (item == null) {
            stop();
            return;
        }
        // The outgoing track's position is saved while its player and currentItem still exist;
        // both are replaced just below.
        savePosition();
        releasePlayer();
        currentItem = item;
        paused = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Sources in order of preference: a cached copy that still exists on disk, then an
            // asset, then the url as given, which is a local path or a remote URL.
            String cachedPath = ((cacheService != null) && cacheService.isInCache(item.url)) ?
                    cacheService.getFilePath(item.url) : null;
            streaming = false;
            if ((cachedPath != null) && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                String folder = playlist.assetFolder;
                // An asset url is relative to the playlist's folder: folder "tracks" and url
                // "a.mp3" open "tracks/a.mp3", while a null or empty folder opens "a.mp3".
                AssetFileDescriptor file = getAssets().openFd(((folder == null) || folder.isEmpty()) ?
                        item.url : folder + "/" + item.url);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                file.close();
            } else {
                streaming = item.isRemote();
                player.setDataSource(item.url);
            }
            // Preparing is broadcast before prepareAsync, so listeners see it before onPrepared
            // can fire.
            setState(State.Preparing);
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", item.title));
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A source that cannot be opened takes the same path as a playback error: it is
            // reported and skipped.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Live streams have no resume point; other tracks resume at the progress stored in the
        // cache record.
        int resumePosition = ((cacheService != null) && !currentItem.trackType.isLiveStream()) ?
                cacheService.getItem(currentItem.url).progress : 0;
        // Seeks only inside the track, so a saved 0, or a position at or past the duration, starts
        // from the beginning.
        if ((resumePosition > 0) && (resumePosition < mediaPlayer.getDuration())) {
            mediaPlayer.seekTo(resumePosition);
        }
        mediaPlayer.start();
        // A track that starts ends the run of failures.
        skipCount = 0;
        setState(State.Playing);
        startForeground();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        releasePlayer();
        // The finished track is stored at 0 so it starts over next time; this must run while
        // currentItem is still that track.
        setProgress(0);
        // When moveToNext reports no further track, playback stops.
        if (playlist.moveToNext(Playlist.SkipReason.END_OF_TRACK)) {
            startTrack();
        } else {
            stop();
        }
    }

    /**
     * Reports the track and goes on with the next one, until as many tracks in a row as the
     * playlist holds could not be played.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        releasePlayer();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, currentItem.title)));
        // With 3 tracks that all fail, the first two failures make skipCount 1 and 2 and skip on;
        // the third makes it 3, which is not below 3, so playback stops.
        skipCount++;
        if ((skipCount < playlist.getCount()) && playlist.moveToNext(Playlist.SkipReason.ERROR)) {
            startTrack();
        } else {
            stop();
        }
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    private void stop() {
        // The position is saved before the player is released, since savePosition reads it.
        savePosition();
        releasePlayer();
        paused = false;
        setState(State.Stopped);
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void savePosition() {
        // Only a started track has a position worth keeping; Preparing and Stopped keep the stored
        // value.
        if ((player != null) && ((state == State.Playing) || (state == State.Paused))) {
            setProgress(player.getCurrentPosition());
        }
    }

    private void setProgress(int position) {
        // Live streams are never stored, and currentItem must be set, because it is read without a
        // check.
        if ((cacheService != null) && !currentItem.trackType.isLiveStream()) {
            cacheService.setProgress(currentItem.url, position);
        }
    }

    private void setState(State newState) {
        state = newState;
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void startForeground() {
        // Uses the channel created in onCreate; the notification shows the current track's title.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_playback")
                .setContentTitle(currentItem.title)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build());
    }

    void seekTo(int position) {
        // Seeks only on a prepared and started player; the new position is broadcast so views can
        // follow it.
        if ((state == State.Playing) || (state == State.Paused)) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setPaused(boolean paused) {
        this.paused = paused;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while a remote track plays from its URL rather than from a downloaded copy.
     */
    boolean isStreaming() {
        return streaming && !isStopped();
    }

    boolean hasCurrentTrack() {
        return (currentItem != null) && !isStopped();
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getTrackTitle() {
        return (currentItem != null) ? currentItem.title : "";
    }

    /**
     * -1 unless a track is playing or paused.
     */
    int getCurrentPosition() {
        return (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        // -1 unless a track is playing or paused, like the position.
        return (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat is off and order sequential.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The mode belongs to the playlist, so without one it is dropped, and a newly loaded
        // playlist brings its own mode.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
