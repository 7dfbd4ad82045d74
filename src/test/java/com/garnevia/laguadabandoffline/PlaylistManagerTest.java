/*
 * Tests Audio501324_PlaylistManager, which either loads a saved JSON playlist from app storage or
 * expands one from the screen's track resource arrays, saves it, and records a PlaylistStatus that
 * getStatus returns. One test writes that status under "STATUS" in the manager's shared
 * preferences to steer a restart. Tests either open the activity and read its rows, or call
 * onStartCommand and onHandleIntent on the manager directly so that the order of cancel, load and
 * expand is fixed. The screen uses a file saved an hour ago, while one saved 25 hours ago is
 * replaced by the expanded arrays and written back.
 */
package com.garnevia.laguadabandoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names carry the screen class in their prefix and extra names do not, so the two
     * prefixes differ.
     */
    private static final String ACTION = "com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.action.";
    private static final String EXTRA = "com.garnevia.laguadabandoffline.PlaylistManager.extra.";
    /**
     * One hour in milliseconds; 25 * HOUR is 90,000,000 ms, more than a day.
     */
    private static final long HOUR = 3600000L;
    private AppHost host;

    @Before
    public void start() {
        // A five-second duration for every source lets a tapped row actually reach the playing
        // state.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        host = new AppHost();
    }

    /**
     * Writes a one-item playlist file with the given save time, which decides whether the screen
     * loads it or expands from the arrays.
     */
    private void writeFile(long savedAt) throws Exception {
        AppHost.writePlaylistFile(host.app, savedAt, new JSONArray()
                .put(new JSONObject().put("url", "track_03.wav").put("title", "Saved finale").put("trackType", "AUDIO")));
    }

    /**
     * Counts only laid-out children; all three template rows fit, so the list equals the playlist
     * here.
     */
    private static List<String> rows(Audio501324 screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private PlaylistStatus status() {
        return Audio501324_PlaylistManager.getStatus(host.app);
    }

    /**
     * Reads the manager's file as UTF-8 text so tests can check what was written by substring.
     */
    private String savedFile() throws Exception {
        return new String(java.nio.file.Files.readAllBytes(host.app.getFileStreamPath("Audio501324_playlist.json").toPath()), "UTF-8");
    }

    private Audio501324 open() {
        Audio501324 screen = Robolectric.buildActivity(Audio501324.class).setup().get();
        host.settle();
        return screen;
    }

    @Test
    public void aFreshFileIsLoadedShownAndItsAssetsPlay() throws Exception {
        // A file saved an hour ago is used as it is, so the screen shows its single row rather
        // than the three template rows.
        writeFile(System.currentTimeMillis() - HOUR);
        Audio501324 screen = open();
        assertEquals("[Saved finale]", rows(screen).toString());
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.settle();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
    }

    @Test
    public void aStaleMissingOrUnreadableFileIsExpandedFromTheTrackArraysAndSaved() throws Exception {
        // A file 25 hours old is replaced: the rows come from the arrays, the status ends as SAVED
        // and the rewritten file contains "Interlude".
        writeFile(System.currentTimeMillis() - 25 * HOUR);
        assertEquals("[Opening, Interlude, Finale]", rows(open()).toString());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(savedFile().contains("Interlude"));

        // With no file at all, the screen expands from the arrays again and writes a new file.
        assertTrue(host.app.getFileStreamPath("Audio501324_playlist.json").delete());
        assertEquals("[Opening, Interlude, Finale]", rows(open()).toString());
        assertTrue(savedFile().contains("Opening"));

        // Content that is not a playlist leads to the same expansion as a stale or absent file.
        try (FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath("Audio501324_playlist.json"))) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Audio501324 screen = open();
        assertEquals("[Opening, Interlude, Finale]", rows(screen).toString());
        // The expanded playlist keeps the template's asset folder and owner.
        Playlist expanded = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
        assertEquals("Audio501324/playlist_939504_636870_501324", expanded.assetFolder);
        assertEquals(Audio501324.class.getName(), expanded.ownerClassName);
    }

    @Test
    public void refreshExpandsAgainWhileItsItemSpins() throws Exception {
        writeFile(System.currentTimeMillis());
        Audio501324 screen = open();
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        // Right after the selection the refresh item holds an action view; settle lets the expand
        // finish, which clears it, and the rows then come from the arrays even though the file was
        // fresh.
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        host.settle();
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        assertEquals("[Opening, Interlude, Finale]", rows(screen).toString());
    }

    @Test
    public void onStopSavesAndOnRestartReloadsOrExpandsByTheStoredStatus() throws Exception {
        writeFile(System.currentTimeMillis());
        ActivityController<Audio501324> controller = Robolectric.buildActivity(Audio501324.class).setup();
        host.settle();
        Audio501324 screen = controller.get();
        // One tap on the repeat indicator sets ONE_TRACK, which the save on stop writes into the
        // file.
        screen.findViewById(R.id.indicator_repeat).performClick();
        controller.pause().stop();
        host.settle();
        assertTrue(savedFile().contains("ONE_TRACK"));
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        Playlist before = ((PlaylistAdapter) recycler.getAdapter()).playlist;
        // With the stored status left by the save, a restart loads the file again: a new Playlist
        // instance with its one row.
        controller.restart().resume();
        host.settle();
        assertNotSame(before, ((PlaylistAdapter) recycler.getAdapter()).playlist);
        assertEquals("[Saved finale]", rows(screen).toString());

        controller.pause().stop();
        host.settle();
        // commit writes synchronously, so EXPANDED is in place before the restart, which then
        // expands from the arrays to three rows.
        host.app.getSharedPreferences("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        controller.restart().resume();
        host.settle();
        assertEquals("[Opening, Interlude, Finale]", rows(screen).toString());
    }

    @Test
    public void cancelStopsALoadOrAnExpandAndReportsItCancelled() throws Exception {
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.garnevia.laguadabandoffline.Audio501324.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
        writeFile(System.currentTimeMillis());
        Audio501324_PlaylistManager manager = host.service(Audio501324_PlaylistManager.class);
        // CANCEL is delivered through onStartCommand before the load runs; the load, run on the
        // test thread, then reports CANCELLED_LOADING through the ERROR broadcast.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        manager.onHandleIntent(Audio501324_PlaylistManager.createLoadIntent(host.app, "Audio501324_playlist.json"));
        host.settle();
        assertEquals("[CANCELLED_LOADING]", errors.toString());

        // Refresh, cancelled before its expand runs: the rows stay and the item stops spinning.
        Audio501324 screen = open();
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // The refresh's expand is taken from the started-service queue instead of running, so
        // CANCEL can be delivered first with the lower start id.
        Intent expand = shadowOf(host.app).getNextStartedService();
        manager = host.service(Audio501324_PlaylistManager.class);
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        manager.onStartCommand(expand, 0, 2);
        host.settle();
        assertEquals("[Saved finale]", rows(screen).toString());
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
    }

    @Test
    public void theAgeOfTheFileAndTheStoredStatusDecide() throws Exception {
        Audio501324_PlaylistManager manager = host.service(Audio501324_PlaylistManager.class);
        assertEquals(PlaylistStatus.UNKNOWN, status());
        writeFile(System.currentTimeMillis() - 100 * HOUR);
        // A maximum age of 0 takes a file of any age.
        manager.onHandleIntent(Audio501324_PlaylistManager.createLoadIntent(host.app, "Audio501324_playlist.json"));
        // FRESH even for a file 100 hours old.
        assertEquals(PlaylistStatus.FRESH, status());
        // A LOAD intent built by hand, carrying only the file name, marks a file stamped an hour
        // ahead as STALE.
        writeFile(System.currentTimeMillis() + HOUR);
        manager.onHandleIntent(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", "Audio501324_playlist.json"));
        assertEquals(PlaylistStatus.STALE, status());
        // Without a file name, the load ends in ERROR_LOADING.
        manager.onHandleIntent(new Intent(ACTION + "LOAD"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        manager.onHandleIntent(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", "Audio501324_playlist.json"));
        assertEquals(PlaylistStatus.SAVED, status());
        // After SAVE completes, neither loading nor expanding is in progress.
        assertFalse(Audio501324_PlaylistManager.isLoadingOrExpanding(host.app));
        // With the current playlist set to null, EXPAND ends in ERROR_EXPANDING.
        Audio501324_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(new Intent(ACTION + "EXPAND"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void aPlayWaitingForAnExpandedPlaylistPlaysItsTrack() {
        AudioService player = host.service(AudioService.class);
        // Template with the owner class, an empty title and the asset folder, set as the current
        // playlist ahead of the expand.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(Audio501324.class.getName(), "");
        template.assetFolder = "Audio501324/playlist_939504_636870_501324";
        Audio501324_PlaylistManager.setCurrentPlaylist(template.create());
        // PLAY for index 1 arrives before the expanded playlist exists; the EXPAND that follows
        // builds it from the four arrays, and the waiting play then starts row 1, Interlude.
        host.app.startService(new Intent("com.garnevia.laguadabandoffline.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.garnevia.laguadabandoffline.extra.TRACK_INDEX", 1)
                .putExtra("com.garnevia.laguadabandoffline.extra.PLAYLIST_ID", Audio501324.class.getName()));
        host.app.startService(new Intent(ACTION + "EXPAND", null, host.app, Audio501324_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio501324_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio501324_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio501324_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio501324_track_types));
        host.settle();
        assertEquals("Interlude", player.getTrackTitle());
        assertTrue(player.isPlaying());
    }
}
