/*
 * Checks the Audio501324 screen as first laid out, meaning toolbar title, rows, idle controls and
 * their colours, and that the list's scroll row survives the activity being destroyed and built
 * again.
 */
package com.garnevia.laguadabandoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private static String text(Audio501324 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithThePlaylistAndIdleControlsInTheToolbarColours() {
        AppHost host = new AppHost();
        Audio501324 screen = Robolectric.buildActivity(Audio501324.class).setup().get();
        host.settle();

        assertEquals("Playlist", screen.getSupportActionBar().getTitle().toString());
        RecyclerView rows = screen.findViewById(R.id.recycler);
        assertEquals(3, rows.getChildCount());
        assertEquals("Opening", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("Finale", ((TextView) rows.getChildAt(2)).getText().toString());
        // Before any row has played, the title reads "No track" and both times read "0:00".
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertNotNull(screen.findViewById(R.id.contentAdLayout));
        // The controls take the toolbar's colour, and their text the toolbar theme's text colour.
        assertEquals(ContextCompat.getColor(screen, R.color.primary),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
    }

    @Test
    public void keepsTheScrollRowAcrossRestarts() throws Exception {
        AppHost host = new AppHost();
        // Forty rows, more than fit on screen, so row 25 can become the first fully visible one.
        String[] titles = new String[40];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = "Track " + i;
        }
        AppHost.writePlaylistFile(host.app, System.currentTimeMillis(), titles);
        ActivityController<Audio501324> first = Robolectric.buildActivity(Audio501324.class).setup();
        host.settle();
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) first.get().findViewById(R.id.recycler)).getLayoutManager();
        layout.scrollToPositionWithOffset(25, 0);
        // Runs pending work so the scroll is laid out before the activity stops.
        AppHost.idleAll();
        // Destroying the first activity means the second is a separate instance that receives row
        // 25 only through what the first left behind.
        first.pause().stop().destroy();
        host.settle();

        Audio501324 second = Robolectric.buildActivity(Audio501324.class).setup().get();
        host.settle();
        RecyclerView rows = second.findViewById(R.id.recycler);
        assertEquals(25, ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }
}
