/*
 * Exercises the app's download cache end to end under Robolectric. setUp starts an HTTP server on
 * a free local port and builds an AppHost whose service instances the tests share. It records each
 * request in fetched and each downloader or cache broadcast in heard. Each test drives the
 * screen's row context menu, the cache service or FileDownloader, lets host.settle deliver started
 * intents and run loopers and tasks, then checks cache state, files on disk, requests made and
 * broadcasts heard.
 */
package com.garnevia.laguadabandoffline;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The download cache through the screen's context menu, AudioCacheService and FileDownloader,
 * against a server on 127.0.0.1 that serves bytes made here ("/slow..." waits for release,
 * "/gone..." answers 404, "....html" is text/html).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P prefixes the app's action and extra names; FD prefixes FileDownloader's actions and
     * broadcasts.
     */
    private static final String P = "com.garnevia.laguadabandoffline.", FD = P + "FileDownloader.";
    /**
     * 3 << 20 is 3,145,728 bytes.
     */
    private final byte[] body = new byte[3 << 20]; // past FileDownloader's 2 MiB progress step
    /**
     * Each latch opens once: after release the server stops waiting, so a later /slow request in
     * the same test is served at once.
     */
    private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * Server handler threads add to this while the test thread reads it.
     */
    private final List<String> fetched = new CopyOnWriteArrayList<>(); // path and Accept header of each request
    private final List<String> heard = new ArrayList<>(); // local broadcasts: "FileDownloader.ERROR <uri>" etc.
    private HttpServer server;
    private AppHost host;
    private AudioCacheService cache;
    private ActivityController<Audio501324> controller;
    private Audio501324 screen;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same body on every run; tests compare downloaded files with it
        // byte for byte.
        new Random(6).nextBytes(body);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A request without an Accept header is recorded as "<path> null".
            fetched.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            try {
                if (path.startsWith("/slow")) {
                    requested.countDown();
                    // The wait is bounded so a handler is not left blocked forever; tearDown also
                    // opens this latch.
                    release.await(20, TimeUnit.SECONDS);
                }
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // A 404 still carries the full body and length; only the status depends on the
                // path.
                exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception clientLeft) {
            }
            // Reached even when writing failed because the client stopped reading, so every
            // exchange is closed.
            exchange.close();
        });
        server.start();
        host = new AppHost();
        // host.service returns one instance per class, so this is the same cache service the app
        // binds to and starts.
        cache = host.service(AudioCacheService.class);
        listen(intent -> heard.add(intent.getAction().substring(P.length()).replace("broadcast.", "") + " "
                + intent.getStringExtra(P + "extra.FROM_URI")), FD + "broadcast.DOWNLOADING", FD + "broadcast.PROGRESS",
                FD + "broadcast.DOWNLOADED", FD + "broadcast.CANCELLED", FD + "broadcast.ERROR", AudioCacheService.ACTION_DOWNLOADED,
                AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_ALREADY_IN_CACHE);
    }

    /**
     * Registers on the app's LocalBroadcastManager, which AppHost clears for each test, so
     * receivers do not carry over between tests.
     */
    private void listen(Consumer<Intent> receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        // With this category, broadcasts that carry CATEGORY_DEFAULT match as well; broadcasts
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.accept(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opened before stopping so a handler still blocked on a /slow request can finish.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds the entry heard records for a FileDownloader broadcast of the path.
     */
    private String fd(String broadcast, String path) {
        return "FileDownloader." + broadcast + " " + url(path);
    }

    /** Opens the screen on a saved expandable playlist of the URLs. */
    private void open(String... urls) throws Exception {
        JSONArray items = new JSONArray();
        for (String url : urls) {
            items.put(new JSONObject().put("url", url).put("title", url).put("trackType", "AUDIO"));
        }
        // Each URL is also its item's title; savedAt is the current time.
        AppHost.writePlaylistFile(host.app, System.currentTimeMillis(), items);
        // setup takes the screen through create, start and resume; settle then delivers the
        // service starts that caused.
        controller = Robolectric.buildActivity(Audio501324.class).setup();
        screen = controller.get();
        host.settle();
    }

    /** The row's context menu entry of the group, or null. */
    private MenuItem entry(int row, int group) {
        return AppHost.contextMenuEntry(screen, row, group);
    }

    private void select(int row, int group) {
        assertTrue(screen.onContextItemSelected(entry(row, group)));
    }

    /** Hands the next started intent to FileDownloader without waiting for its worker. */
    private void toDownloader() {
        // Takes the intent off the started-services queue, so settle will not deliver it again,
        // and passes start id 1 so the test can keep going while the worker runs.
        host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
    }

    /**
     * TO_PATH may name a folder or a file; the tests below use both.
     */
    private Intent fetch(String path, File to, long timestamp) {
        return new Intent(host.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url(path))
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putExtra(P + "extra.TO_PATH", to.getPath()).putExtra(P + "extra.TIMESTAMP", timestamp);
    }

    /**
     * With no FROM_URI or TIMESTAMP, as one test sends it, the intent is a bare cancel.
     */
    private Intent cancel(String path, long timestamp) {
        return new Intent(FD + "action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url(path)).putExtra(P + "extra.TIMESTAMP", timestamp);
    }

    /**
     * A map saved under the screen's old file name must be merged into the shared
     * "audio_cache.dat" on open, after which the old file is deleted and marked not found.
     */
    @Test
    public void opensSharedCacheAndMergesOldFileOnce() throws Exception {
        String url = url("/a.mp3");
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath(url, old.createFilePath(url));
        old.setDownloaded(url, true);
        new File(old.getDirectory()).mkdirs();
        new File(old.getFilePath(url)).createNewFile();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        old.writeTo(host.app, "Audio501324_cache.dat");
        open(url);
        assertEquals("audio_cache.dat", cache.currentFile);
        assertTrue(cache.isInCache(url));
        assertFalse(host.app.getFileStreamPath("Audio501324_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio501324_cache.dat"));
    }

    /**
     * shown captures the download notification at each PROGRESS broadcast while the cache is in
     * the foreground with it. Its maximum must equal the body length announced by the server, and
     * the foreground must end once the file is complete.
     */
    @Test
    public void downloadLandsInCacheWithProgressInForeground() throws Exception {
        String url = url("/a.mp3");
        open(url);
        List<Notification> shown = new ArrayList<>();
        listen(intent -> {
            if (!shadowOf(cache).isForegroundStopped()
                    && shadowOf(cache).getLastForegroundNotificationId() == R.id.audio_download_notification) {
                shown.add(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification));
            }
        }, FD + "broadcast.PROGRESS");
        select(0, 12);
        host.settle();
        File file = new File(cache.getFilePath(url));
        assertEquals(cache.cacheMap.getDirectory(), file.getParent());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isInCache(url));
        assertEquals(asList("/a.mp3 audio/*"), fetched);
        assertEquals(body.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // After the download the row offers group 15 in place of group 12.
        assertNull(entry(0, 12));
        assertNotNull(entry(0, 15));
    }

    /**
     * Registering media info for the path the cache will create lets Robolectric's player prepare
     * that local file; the row must then play from it rather than stream.
     */
    @Test
    public void downloadAndPlayPlaysRowFromItsFile() throws Exception {
        String url = url("/b.mp3");
        open(url("/x.mp3"), url);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.cacheMap.createFilePath(url)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        select(1, 11);
        host.settle();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(url, player.getCurrentItem().url);
        assertFalse(player.isStreaming());
    }

    /**
     * The download is held at the server so the cancel arrives while it runs: both intents go
     * straight to FileDownloader, and idling the main looper applies the DOWNLOADING broadcast
     * before the cancel is selected.
     */
    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String url = url("/slow.mp3");
        open(url);
        select(0, 12);
        toDownloader();
        assertTrue(requested.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(url).status);
        select(0, 13);
        toDownloader();
        // Lets the blocked request send its body only after the cancel has been delivered.
        release.countDown();
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Exactly one CANCELLED and no ERROR for the interrupted download.
        assertEquals(1, Collections.frequency(heard, fd("CANCELLED", "/slow.mp3")));
        assertFalse(heard.contains(fd("ERROR", "/slow.mp3")));
        // Downloaded again, the part the cancel left is replaced by the whole file.
        select(0, 12);
        host.settle();
        assertArrayEquals(body, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
    }

    /**
     * The cached file must be gone from storage and from the cache, with a DELETED broadcast for
     * its URL.
     */
    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String url = url("/a.mp3");
        open(url);
        select(0, 12);
        host.settle();
        File file = new File(cache.getFilePath(url));
        select(0, 19);
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache.isInCache(url));
        assertTrue(heard.contains("AudioCache.DELETED " + url));
    }

    /**
     * Group 18 has no entry until the item has a progress; selecting it then sets progress back to
     * 0.
     */
    @Test
    public void restartResetsResumePosition() throws Exception {
        String url = url("/a.mp3");
        open(url);
        assertNull(entry(0, 18));
        cache.setProgress(url, 5000);
        select(0, 18);
        assertEquals(0, cache.getItem(url).progress);
    }

    /**
     * With no active network the second row must not become tracked, and asking to download the
     * cached URL again must make no request and broadcast ALREADY_IN_CACHE instead.
     */
    @Test
    public void offlineRefusedAndCachedReportedAlreadyInCache() throws Exception {
        String cached = url("/a.mp3"), other = url("/b.mp3");
        open(cached, other);
        select(0, 12);
        host.settle();
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        select(1, 12);
        assertTrue(cache.download(cached));
        host.settle();
        assertEquals(1, fetched.size());
        assertFalse(cache.isTracked(other));
        assertTrue(heard.contains("AudioCache.ALREADY_IN_CACHE " + cached));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /**
     * gone has a file path and a pin but no file, while kept is DOWNLOADED with an empty file on
     * storage. Stopping and restarting the screen must drop gone and keep kept.
     */
    @Test
    public void reconnectReconcilesWithFilesOnStorage() throws Exception {
        String gone = url("/gone.mp3"), kept = url("/kept.mp3");
        open(gone, kept);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache.cacheMap.setFilePath(gone, cache.cacheMap.createFilePath(gone));
        cache.setPinned(gone, true);
        cache.cacheMap.setFilePath(kept, cache.cacheMap.createFilePath(kept));
        cache.setStatus(kept, CacheItem.Status.DOWNLOADED);
        File file = new File(cache.getFilePath(kept));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        controller.stop().restart();
        host.settle();
        assertFalse(cache.isInCache(gone));
        assertTrue(cache.isInCache(kept));
    }

    /**
     * The download is requested while other.dat is loaded. open settles it, and it must land in
     * other.dat through AudioCacheUpdater, not in the screen's active map.
     */
    @Test
    public void downloadTaggedWithOtherFileIsRecordedThere() throws Exception {
        String url = url("/a.mp3");
        cache.loadFile("other.dat", false);
        assertTrue(cache.download(url));
        open(url("/x.mp3"));
        assertFalse(cache.isTracked(url));
        assertTrue(AudioCacheMap.readFrom(host.app, "other.dat").isInCache(url));
        assertTrue(heard.contains("AudioCache.DOWNLOADED " + url));
        assertNotNull(shadowOf(host.service(AudioCacheUpdater.class)).getLastForegroundNotification());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /**
     * Three requests with a duplicate URL make two fetches. foreground records, at each DOWNLOADED
     * broadcast, whether the cache is still in the foreground: true after the first, false after
     * the last.
     */
    @Test
    public void foregroundUntilLastPendingDownloadEnds() {
        List<Boolean> foreground = new ArrayList<>();
        listen(intent -> foreground.add(!shadowOf(cache).isForegroundStopped()), AudioCacheService.ACTION_DOWNLOADED);
        assertTrue(cache.download(url("/a.mp3")));
        assertTrue(cache.download(url("/b.mp3")));
        assertTrue(cache.download(url("/a.mp3")));
        host.settle();
        assertEquals(2, fetched.size());
        assertEquals(asList(true, false), foreground);
    }

    /**
     * page.html is served as text/html and gone.mp3 answers 404. Each must end in ERROR, leave no
     * file and bring a FileDownloader ERROR broadcast.
     */
    @Test
    public void refusedMimeTypeAndHttpErrorEndInError() {
        cache.download(url("/page.html"));
        cache.download(url("/gone.mp3"));
        host.settle();
        for (String path : asList("/page.html", "/gone.mp3")) {
            assertEquals(CacheItem.Status.ERROR, cache.getItem(url(path)).status);
            assertFalse(new File(cache.getFilePath(url(path))).exists());
            assertTrue(heard.contains(fd("ERROR", path)));
        }
    }

    /**
     * Saves a map through ACTION_SAVE_CACHE, which must run AudioCacheSaver in the foreground, and
     * reads it back. The path "/somewhere/a.mp3" must come back as the file name "a.mp3".
     */
    @Test
    public void savedMapLoadsBack() throws Exception {
        String url = url("/a.mp3");
        cache.loadFile("rt.dat", false);
        cache.cacheMap.setFilePath(url, "/somewhere/a.mp3");
        cache.setPinned(url, true);
        cache.setStatus(url, CacheItem.Status.PAUSED);
        cache.setProgress(url, 4321);
        host.app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "rt.dat"));
        host.settle();
        assertNotNull(shadowOf(host.service(AudioCacheSaver.class)).getLastForegroundNotification());
        // With null registered for rt.dat, the load below reads the saved file.
        AudioCacheService.registerMap("rt.dat", null);
        cache.loadFile("rt.dat", false);
        host.settle();
        CacheItem item = cache.getItem(url);
        assertEquals(asList("a.mp3", true, CacheItem.Status.PAUSED, 4321), asList(item.fileName, item.cached, item.status, item.progress));
        heard.clear();
        // An empty file must fail to load, with ERROR broadcast and no URI.
        host.app.getFileStreamPath("bad.dat").createNewFile();
        cache.loadFile("bad.dat", false);
        host.settle();
        assertTrue(heard.contains("AudioCache.ERROR null"));
        // A file other than the active one loads into its own map, as often as it is asked for.
        AudioCacheMap other = new AudioCacheMap(null);
        // other.dat is rewritten with one more URL each round and loaded again, so the second
        // round checks that a second load sees /c.mp3.
        for (String path : asList("/b.mp3", "/c.mp3")) {
            other.setFilePath(url(path), "/somewhere" + path);
            other.writeTo(host.app, "other.dat");
            host.app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class)
                    .putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat"));
            host.settle();
            assertTrue(path, AudioCacheService.getMap("other.dat").isTracked(url(path)));
        }
        assertFalse(cache.isTracked(url("/b.mp3")));
    }

    /**
     * Given a folder, FileDownloader saves the body as c.mp3 there. A second fetch with OVERWRITE
     * false must leave the 1-byte file alone and make no request, yet still broadcast DOWNLOADED.
     * With the 2 MiB step and a 3 MiB body there is exactly one PROGRESS.
     */
    @Test
    public void downloaderFetchesIntoFolderAndHonoursOverwrite() throws Exception {
        File folder = host.app.getDir("songs", 0), target = new File(folder, "c.mp3");
        host.app.startService(fetch("/c.mp3", folder, 0).putExtra(P + "extra.ACCEPT_HEADER", "audio/mpeg"));
        host.settle();
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        Files.write(target.toPath(), new byte[] {1});
        host.app.startService(fetch("/c.mp3", target, 0).putExtra(P + "extra.OVERWRITE", false));
        host.settle();
        assertEquals(1, target.length());
        assertEquals(asList("/c.mp3 audio/mpeg"), fetched);
        assertEquals(asList(fd("DOWNLOADING", "/c.mp3"), fd("PROGRESS", "/c.mp3"), fd("DOWNLOADED", "/c.mp3"),
                fd("DOWNLOADED", "/c.mp3")), heard);
    }

    /**
     * Three fetches are stamped 2000, and /slow is held running at the server. The cancel stamped
     * 1500 adds no broadcast, while the 2500 ones drop queued /q unrequested and stop /slow. The
     * bare cancel leaves /r to download, as the asserted requests and broadcast order show.
     */
    @Test
    public void downloaderCancelsRunningOrQueuedByTimestamp() throws Exception {
        File folder = host.app.getDir("songs", 0);
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(fetch("/slow.mp3", folder, 2000), 0, 1);
        downloader.onStartCommand(fetch("/q.mp3", folder, 2000), 0, 2);
        downloader.onStartCommand(fetch("/r.mp3", folder, 2000), 0, 3);
        assertTrue(requested.await(20, TimeUnit.SECONDS));
        downloader.onStartCommand(cancel("/slow.mp3", 1500), 0, 4);
        downloader.onStartCommand(cancel("/q.mp3", 2500), 0, 5);
        downloader.onStartCommand(cancel("/slow.mp3", 2500), 0, 6);
        downloader.onStartCommand(new Intent(FD + "action.CANCEL", null, host.app, FileDownloader.class), 0, 7);
        release.countDown();
        host.settle();
        assertEquals(asList("/slow.mp3 audio/*", "/r.mp3 audio/*"), fetched);
        assertFalse(new File(folder, "q.mp3").exists());
        assertEquals(asList(fd("DOWNLOADING", "/slow.mp3"), fd("CANCELLED", "/slow.mp3"), fd("CANCELLED", "/q.mp3"),
                fd("DOWNLOADING", "/r.mp3"), fd("PROGRESS", "/r.mp3"), fd("DOWNLOADED", "/r.mp3")), heard);
    }
}
