/*
 * Drives the audio player through its screen under Robolectric: each test acts on an Audio501324
 * activity by tapping rows, pressing buttons or choosing menu items, lets queued work run through
 * AppHost.settle, and then checks the AudioService state and what the screen shows. The setup in
 * start turns every asset into a five-second track whose identity is its file offset, so
 * unplayable can make one chosen asset throw while the rest still play. The tapRow, click and play
 * helpers settle after acting, so assertions see the state after broadcasts and service work have
 * been delivered. Context menu entries are fetched by row and group through
 * AppHost.contextMenuEntry.
 */
package com.garnevia.laguadabandoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Asset folder of the screen's tracks; unplayable appends a bare file name to it before
     * opening the descriptor, so it must keep its trailing slash.
     */
    private static final String FOLDER = "Audio501324/playlist_939504_636870_501324/";
    /**
     * Test application wrapper; it runs queued work in settle and hands out the service instances
     * that are running.
     */
    private AppHost host;
    private Audio501324 screen;
    /**
     * Looked up only after the first settle, so the work started by the activity's setup has
     * already run.
     */
    private AudioService player;

    @Before
    public void start() {
        // Each asset is told apart by its offset in the package; every track is five seconds long.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every data source reports 5000 ms, which is why track totals read "0:05" and play(5000)
        // carries a track to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        host = new AppHost();
        screen = Robolectric.buildActivity(Audio501324.class).setup().get();
        host.settle();
        player = host.service(AudioService.class);
    }

    /**
     * Rebuilds the same "asset@offset" key that the transform in start produces for this asset's
     * descriptor and registers an IOException for it, so setting that one data source throws while
     * other assets still load.
     */
    private void unplayable(String asset) throws IOException {
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset@" + host.app.getAssets().openFd(FOLDER + asset).getStartOffset()),
                new IOException("unplayable"));
    }

    /**
     * getChildAt indexes laid-out children, so the index matches the playlist position only while
     * the list sits at its top.
     */
    private void tapRow(int index) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index).performClick();
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Advancing the main looper's clock also advances ShadowMediaPlayer playback, so play(2000)
     * leaves a playing track at about 2000 ms.
     */
    private void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    /**
     * The player's clock moves on a little while the host settles.
     */
    private static void assertNear(int expected, int position) {
        // The accepted range is [expected, expected + 200); for example, an expected 2000 accepts
        // 2000 through 2199 and rejects 1999.
        assertTrue(position + " is not near " + expected, (position >= expected) && (position < expected + 200));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private MenuItem contextItem(int index, int group) {
        return AppHost.contextMenuEntry(screen, index, group);
    }

    /**
     * A fresh menu is built on each call and both create and prepare run, so checked states
     * reflect the modes at that moment.
     */
    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tapRow(1);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("track_02.wav", player.getCurrentItem().url);
        assertEquals("Interlude", text(R.id.track_title));
        // "0:05" is the 5000 ms duration from start shown as minutes and seconds.
        assertEquals("0:05", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        play(2000);
        // The seek bar's progress is in milliseconds, so it is compared with assertNear while the
        // label shows whole seconds.
        assertEquals("0:02", text(R.id.time_current));
        assertNear(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void theButtonsPauseResumeSkipSeekAndStop() {
        tapRow(0);
        play(2000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, player.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // While paused, the current-time label is expected to be INVISIBLE after 500 ms of clock
        // time; resuming makes it VISIBLE again.
        play(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, player.getState());
        assertNear(2000, player.getCurrentPosition());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; progress
        // 4000 is a position in milliseconds, so the label reads "0:04".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.settle();
        assertNear(4000, player.getCurrentPosition());
        assertEquals("0:04", text(R.id.time_current));

        // From Opening, next gives Interlude; two prevs then pass Opening and wrap round to
        // Finale, the last of the three rows.
        click(R.id.next);
        assertEquals("Interlude", player.getTrackTitle());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Finale", player.getTrackTitle());

        // Stopping clears the title to an empty string, unlike the "No track" text an untouched
        // screen shows.
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.stop));
        host.settle();
        assertTrue(player.isStopped());
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void theEndOfATrackGoesOnAsTheRepeatModeSays() {
        // Under repeat-all, the end of row 2 (Finale) after 5000 ms wraps to Opening and playback
        // goes on.
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));
        tapRow(2);
        play(5000);
        assertEquals("Opening", player.getTrackTitle());
        assertTrue(player.isPlaying());

        // The mode changes while Opening plays; at its end, repeat-single starts the same track
        // again.
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_single));
        play(5000);
        assertEquals("Opening", player.getTrackTitle());

        // With repeat off, the last row's end stops the player instead of wrapping.
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_off));
        tapRow(2);
        play(5000);
        assertTrue(player.isStopped());
    }

    @Test
    public void anUnplayableTrackIsReportedAndSkippedWithoutLoopingForEver() throws IOException {
        List<String> errors = new ArrayList<>();
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so CATEGORY_DEFAULT is added.
        IntentFilter errorFilter = new IntentFilter("com.garnevia.laguadabandoffline.broadcast.ERROR");
        errorFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.garnevia.laguadabandoffline.extra.ERROR_MESSAGE"));
            }
        }, errorFilter);
        // Only Interlude fails: one error names it, and playback moves on to Finale, the following
        // row.
        unplayable("track_02.wav");
        tapRow(1);
        assertEquals("[Unable to play Interlude]", errors.toString());
        assertEquals("Finale", player.getTrackTitle());
        assertTrue(player.isPlaying());

        // Once all three tracks fail under repeat-all, tapping row 0 yields three more errors,
        // four with the earlier one, and the player stops instead of cycling.
        unplayable("track_01.wav");
        unplayable("track_03.wav");
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));
        tapRow(0);
        assertEquals(4, errors.size());
        assertTrue(player.isStopped());
    }

    @Test
    public void theModeButtonsCycleWithAToastAndTheModesAreKept() {
        // Each tap moves the repeat indicator one step: off to current song to all songs, and a
        // third tap later returns it to off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // Turning shuffle on yields a shuffle order with one entry per row, three here.
        assertEquals(3, player.getPlaylist().shuffleOrder.size());

        // A second activity on the same host; its menu checks show the repeat and shuffle modes
        // outlived the first activity.
        screen = Robolectric.buildActivity(Audio501324.class).setup().get();
        host.settle();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        tapRow(0);
        // A tapped row passes the kept repeat mode into the player's playlist as well.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheRowsText() {
        tapRow(0);
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Opening", sent.getStringExtra(Intent.EXTRA_TEXT));

        // The context entry for row 2 shares that row's text, "Listening to Finale", even though
        // Opening is the track playing.
        screen.onContextItemSelected(contextItem(2, 4));
        assertEquals("Listening to Finale", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theContextMenuPlaysPausesAndStopsTheRow() {
        screen.onContextItemSelected(contextItem(1, 14));
        host.settle();
        assertEquals("Interlude", player.getTrackTitle());
        // contextItem returns null when a row's menu lacks the entry: once row 1 plays, group 14
        // is gone for it, and group 16 is absent on row 0, which is not playing.
        assertNull(contextItem(1, 14));
        assertNull(contextItem(0, 16));
        screen.onContextItemSelected(contextItem(1, 16));
        host.settle();
        assertTrue(player.isPaused());
        screen.onContextItemSelected(contextItem(1, 17));
        host.settle();
        assertTrue(player.isStopped());
        // After the stop, group 17 is no longer offered on row 1.
        assertNull(contextItem(1, 17));
    }

    @Test
    public void aTrackStartedAgainResumesWhereItWasLeftUntilRestarted() {
        // Opening is left at about 3000 ms for Interlude; tapping it again resumes near 3000
        // instead of from the start.
        tapRow(0);
        play(3000);
        tapRow(1);
        tapRow(0);
        assertNear(3000, player.getCurrentPosition());

        // Group 18 on row 0 restarts it from 0, and the seek bar's progress follows to 0.
        screen.onContextItemSelected(contextItem(0, 18));
        host.settle();
        assertNear(0, player.getCurrentPosition());
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        // Used on row 0 while another row plays, the same entry still makes row 0 start from 0 the
        // next time it is tapped.
        tapRow(1);
        screen.onContextItemSelected(contextItem(0, 18));
        tapRow(0);
        assertNear(0, player.getCurrentPosition());
    }

    @Test
    public void aPlayForAPlaylistThePlayerDoesNotHoldLoadsItFirst() throws Exception {
        // Saves a one-item playlist file stamped with the current time, whose title differs from
        // the screen's own rows.
        AppHost.writePlaylistFile(host.app, System.currentTimeMillis(), new JSONArray()
                .put(new JSONObject().put("url", "track_03.wav").put("title", "Saved finale").put("trackType", "AUDIO")));
        // With no playlist in the player, the PLAY intent can only get its track from the load
        // that the PendingIntent carries.
        player.setPlaylist(null);
        // The playlist id is the owner class name; the PendingIntent wraps the manager's load
        // intent for the saved file name.
        Intent intent = new Intent("com.garnevia.laguadabandoffline.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.garnevia.laguadabandoffline.extra.TRACK_INDEX", 0)
                .putExtra("com.garnevia.laguadabandoffline.extra.PLAYLIST_ID", Audio501324.class.getName())
                .putExtra("com.garnevia.laguadabandoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio501324_PlaylistManager.createLoadIntent(host.app, "Audio501324_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(intent);
        host.settle();
        assertNotNull(player.getPlaylist());
        assertEquals("Saved finale", player.getTrackTitle());
        assertTrue(player.isPlaying());
        // The track is the asset "track_03.wav", so the player reports it as not streaming.
        assertFalse(player.isStreaming());
    }
}
