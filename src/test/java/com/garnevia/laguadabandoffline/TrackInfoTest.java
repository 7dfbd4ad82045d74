/*
 * Checks the "Track info" action on playlist rows end to end: the progress dialog appears first,
 * followed by either the info dialog or a fallback. Each test writes a playlist of (url, title,
 * track type) triples, or uses the shipped one, and starts the screen on it. Stream rows point at
 * local HTTP servers that serve a fixed /7.html page. Asset rows get tags or errors through
 * Robolectric's metadata retriever shadow, keyed by the asset's data source. Background work is
 * paused, dropped or run inline through the AsyncTask executor override. The screen is recreated
 * mid-fetch to check that the dialog survives restarts.
 */
package com.garnevia.laguadabandoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * A row's "Track info" shows the progress dialog, then the info dialog of that row's
 * item: a stream's server status, an asset's tags, or the fallbacks when they can't be had.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Asset folder holding the playlist's tracks; asset() opens files from it.
     */
    private static final String FOLDER = "Audio501324/playlist_939504_636870_501324";
    /**
     * Multi-line expected texts are joined with the platform separator, so the dialog's lines must
     * use it too.
     */
    private static final String N = System.getProperty("line.separator");
    /**
     * Shared across every local server, so the count covers all status-page requests in one test.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private final List<HttpServer> servers = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops each server without waiting for open exchanges.
        servers.forEach(server -> server.stop(0));
    }

    /** A stream URL on a local server whose /7.html answers with this status and page. */
    private String stream(int status, String page) throws Exception {
        // Port 0 lets the system choose a free port, so several servers can run side by side in
        // one test.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servers.add(server);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            // The page is encoded to ISO-8859-1 bytes, and the byte count is sent as the length so
            // the declared size matches the body.
            byte[] body = page.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The returned URL ends in /live, but only /7.html is served; requests for any other path
        // get a 404.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    /** Starts the screen on a saved playlist of (url, title, track type) items, or the shipped one. */
    private ActivityController<Audio501324> start(String... items) throws Exception {
        // With no items, no file is written, so the shipped playlist is used.
        if (items.length > 0) {
            JSONArray array = new JSONArray();
            // Items are read in threes; a count that is not a multiple of 3 throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < items.length; i += 3) {
                // The description is derived from the title, so the row "Radio" expects "About
                // Radio".
                array.put(new JSONObject().put("url", items[i]).put("title", items[i + 1])
                        .put("description", "About " + items[i + 1]).put("trackType", items[i + 2]));
            }
            // The file is written before the activity is built, so the screen starts on this
            // playlist.
            AppHost.writePlaylistFile(host.app, System.currentTimeMillis(), array);
        }
        ActivityController<Audio501324> controller = Robolectric.buildActivity(Audio501324.class).setup();
        host.settle();
        return controller;
    }

    /** Picks "Track info" in the row's context menu. */
    private static void askTrackInfo(Audio501324 screen, int row) {
        // This calls the selection handler directly, without opening the menu.
        screen.onContextItemSelected(AppHost.contextMenuEntry(screen, row, 6));
    }

    /** The text of a view of the open info dialog; null when the view is hidden. */
    private static String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This fails while only the progress dialog is up, since ProgressDialog is not this
        // AlertDialog; the message names the dialog actually found.
        assertTrue(String.valueOf(dialog), dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        // Both GONE and INVISIBLE views give null.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    /** The data source the retriever sees for an asset, keyed by its offset in the package. */
    private static DataSource asset(Audio501324 screen, String name) throws Exception {
        // All assets share one package file descriptor, so the key uses the start offset to tell
        // them apart. The transform is static and is set again on each call.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor file = screen.getAssets().openFd(FOLDER + "/" + name)) {
            // Metadata added for this source reaches the app only if it opens the same asset with
            // the same descriptor, offset and length.
            return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        }
    }

    @Test
    public void streamShowsItsServerStatusAcrossRestarts() throws Exception {
        // The expected text below uses fields 12, 9, 40, 100 and 128 as current, unique, peak,
        // maximum and bitrate, and the last field as the song. The second field, 1, appears in no
        // expected string beyond the online status.
        String url = stream(200, "<html><body>12,1,40,100,9,128,Some Artist - Some Song</body></html>");
        ActivityController<Audio501324> controller = start("track_01.wav", "Opening", "AUDIO", url, "Radio", "LIVE_STREAM");
        askTrackInfo(controller.get(), 1);
        // The progress dialog is the latest dialog right after the tap, before any work has run.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Recreating mid-fetch requires the result to reach the new activity instance.
        controller.recreate();
        host.settle();
        Audio501324 screen = controller.get();
        // Expected title: the row title, a blank line, then the song from the status page.
        String title = "Radio" + N + N + "Some Artist - Some Song";
        String status = screen.getString(R.string.metadata_status_online) + N
                + screen.getString(R.string.metadata_current_listeners, 12, 9) + N
                + screen.getString(R.string.metadata_peak_listeners, 40) + N
                + screen.getString(R.string.metadata_max_listeners, 100) + N
                + screen.getString(R.string.metadata_bitrate, 128);
        assertEquals(title, shown(R.id.title_text));
        assertEquals(status, shown(R.id.shoutcast_text));
        assertEquals("About Radio", shown(R.id.description_text));
        // A second restart, made while the info dialog is open, must show the same texts again.
        controller.recreate();
        host.settle();
        assertEquals(title, shown(R.id.title_text));
        assertEquals(status, shown(R.id.shoutcast_text));
    }

    @Test
    public void assetShowsItsTags() throws Exception {
        // In the shipped playlist, row 1 is track_02.wav, titled "Interlude".
        Audio501324 screen = start().get();
        DataSource source = asset(screen, "track_02.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live Set");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        askTrackInfo(screen, 1);
        host.settle();
        assertEquals("Interlude", shown(R.id.title_text));
        assertEquals("The Band", shown(R.id.artist_text));
        assertEquals("Live Set", shown(R.id.album_text));
        assertEquals("2019", shown(R.id.year_text));
        assertEquals("A short break between the sets.", shown(R.id.description_text));
        // The server-status view is hidden for non-stream rows.
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void assetFetchRestartsWhileSavedPlaylistLoadsAgain() throws Exception {
        ActivityController<Audio501324> controller = start("track_02.wav", "Interlude", "AUDIO");
        ShadowMediaMetadataRetriever.addMetadata(asset(controller.get(), "track_02.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        // Queued work is dropped, so the fetch started by the tap never runs.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        askTrackInfo(controller.get(), 0);
        // With inline execution restored, the recreated activity must start the fetch again for
        // the tags to appear.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        host.settle();
        assertEquals("Interlude", shown(R.id.title_text));
        assertEquals("The Band", shown(R.id.artist_text));
    }

    @Test
    public void failedStreamQueryIsRememberedAndNotRepeated() throws Exception {
        // One server refuses the page (code -1, as an unreachable one), the other's holds no status (-3).
        String[] urls = {stream(503, "busy"), stream(200, "<html><body>Server is down</body></html>")};
        String[] titles = {"Radio", "Other"};
        Audio501324 screen = start(urls[0], titles[0], "LIVE_STREAM", urls[1], titles[1], "LIVE_STREAM").get();
        for (int row = 0; row < 2; row++) {
            // Each row is asked twice, so the second query must reuse the remembered failure.
            for (int ask = 0; ask < 2; ask++) {
                askTrackInfo(screen, row);
                host.settle();
                assertEquals(titles[row], shown(R.id.title_text));
                assertNull(shown(R.id.shoutcast_text));
                // Dismissing keeps a single dialog open before the next ask.
                ShadowDialog.getLatestDialog().dismiss();
            }
            // lastErrorHtml holds the URL of the stream that failed last.
            assertEquals(urls[row], screen.lastErrorHtml);
            // Each server is hit once despite two asks: 1 after row 0 and 2 after row 1.
            assertEquals(row + 1, hits.get());
        }
    }

    @Test
    public void unreadableAssetsFallBack() throws Exception {
        // missing.wav is not in the asset folder, so opening it fails.
        Audio501324 screen = start("missing.wav", "Gone", "AUDIO", "track_01.wav", "Opening", "AUDIO").get();
        // An asset that can't be opened shows its title and description alone.
        askTrackInfo(screen, 0);
        host.settle();
        assertEquals("Gone", shown(R.id.title_text));
        assertEquals("About Gone", shown(R.id.description_text));
        assertNull(shown(R.id.artist_text));
        ShadowDialog.getLatestDialog().dismiss();
        // An asset whose tags can't be read gives the toast and no info dialog.
        ShadowMediaMetadataRetriever.addException(asset(screen, "track_01.wav"), new IllegalArgumentException());
        askTrackInfo(screen, 1);
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The last dialog created is closed, so no info dialog was opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        Audio501324 screen = start().get();
        List<Runnable> background = new ArrayList<>();
        // Background work is queued here instead of run, so the fetch is still pending when the
        // dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        askTrackInfo(screen, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        AppHost.idleAll();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The fetch runs to its end after cancellation; the checks below require its result to be
        // dropped.
        background.forEach(Runnable::run);
        host.settle();
        assertFalse(progress.isShowing());
        // No dialog was created after the progress one, and no toast was raised.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
    }
}
