/*
 * Keeps a cache of downloaded audio files, keyed by source URI and held in an AudioCacheMap, and
 * publishes every change as a local broadcast. Commands arrive as start intents or as direct calls
 * on the bound instance. The work itself is started as separate services: FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Their results come back through four
 * inner receivers that update cacheMap, the in-flight names savingFile and loadingFile, and the
 * pendingUrls/activeDownloads pair that holds the service in the foreground while downloads run. A
 * static registry maps cache file names to maps so the helpers can reach a map by name. Comparing
 * lastChangeTime with lastSaveTime decides when the active map gets written back.
 */
package com.garnevia.laguadabandoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind gives clients a LocalBinder built on this instance, so the public methods below act on
 * the same cacheMap and pending state that the receivers update.
 */
public class AudioCacheService extends Service implements AudioLoadTask {
    /**
     * Name of the private SharedPreferences file that records cache file names whose data was
     * merged away or not found, each under the key NOTFOUND_PREFIX + name.
     */
    private static final String NOTFOUND_PREFS_NAME = "AudioCacheService";
    private static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * Static and created lazily by registerMap, so it is shared by every instance in the process
     * and outlives any one service. Keys are cache file names, and the ConcurrentHashMap allows
     * reads and writes from different threads.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Both start at 0, so hasPendingChanges is false until a status change or a completed load
     * stamps lastChangeTime; lastSaveTime is stamped only when a SAVED broadcast for savingFile
     * arrives.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Name of the cache file whose save or load is in flight, or "" when none is. startSaver and
     * startLoader refuse a request for the same name until the matching receiver clears it, while
     * a request for a different name goes ahead.
     */
    private String savingFile, loadingFile;
    // URIs whose download was started by this instance and has not finished yet
    private Set<String> pendingUrls;

    // Maintain track of how many active downloads there are in case we
    // need to manually keep the service running in background
    private int activeDownloads;

    /**
     * Both sends the AudioCache.* result broadcasts and receives the helper services' broadcasts;
     * it is set in onCreate, so every broadcast method depends on onCreate having run.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * When non-null, it is told of each status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private StatusListener externalListener;

    /**
     * All four receivers are created and registered in onCreate and then unregistered and set to
     * null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Used to monitor current download progress using a notification
    private NotificationManager notificationManager;
    /**
     * Created on first use by getNotificationBuilder and shared by the foreground notification and
     * the progress updates, so a value set by one build carries over into the next unless it is
     * overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the active cache file, "" until loadFile sets it. Save and load commands use it when
     * they carry no file name, and startDownload stamps it on each download so that results can be
     * matched back to it.
     */
    String currentFile = "";
    /**
     * A cache file waiting to be loaded; when a save ends in any way, the saver receiver starts
     * its load and clears it.
     */
    private String queuedFile = "";

