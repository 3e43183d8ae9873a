/*
 * Loads the activity class by reflection from this package's name plus the property value and
 * builds it through Robolectric's setup(), which drives it to the resumed state. The main looper
 * is then advanced in 20 ms steps until the grid has child views. Then each child's text is
 * printed and the decor view is drawn into a bitmap, which is saved as a PNG.
 */
package com.elrizo.KiaraAdvaniSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the activity named by -Dactivity (by default Audioplayer_1587160949_07757a9aa7) as
 * Android would, prints the titles its grid shows and writes a picture of its screen to
 * target/<activity>.png. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        final String name = System.getProperty("activity", "Audioplayer_1587160949_07757a9aa7");
        final Host host = new Host();
        final Activity activity = Robolectric.buildActivity(
            Class.forName(Start.class.getPackage().getName() + "." + name).asSubclass(Activity.class)).setup().get();
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.track_grid);
        // Advancing the looper runs posted and delayed work, such as an adapter update, that
        // setup() alone may not have run.
        host.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return grid.getChildCount() > 0;
        });
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each grid child is assumed to be a TextView; any other view type throws
            // ClassCastException here.
            System.out.println(((TextView) grid.getChildAt(i)).getText());
        }
        final View screen = activity.getWindow().getDecorView();
        // The decor view has a size only after layout; a zero width or height makes createBitmap
        // throw.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist under the working directory, otherwise opening
        // the stream fails.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
