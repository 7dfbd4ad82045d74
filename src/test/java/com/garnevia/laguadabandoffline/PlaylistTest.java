/*
 * Unit tests of Playlist navigation across repeat and shuffle modes, plus AudioItem url rules,
 * parceling and TimeFormat, with no activity or service involved. The playlist helper gives each
 * entry the same "track_i.wav" for url, title and description, so an index maps directly to a
 * file.
 */
package com.garnevia.laguadabandoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The same files array serves as urls, titles and descriptions; a count of 0 gives an empty
     * playlist.
     */
    private static Playlist playlist(int count, Playlist.RepeatMode repeatMode) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track_" + i + ".wav";
            types[i] = "AUDIO";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        builder.repeatMode = repeatMode;
        return builder.setEntries(files, files, files, types).create();
    }

    @Test
    public void nextFollowsTheRepeatModeAtTheEndAndOnOneTrack() {
        Playlist off = playlist(2, Playlist.RepeatMode.OFF);
        // A new list has no current item, so the first moveToNext lands on index 0.
        assertTrue(off.moveToNext(Playlist.SkipReason.END_OF_TRACK));
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(1);
        // On the last row with repeat off, END_OF_TRACK and ERROR both return false and leave the
        // index, while MANUAL wraps to 0.
        assertFalse(off.moveToNext(Playlist.SkipReason.END_OF_TRACK));
        assertFalse(off.moveToNext(Playlist.SkipReason.ERROR));
        assertTrue(off.moveToNext(Playlist.SkipReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());

        Playlist all = playlist(2, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(1);
        assertTrue(all.moveToNext(Playlist.SkipReason.END_OF_TRACK));
        assertEquals(0, all.getCurrentIndex());

        // Under ONE_TRACK, the end of a track keeps index 1 current.
        Playlist one = playlist(2, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.moveToNext(Playlist.SkipReason.END_OF_TRACK));
        assertEquals(1, one.getCurrentIndex());
        // A track that can't be played is left even under ONE_TRACK.
        one.moveToPrevious();
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.moveToNext(Playlist.SkipReason.ERROR));
        assertEquals(1, one.getCurrentIndex());
        // On two rows, moving back from 1 gives 0, and moving back again wraps to 1.
        one.moveToPrevious();
        one.moveToPrevious();
        assertEquals(1, one.getCurrentIndex());
        // An empty list has nothing to move to, even under ALL_TRACKS.
        assertFalse(playlist(0, Playlist.RepeatMode.ALL_TRACKS).moveToNext(Playlist.SkipReason.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceInTheShuffledOrder() {
        Playlist list = playlist(6, Playlist.RepeatMode.OFF);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = new ArrayList<>();
        // Under repeat off the loop ends when moveToNext returns false, so it collects one pass
        // through the list.
        while (list.moveToNext(Playlist.SkipReason.END_OF_TRACK)) {
            played.add(list.getCurrentIndex());
        }
        assertEquals(list.shuffleOrder, played);
        List<Integer> sorted = new ArrayList<>(played);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), sorted);
    }

    @Test
    public void indicesOutsideTheListAreInvalid() {
        Playlist list = playlist(2, Playlist.RepeatMode.OFF);
        assertFalse(list.isValidIndex(-1));
        assertFalse(list.isValidIndex(2));
        assertNull(list.getItem(2));
        assertNull(list.getCurrentItem());
        assertEquals("track_1.wav", list.getTrackUrl(1));
        // isSameAs holds for a list of different length and repeat mode built with the same id and
        // title.
        assertTrue(list.isSameAs(playlist(1, Playlist.RepeatMode.ALL_TRACKS)));
        assertFalse(list.isSameAs(null));
    }

    @Test
    public void itemKindsFollowTheUrl() {
        // A bare file name counts as an asset, an absolute path as local, and an upper-case HTTPS
        // url as remote and downloadable, so the scheme check ignores case.
        AudioItem asset = new AudioItem("track_01.wav", "t", "d", AudioItem.TrackType.AUDIO);
        AudioItem local = new AudioItem("/sdcard/Music/a.mp3", "t", "d", AudioItem.TrackType.AUDIO);
        AudioItem remote = new AudioItem("HTTPS://example.org/a.mp3", "t", "d", AudioItem.TrackType.AUDIO);
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isDownloadable());
        assertTrue(!local.isAsset() && !local.isRemote() && !local.isDownloadable());
        assertTrue(!remote.isAsset() && remote.isRemote() && remote.isDownloadable());
        assertTrue(AudioItem.TrackType.LIVE_STREAM.isLiveStream());
        // Surrounding spaces and a trailing slash are both removed.
        assertEquals("http://a/b", AudioItem.normalizeUrl(" http://a/b/ "));
        // Items with the same url count as the same even when their titles differ.
        assertTrue(AudioItem.isSame(remote, new AudioItem(remote.url, "other", null, AudioItem.TrackType.AUDIO)));
        assertFalse(AudioItem.isSame(remote, null));

        // artist is set before parceling so the round trip is checked with that field filled in.
        remote.artist = "artist";
        Parcel parcel = Parcel.obtain();
        remote.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(remote, AudioItem.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void timesShowMinutesAndSecondsAndHoursFromAnHourOn() {
        // 65,999 ms is 65 whole seconds once the fraction is dropped, one minute and five seconds.
        assertEquals("1:05", TimeFormat.format(65999));
        // 3,725,000 ms is 3725 s, that is 1 h, 2 min and 5 s, so the hour field appears.
        assertEquals("1:02:05", TimeFormat.format(3725000));
    }
}