    /**
     * Attached to every map this service adopts, it turns the result of a deletion done by the map
     * into a DELETED broadcast or into an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri,toPath);
            } else {
                broadcastErrorWithMessage(fromUri,getString(R.string.unable_to_delete_file,toPath));
            }
        }
    };

    /**
     * Field initializers run in declaration order, and statusListener is declared further down, so
     * it is still null here; onCreate attaches it afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, not onBind, when clients bind again after all
     * of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must come before the receivers below, because they are registered on it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        // ConnectivityCheck keeps this as a static field, so the application context is used
        // rather than the service, which would be kept alive by the reference.
        ConnectivityCheck.context = getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward. The id "audio_cache" must match
        // the one used in getNotificationBuilder, and the low importance and the disabled lights,
        // vibration and badge keep progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            // Create the channel.
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }


        // Create a new cache map if we don't already have one
        if (cacheMap == null || cacheMap == AudioCacheMap.NULL) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        // Without this, status changes on the initial map would neither broadcast nor stamp
        // lastChangeTime, and saveIfChanged would never see them.
        cacheMap.statusListener = statusListener;

        // Create a background file download receiver
        if (downloaderReceiver == null) {
            // Registers for all five FileDownloader result actions. The category matches the
            // CATEGORY_DEFAULT those broadcasts are expected to carry.
            IntentFilter intentFilter = new IntentFilter("com.garnevia.laguadabandoffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garnevia.laguadabandoffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.garnevia.laguadabandoffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garnevia.laguadabandoffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garnevia.laguadabandoffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        // Create a cache saver receiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garnevia.laguadabandoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.garnevia.laguadabandoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.garnevia.laguadabandoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, intentFilter);
                // No save is in flight yet, so no file name is blocked in startSaver.
                savingFile = "";
            }
        }
        // Create a cache loader receiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garnevia.laguadabandoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.garnevia.laguadabandoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.garnevia.laguadabandoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.garnevia.laguadabandoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, intentFilter);
                // No load is in flight yet, so startLoader accepts any non-empty name.
                loadingFile = "";
            }
        }
        // Create a cache updater receiver
        if (updaterReceiver == null) {
            // The updater reports on downloads that belong to a cache file other than the active
            // one; see the DOWNLOADED branch of FileDownloaderReceiver.
            IntentFilter intentFilter = new IntentFilter("com.garnevia.laguadabandoffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.garnevia.laguadabandoffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.garnevia.laguadabandoffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do no work here, so their only effect is
        // that the service gets started, and onCreate runs if it was not already running.
        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {

            // With no file name in the intent, the command falls back to currentFile. If both are
            // empty, file stays null or "", and startSaver ignores it.
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if (file == null || file.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
            }

            // With ONLY_IF_CHANGED set, the save happens only when lastChangeTime is later than
            // lastSaveTime; without it, the save always starts, subject to the same-name check in
            // startSaver.
            final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasPendingChanges()) {
                save(file);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {

            // Same fallback to currentFile as for saves; startLoader ignores a null or empty name
            // and a name that is already loading.
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if (file == null || file.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
            }

            startLoader(file);

        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {

            // overwrite and autoplay default to false. The PendingIntent is kept only as a
            // carrier, and it is sent when the download finishes if autoplay is set.
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent extrasIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            startDownload(fromUri, overwrite, autoplay, extrasIntent);

        } else if (action.equals(ACTION_DELETE)) {

            // delete does nothing unless the URI is in the current cache and the device is
            // connected.
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            delete(fromUri);
        }

        /*
            START_STICKY: Use this mode with started services.
                This allows for the service to exist without pending
                intents so you will need to manually stop it when done.

            START_NOT_STICKY: Use this mode when you are only using your
                service to respond to pending intents.
         */
        return START_NOT_STICKY;
    }


    /**
     * Writes currentFile's map only if something changed since the last SAVED. It runs when the
     * last active download ends and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Unconditional save of the active map under the given name, still subject to startSaver's
     * checks.
     */
    final void save(final String file) {
        startSaver(file, cacheMap);
    }

    /**
     * The intent carries only the file name; the map is published in the static registry under
     * that name, where getMap returns it. savingFile is set before the start, so a second request
     * for the same name is dropped until the saver reports SAVED, CANCELLED or ERROR.
     * startForegroundService is used so the saver can be started while the app is in the
     * background.
     */
    private void startSaver(final String file, AudioCacheMap saveMap) {
        if (file != null && file.length() > 0 && saveMap != null && !file.equals(savingFile)) {
            final Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerMap(file,saveMap);
            saveIntent.putExtra(EXTRA_FILENAME, file);
            savingFile = file;
            ContextCompat.startForegroundService(AudioCacheService.this,saveIntent);
        }
    }


    /**
     * Uses a plain startService, and the loader reports back through AudioCacheLoaderReceiver.
     * Clearing queuedFile when it names this file stops the saver receiver from starting the same
     * load a second time.
     */
    final void startLoader(final String file) {
        if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            final Intent loadIntent = new Intent(AudioCacheService.this,AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME,file);
            loadingFile = file;
            startService(loadIntent);
            if (file.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }


    /**
     * A null map removes the entry, so registerMap(name, null) unregisters a name. A null or empty
     * name is ignored, and a registered name is overwritten by the newer map.
     */
    public static void registerMap(final String file, final AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(file,map);
                } else {
                    cacheRegistry.remove(file);
                }
            }
        }
    }


    /**
     * Returns null for an empty name, an unknown name or a registry that was never created;
     * callers use null to mean "not loaded yet".
     */
    public static AudioCacheMap getMap(final String file) {
        AudioCacheMap result = null;
        if (file != null && file.length() > 0 && cacheRegistry != null) {
            result = cacheRegistry.get(file);
        }
        return result;
    }


    /**
     * Makes file the active cache. If no map is registered under it, an empty map is created,
     * registered and made current right away, and a load is started to fill it. If a map is
     * registered, it is adopted instead. Either way currentFile becomes file, which future saves
     * and downloads use.
     */
    final void loadFile(final String file, final boolean copyExisting) {

        final AudioCacheMap newMap = getMap(file);

        if (newMap == null) {

            // The new empty map is active at once, so lookups made before the load completes see
            // an empty cache, not the previous file's entries.
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = statusListener;

            registerMap(file,cacheMap);

            startLoader(file);

        } else {

            // The registered map may have been built without this service's listeners, so they are
            // attached again before it becomes current.
            newMap.deleteListener = mapDeleteListener;
            newMap.statusListener = statusListener;

            // With copyExisting set, the outgoing map is passed to merge on the registered one
            // before the switch. This is skipped when they are the same object, which would
            // otherwise merge the map into itself.
            if (copyExisting && cacheMap != null && newMap != cacheMap) {
                newMap.merge(cacheMap);
            }

            cacheMap = newMap;
        }

        currentFile = file;
    }

    // The cache has changed since it was last saved
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }


    /**
     * Relays FileDownloader results into cacheMap, the pending bookkeeping and the AudioCache.*
     * broadcasts. A result is accepted when it was stamped with currentFile or when its URI is
     * tracked by the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String forFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

            // True only for downloads that startDownload stamped with the active cache file's
            // name; downloads stamped with another file's name, or with none, depend on isTracked.
            final boolean currentUpdate = (forFile != null && forFile.equals(currentFile));

            if ("com.garnevia.laguadabandoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                // Marks the item DOWNLOADING and records it as pending. pendingUrls is a set, so a
                // URI that startDownload already added is not counted twice.
                if (fromUri != null && fromUri.length() > 0 && (currentUpdate || cacheMap.isTracked(fromUri))) {

                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri,CacheItem.Status.DOWNLOADING);

                    addPending(fromUri);

                    // Re-broadcast as the service's own DOWNLOADING action, so clients only need
                    // to listen to AudioCache.* actions.
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(ACTION_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                    localBroadcast.sendBroadcast(downloadingIntent);
                }

            } else if ("com.garnevia.laguadabandoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {

                    // setDownloaded and the DOWNLOADED status go to the current map, and the
                    // status change stamps lastChangeTime, so the save that follows when the last
                    // download ends will write them.
                    if (currentUpdate || cacheMap.isTracked(fromUri)) {

                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri,CacheItem.Status.DOWNLOADED);

                        // The play intent came back inside the downloader's broadcast extras.
                        // CanceledException, raised when its creator has cancelled it, is
                        // swallowed, and the download still counts as done.
                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            // If autoplay was requested, send the user's intent to play
                            final PendingIntent extrasIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (extrasIntent != null) {
                                try {
                                    extrasIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Only change the active download count if this instance requested the download.
                        boolean updateCount = (currentUpdate || isPending(fromUri));

                        // Remove from this instance's pending list
                        if (pendingUrls != null) {
                            // The URI is removed after updateCount is computed, because isPending
                            // would be false once it is gone. The set is set to null when it
                            // empties, and addPending creates it again.
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // DOWNLOADED is broadcast whether or not this instance requested the
                        // download, as long as the item is current or tracked.
                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads started give activeDownloads 2. The first result
                        // drops it to 1 and the service stays in the foreground. The second drops
                        // it to 0, saves any changes and calls stopForeground(true), which also
                        // removes the progress notification. The clamp keeps the count from going
                        // below 0 on extra results.
                        if (updateCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // Leave foreground mode
                                stopForeground(true);
                            }
                        }
                    }


                    // For downloads that belong to another cache file, start the
                    // updater so that file records the download.
                    if (!currentUpdate) {

                        // This branch runs for every download not stamped with currentFile, so a
                        // URI that is also tracked by the current map is handled by both blocks.
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The updater needs the target cache file, the key and the path; if any of
                        // them is null or empty, the download is not recorded anywhere else.
                        if (forFile != null && !forFile.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            // All extras of the downloader broadcast are copied, including the
                            // autoplay flag and play intent, and then the three values are written
                            // under the EXTRA_AUDIO_CACHE_FILENAME, EXTRA_KEY and EXTRA_PATH keys
                            // that the updater reads. Its result comes back to
                            // AudioCacheUpdaterReceiver.
                            final Intent updater = new Intent("com.garnevia.laguadabandoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra(EXTRA_AUDIO_CACHE_FILENAME, forFile);
                            updater.putExtra(EXTRA_KEY, fromUri);
                            updater.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this,updater);
                        }
                    }
                }

            } else if ("com.garnevia.laguadabandoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // Updates only the notification; the cache map and the broadcasts are not touched
                // by progress.
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (currentUpdate || cacheMap.isTracked(fromUri))) {

                    // A missing extra reads as 0. setProgress takes int values, so both byte
                    // counts are cast.
                    final long progressBytes = intent.getLongExtra("com.garnevia.laguadabandoffline.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.garnevia.laguadabandoffline.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String filename = "";
                    if (toPath != null) {
                        // Shows the last path segment, trying '/' first and then '\'. For example
                        // "/files/audio/track01.mp3" shows "track01.mp3", and a path with neither
                        // separator is shown whole.
                        int filenameStart = toPath.lastIndexOf('/');
                        if (filenameStart < 0) {
                            filenameStart = toPath.lastIndexOf('\\');
                        }
                        if (filenameStart >= 0) {
                            filename = toPath.substring(filenameStart + 1);
                        } else {
                            filename = toPath;
                        }
                    }

                    // The shared builder keeps this text and progress until startDownload resets
                    // the text to "" for the next download.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place and no second one appears.
                    notificationManager.notify(R.id.audio_download_notification,notification);

                }

            } else if ("com.garnevia.laguadabandoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (currentUpdate || cacheMap.isTracked(fromUri))) {

                    // Only the status changes here; no AudioCache CANCELLED broadcast is sent, so
                    // clients learn of the cancellation through STATUS_CHANGE.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // Only change the active download count if this instance requested the download.
                    if (currentUpdate || isPending(fromUri)) {
                        // Remove from this instance's pending list
                        if (pendingUrls != null) {
                            // Same bookkeeping as a finished download: the URI leaves the pending
                            // set, and the last outstanding download triggers a save and leaves
                            // the foreground. Unlike DOWNLOADED, isPending is checked before the
                            // removal, in the same condition.
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Leave foreground mode
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.garnevia.laguadabandoffline.FileDownloader.broadcast.ERROR".equals(action)) {

                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (currentUpdate || cacheMap.isTracked(fromUri))) {

                    // The item is marked ERROR before anything is broadcast, so a client reacting
                    // to ACTION_ERROR finds the status already set.
                    cacheMap.setStatus(fromUri,CacheItem.Status.ERROR);

                    final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    // With a message, the error names the URI in EXTRA_FILE; without one,
                    // broadcastError sends EXTRA_FILE as "", so that error cannot be tied to a
                    // URI.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction(ACTION_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra(EXTRA_FILE, fromUri);
                        localBroadcast.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Only change the active download count if this instance requested the download.
                    if (currentUpdate || isPending(fromUri)) {
                        // Remove from this instance's pending list
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // The ERROR path ends an active download in the same way as DOWNLOADED and
                        // CANCELLED do.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Leave foreground mode
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Results are acted on only for the name in savingFile, so results for other names are
     * ignored. SAVED, CANCELLED and ERROR each clear savingFile and start queuedFile's load if one
     * is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.garnevia.laguadabandoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String savedFile = intent.getStringExtra(EXTRA_FILENAME);
                if (savedFile != null && savedFile.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime, so after a cancelled or failed
                    // save, hasPendingChanges still reports the changes.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(savedFile);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }

            } else if ("com.garnevia.laguadabandoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String savedFile = intent.getStringExtra(EXTRA_FILENAME);
                if (savedFile != null && savedFile.equals(savingFile)) {
                    broadcastCancelled(savedFile);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }

            } else if ("com.garnevia.laguadabandoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String savedFile = intent.getStringExtra(EXTRA_FILENAME);
                if (savedFile != null && savedFile.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }

            }
        }
    }

    /**
     * Handles loader results in two modes, chosen by MERGE_AND_DELETE. Without it, a loaded file
     * becomes active only if it is still currentFile. With it, another cache file's map is folded
     * into the active one, and that file is then deleted and marked not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            boolean completed = false;

            if ("com.garnevia.laguadabandoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String loadedFile = intent.getStringExtra(EXTRA_FILENAME);
                if (loadedFile != null && loadedFile.length() > 0) {

                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

                        if (loadedFile != null && loadedFile.length() > 0) {

                            // Make sure the loaded file is *not* the active file
                            if (!loadedFile.equals(currentFile)) {

                                // Get old cacheMap for deletion / merge
                                AudioCacheMap existing = getMap(loadedFile);

                                // A merge happens only when the loader registered a map under
                                // loadedFile. Without one, nothing changes, completed stays false
                                // and no LOADED is broadcast.
                                if (existing != null) {
                                    existing.deleteListener = mapDeleteListener;
                                    existing.statusListener = statusListener;

                                    // The current map is handed to merge on the loaded map, and
                                    // the loaded map then becomes current and is registered under
                                    // currentFile. From then on currentFile names the combined
                                    // entries.
                                    if (existing != cacheMap && cacheMap != null) {
                                        existing.merge(cacheMap);
                                    }

                                    cacheMap = existing;

                                    registerMap(currentFile,cacheMap);

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The delete runs as an asynchronous task,
                                    // and its result is ignored.
                                    final File file = getFileStreamPath(loadedFile);
                                    String path = file.getAbsolutePath();

                                    if (file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean result) {
                                                // no-op
                                            }
                                        }).execute(path);
                                    }

                                    // Records the merged file's name in preferences so that
                                    // isMarkedNotFound reports it.
                                    markNotFound(AudioCacheService.this, loadedFile);

                                    // Clear out the map and unregister
                                    if (loadedFile != null && loadedFile.length() > 0 && cacheRegistry != null) {
                                        // The old name is removed from the registry, so
                                        // getMap(loadedFile) now returns null while the map itself
                                        // stays registered under currentFile.
                                        cacheRegistry.remove(loadedFile);
                                    }
                                    completed = true;
                                }
                            }
                        }
                        if (completed) {
                            // The merged map differs from the last save, so the change is stamped
                            // for the next saveIfChanged to write under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFile);
                        }

                    } else {
                        // loadingFile is cleared only after loadFile. If loadFile finds no
                        // registered map and calls startLoader for the same name, that request is
                        // refused while the name is still in loadingFile.
                        if (loadedFile.equals(currentFile)) {
                            loadFile(loadedFile, true);
                            if (loadedFile.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFile);
                            loadingFile = "";
                        } else if (loadedFile.equals(loadingFile)) {
                            // Its load is over all the same, so the file can be loaded again.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.garnevia.laguadabandoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in flight is reported as cancelled; loadingFile is cleared so the
                // same file can be requested again.
                final String loadedFile = intent.getStringExtra(EXTRA_FILENAME);
                if (loadedFile != null && loadedFile.equals(loadingFile)) {
                    broadcastCancelled(loadedFile);
                    loadingFile = "";
                }

            } else if ("com.garnevia.laguadabandoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a missing file is marked not found, and markNotFound ignores a
                // null name. Otherwise a missing active load becomes a generic error with
                // EXTRA_FILE "".
                final String loadedFile = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // We attempted to merge a deleted audio file, so we're done with it
                    markNotFound(AudioCacheService.this, loadedFile);
                } else {

                    if (loadedFile != null && loadedFile.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }

                }

            } else if ("com.garnevia.laguadabandoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // In merge mode loadingFile is left as it is, since merge loads are not matched
                // against it.
                final String loadedFile = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Errors while merging are ignored
                } else {

                    if (loadedFile != null && loadedFile.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }

                }

            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which records downloads in a cache file other than the
     * active one. Only URIs still in pendingUrls change the active download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.garnevia.laguadabandoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // The updater reports the URI under EXTRA_KEY and the path under EXTRA_PATH, the
                // same keys the DOWNLOADED branch wrote into its intent.
                final String fromUri = intent.getStringExtra(EXTRA_KEY);

                if (fromUri != null && fromUri.length() > 0) {

                    final String toPath = intent.getStringExtra(EXTRA_PATH);

                    // Autoplay is handled here for downloads that went through the updater; the
                    // same swallowed CanceledException rule applies as in the downloader receiver.
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        // If autoplay was requested, send the user's intent to play
                        final PendingIntent extrasIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (extrasIntent != null) {
                            try {
                                extrasIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED. Only a pending URI also leaves the
                    // pending set and decrements activeDownloads, which can end foreground mode.
                    if (isPending(fromUri)) {

                         if (pendingUrls != null) {
                             pendingUrls.remove(fromUri);
                             if (pendingUrls.isEmpty()) {
                                 pendingUrls = null;
                             }
                         }

                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Leave foreground mode
                            stopForeground(true);
                        }
                    } else {
                         broadcastDownloaded(fromUri, toPath);
                    }
                }

            } else if ("com.garnevia.laguadabandoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // A cancelled update sends no broadcast; it only releases the pending slot and,
                // for the last one, saves and leaves the foreground.
                final String fromUri = intent.getStringExtra(EXTRA_KEY);

                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    // Remove from this instance's pending list
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        // Leave foreground mode
                        stopForeground(true);
                    }
                }

            } else if ("com.garnevia.laguadabandoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error is treated like a cancellation: no broadcast, only the pending
                // bookkeeping.
                final String fromUri = intent.getStringExtra(EXTRA_KEY);

                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    // Remove from this instance's pending list
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        // Leave foreground mode
                        stopForeground(true);
                    }
                }
            }
        }
    }


    /**
     * Broadcast when an individual file finished downloading
     *
     * @param fromUri
     * @param toPath
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        // Sent for downloads finished directly and for those recorded through the updater.
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Broadcast when the load of an audio cache completed
     *
     * @param file
     */
    final void broadcastLoaded(final String file) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Broadcast when the save or load of an audio cache was cancelled
     *
     * @param file
     */
    final void broadcastCancelled(final String file) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Broadcast when a cached file was deleted
     *
     * @param fromUri
     * @param filename
     */
    final void broadcastDeleted(final String fromUri, final String filename) {
        // The deleted file's path goes under EXTRA_TO_PATH, the same key download broadcasts use
        // for the target path.
        final Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,fromUri);
        intent.putExtra(EXTRA_TO_PATH, filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Broadcast when an error occurs
     *
     */
    final void broadcastError() {
        // Carries EXTRA_FILE as "", so listeners cannot tell which item failed;
        // broadcastErrorWithMessage uses the same action with a URI and a message.
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE,"");
        localBroadcast.sendBroadcast(intent);
    }


    /**
     * Broadcast with a custom error message when an error occurs
     *
     */
    final void broadcastErrorWithMessage(String fromUri, final String errorMessage) {
        // Same ACTION_ERROR as broadcastError, so listeners tell the two apart by whether
        // EXTRA_ERROR_MESSAGE is present.
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE,errorMessage);
        intent.putExtra(EXTRA_FILE,fromUri);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Broadcast when the save of an audio cache completed
     *
     * @param filename
     */
    final void broadcastSaved(final String filename) {
        // Sent only from the saver receiver, after lastSaveTime has been stamped.
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Receivers are unregistered before the final save, so its SAVED result is never received by
     * this instance. savingFile is reset first, so an earlier save of currentFile still in flight
     * does not make startSaver refuse this one.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver registers the map under currentFile, so the saver can still reach it through
        // the static registry after cacheMap is set to null below.
        saveIfChanged();
        // Listeners are detached because the map can stay in the static registry after this
        // service is gone, and later changes must not call into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Created on demand because the receivers set the set to null whenever it empties.
     */
    private void addPending(final String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Null-safe: false for a null URI or when nothing is pending.
     */
    final boolean isPending(final String fromUri) {
        return  (pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri));
    }

    /**
     * Download a file without overwriting an existing file unless the existing file is missing.
     *
     * @param fromUri       A source from which to obtain a media file
     * @return True if the download started successfully or already exists or is pending, false otherwise
     */
    public final boolean download(String fromUri) {
        // No autoplay and no play intent; it returns the same value as startDownload.
        return startDownload(fromUri,false,false,null);
    }

    /**
     * Built once. The "audio_cache" channel id matches onCreate and is ignored before Android O.
     * Ongoing and only-alert-once keep the progress notification from being dismissed or
     * re-alerting on every update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Download a file that may or may not overwrite an existing file depending on the "overwrite" option.
     *
     * @param fromUri       The source from which to obtain a audio file
     * @param overwrite     Set true if re-downloading the audio file, even if a valid file is already in cache
     * @param autoplay      Set TRUE if the app has intentionally requested this download to begin playback immediately when complete
     * @param playIntent    Optional custom intent to be sent when file has completed downloading. Typically used
     *                      to notify your activity that the user's requested download to play is completed
     *                      and should begin playback. This is not used unless "autoplay" is set true.
     * @return True if the download started successfully or already exists or is pending, false otherwise
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {

        // Starts with the pending check, so a repeat request returns true even when cacheMap is
        // null or the URI is empty.
        boolean result = false;

        // Avoid duplicate requests if a download is already pending for the ID
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Perform the following checks if not overwriting an existing file
            if (!overwrite && cacheMap.isInCache(fromUri)) {

                final String toPath = cacheMap.getFilePath(fromUri);
                final File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri,CacheItem.Status.READY);
                    final Intent intent = new Intent();
                    intent.setAction(ACTION_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, toPath);
                    localBroadcast.sendBroadcast(intent);
                    result = true;
                }

            }

            if (!result) {
                // Offline, nothing changes and false is returned; no status is set and nothing is
                // queued.
                if (ConnectivityCheck.isConnected()) {
                    cacheMap.setStatus(fromUri,CacheItem.Status.QUEUED);

                    // The directory is created if missing; the mkdirs result is not checked.
                    final File syncDir = new File(cacheMap.getDirectory());
                    syncDir.mkdirs();

                    // A fresh path is made and stored in the map before the intent is built, so
                    // the intent reads it back from the map and the map and the downloader agree
                    // on the target.
                    final String toPath = cacheMap.createFilePath(fromUri);

                    cacheMap.setFilePath(fromUri, toPath);

                    final Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra(EXTRA_FROM_URI, fromUri);
                    i.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                    i.putExtra(EXTRA_FILE_ACCEPT_HEADER, "audio/*");
                    i.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // Stamping currentFile lets the receiver route the result: a match updates the
                    // active map, and any other name goes through AudioCacheUpdater to that file.
                    i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                    i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (playIntent != null) {
                        i.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
                    }
                    i.putExtra(EXTRA_OVERWRITE, true); // We already perform this logic here, so no need for FileDownload to perform it
                    final ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

                    startService(i);
                    // Put the service in foreground mode until the downloads finish
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Each started download adds one to the count and calls startForeground again
                    // with the same id, which replaces the notification. The text is reset to ""
                    // so the previous file name is not shown.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    // Added only after the start, so an earlier failure leaves nothing pending;
                    // the later DOWNLOADING broadcast adds the same URI again without effect.
                    addPending(fromUri);
                    result = true;
                }
            }
        }
        return result;

    }

    /**
     * Remove an item from the cache, deleting its file, if any
     *
     * @param fromUri
     * @return True if the item was in the cache, false otherwise
     */
    public final boolean delete(final String fromUri) {
        // Returns true whenever the URI is in the current cache and the device is connected, even
        // when the path is empty or the asynchronous delete later fails.
        boolean result = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && ConnectivityCheck.isConnected()
                && cacheMap.isInCache(fromUri)) {

            final String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    // When the file exists, the map update and the DELETED broadcast wait for the
                    // delete task, and a failure becomes an error whose message names the path.
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(fromUri,false);
                                cacheMap.setStatus(fromUri,CacheItem.Status.READY);
                                broadcastDeleted(fromUri,path);
                            } else {
                                broadcastErrorWithMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fileDeleteTask.execute(path);
                } else {
                    // A missing file needs no deletion, so the item is reset at once and no
                    // DELETED broadcast is sent.
                    cacheMap.setDownloaded(fromUri,false);
                    cacheMap.setStatus(fromUri,CacheItem.Status.READY);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Without a map it returns CacheItem.empty(), not null.
     */
    public final CacheItem getItem(final String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isTracked(final String fromUri) {
        if (cacheMap != null) {
            return  cacheMap.isTracked(fromUri);
        }
        return false;
    }

    public final boolean isInCache(final String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isInCache(fromUri);
        }
        return false;
    }

    /**
     * The pinned flag is stored through setDownloaded.
     */
    public final void setPinned(final String fromUri, final boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, pinned);
        }
    }

    public final void setProgress(final String fromUri, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(final String fromUri, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * The path of a cache record's file name in the cache map's directory.
     */
    public final String getCacheFilePath(final String fileName) {
        // Joins the map's directory with the name, for example "/files/audio" and "track01.mp3"
        // give "/files/audio/track01.mp3". Unlike the methods around it, it requires cacheMap to
        // be non-null.
        return new File(cacheMap.getDirectory(), fileName).getPath();
    }

    public final String getFilePath(final String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        // Without a map it returns "", not null.
        return "";
    }


    private static void markNotFound(Context context, String loadedFile) {
        if (loadedFile != null && loadedFile.length() > 0) {
            // The key is the prefix plus the name, so "library" is stored as "notfound_library".
            // apply writes asynchronously, and a null or empty name is ignored.
            final SharedPreferences prefs = context.getSharedPreferences(NOTFOUND_PREFS_NAME,MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    final String key = NOTFOUND_PREFIX + loadedFile;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    static boolean isMarkedNotFound(Context context, String loadedFile) {
        // A null name is not allowed, because length() is called on it; an empty name, or one
        // never marked, returns false.
        if (loadedFile.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(NOTFOUND_PREFS_NAME,MODE_PRIVATE);
            if (prefs != null) {
                final String key = NOTFOUND_PREFIX + loadedFile;
                return prefs.getBoolean(key, false);
            }
        }
        return false;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    // Status listener
    ///////////////////////////////////////////////////////////////////////////////////////////
    private StatusListener statusListener = new StatusListener() {
        // Each status change stamps lastChangeTime, broadcasts STATUS_CHANGE with the enum's name
        // and the URI under EXTRA_FILE, and then forwards the change to externalListener if one is
        // set.
        @Override
        public final void onStatusChanged(String fromUri, final CacheItem.Status status) {
            // A status change marks the cache as changed since the last save
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its name string, which Status.valueOf turns back into the
            // enum.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, fromUri);
            localBroadcast.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(fromUri,status);
            }
        }
    };


    ///////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////////////////////

    public static final String ACTION_START = "com.garnevia.laguadabandoffline.AudioCache.action.START"; // Init commands
    /**
     * Names containing ".action." are commands handled by onStartCommand; names containing
     * ".broadcast." are results this service sends through localBroadcast.
     */
    public static final String ACTION_DOWNLOAD = "com.garnevia.laguadabandoffline.AudioCache.action.DOWNLOAD"; // Download commands
    public static final String ACTION_DOWNLOADED = "com.garnevia.laguadabandoffline.AudioCache.broadcast.DOWNLOADED"; // Download result broadcasts
    public static final String ACTION_DELETE = "com.garnevia.laguadabandoffline.AudioCache.action.DELETE"; // Delete commands
    public static final String ACTION_DELETED = "com.garnevia.laguadabandoffline.AudioCache.broadcast.DELETED"; // Delete result broadcasts
    public static final String ACTION_LOAD_CACHE = "com.garnevia.laguadabandoffline.AudioCache.action.LOAD_CACHE"; // Data commands
    public static final String ACTION_LOADED = "com.garnevia.laguadabandoffline.AudioCache.broadcast.LOADED"; // Data broadcasts
    public static final String ACTION_SAVE_CACHE = "com.garnevia.laguadabandoffline.AudioCache.action.SAVE_CACHE"; // Data commands
    public static final String ACTION_SAVED = "com.garnevia.laguadabandoffline.AudioCache.broadcast.SAVED"; // Data broadcasts
    /**
     * Sent for a cancelled save or load of the file held in savingFile or loadingFile; cancelled
     * downloads show only through STATUS_CHANGE.
     */
    public static final String ACTION_CANCELLED = "com.garnevia.laguadabandoffline.AudioCache.broadcast.CANCELLED"; // Broadcasts when a save / load is cancelled
    public static final String ACTION_ERROR = "com.garnevia.laguadabandoffline.AudioCache.broadcast.ERROR"; // Broadcasts when a save / load / download had an error
    public static final String ACTION_DOWNLOADING = "com.garnevia.laguadabandoffline.AudioCache.broadcast.DOWNLOADING"; // Broadcasts when download is starting
    public static final String ACTION_ALREADY_IN_CACHE = "com.garnevia.laguadabandoffline.AudioCache.broadcast.ALREADY_IN_CACHE"; // Broadcasts when download is attempting while file is already in the cache
    public static final String ACTION_STATUS_CHANGE = "com.garnevia.laguadabandoffline.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Accepted by onStartCommand, where it does no work beyond starting the service.
     */
    public static final String ACTION_SET_ITEM = "com.garnevia.laguadabandoffline.AudioCache.action.SET_ITEM";


    /**
     * KEY and PATH are the keys AudioCacheUpdater uses for the URI and the file path, in the
     * intent it receives and in its SAVED broadcast.
     */
    public static final String EXTRA_KEY = "com.garnevia.laguadabandoffline.extra.KEY";
    public static final String EXTRA_FILENAME = "com.garnevia.laguadabandoffline.extra.FILENAME";
    /**
     * Despite its name, it carries the source URI in ERROR and STATUS_CHANGE broadcasts, or "" for
     * generic errors.
     */
    public static final String EXTRA_FILE = "com.garnevia.laguadabandoffline.extra.FILE";
    /**
     * Set on loader results to tell a merge-and-delete load apart from a normal load of the active
     * file.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.garnevia.laguadabandoffline.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.garnevia.laguadabandoffline.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_STATUS = "com.garnevia.laguadabandoffline.extra.STATUS";
    public static final String EXTRA_FROM_URI = "com.garnevia.laguadabandoffline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.garnevia.laguadabandoffline.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.garnevia.laguadabandoffline.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUTOPLAY = "com.garnevia.laguadabandoffline.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.garnevia.laguadabandoffline.extra.AUTOPLAY_INTENT";
    /**
     * The cache file a download belongs to; the downloader receiver compares it with currentFile
     * to choose how the result is recorded.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garnevia.laguadabandoffline.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_OVERWRITE = "com.garnevia.laguadabandoffline.extra.OVERWRITE";
    public static final String EXTRA_PATH = "com.garnevia.laguadabandoffline.extra.PATH";
    public static final String EXTRA_FILE_ACCEPT_HEADER = "com.garnevia.laguadabandoffline.extra.ACCEPT_HEADER";
    public static final String EXTRA_TIMESTAMP = "com.garnevia.laguadabandoffline.extra.TIMESTAMP";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.garnevia.laguadabandoffline.extra.UNACCEPTABLE_MIME_TYPES";



}
