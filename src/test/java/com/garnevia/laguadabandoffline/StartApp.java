/*
 * Launches the app's main screen in a simulated 360x640dp xhdpi device through the package's
 * launch intent, as the home screen would. It then prints the action bar title, the text of each
 * visible playlist row and the track line with its play and pause button states. Finally it
 * renders the window into a bitmap and writes that to target/start.png.
 */
package com.garnevia.laguadabandoffline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host here, as the home screen would (mvn -B test -Dtest=StartApp): prints
 * what the screen shows and saves it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // The activity gets the same intent the launcher would send, and setup drives it through
        // create, start and resume before anything is read.
        Audio501324 screen = Robolectric.buildActivity(Audio501324.class,
                host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())).setup().get();
        // Everything printed below is read only after settle returns.
        host.settle();
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // getChildCount counts only row views currently laid out in the RecyclerView, not every
        // adapter item, so rows scrolled out of view are not printed.
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each row view is cast to TextView, so a row layout that is not a TextView fails here
            // with a ClassCastException.
            System.out.println("Row " + i + ": " + ((TextView) rows.getChildAt(i)).getText());
        }
        System.out.println("Track: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText()
                + "  play button " + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", pause button " + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; if layout had not run, the width or
        // height would be zero and createBitmap would throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode, set on the class, is what makes this draw produce real pixels.
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, so the target folder must already exist
        // or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
