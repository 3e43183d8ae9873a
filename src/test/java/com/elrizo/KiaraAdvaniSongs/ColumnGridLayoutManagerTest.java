/*
 * Checks that ColumnGridLayoutManager raises its column count on a screen wider than its reference
 * width and keeps the initial count in portrait, on the first layout and after the grid is
 * detached and attached again.
 */
package com.elrizo.KiaraAdvaniSongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * Lays out a grid of three initial columns in a view 1600 px wide, detached and attached again
     * if reattached, and returns its column count.
     */
    private int columnsOf1600PxView(boolean reattached) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView grid = new RecyclerView(activity);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(manager);
        // A fixed width of 1600 px means the column count depends only on each test's screen
        // qualifiers.
        activity.setContentView(grid, new ViewGroup.LayoutParams(1600, 400));
        // Idling the main looper lets the pending layout pass run, so the manager has computed its
        // span count before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (reattached) {
            // Replacing the content view detaches the grid, and setting it back reattaches it.
            // This checks that the count holds through that cycle.
            activity.setContentView(new View(activity));
            activity.setContentView(grid, new ViewGroup.LayoutParams(1600, 400));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(1600, grid.getWidth());
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w800dp-h360dp-xxhdpi")
    public void onAScreenWiderThanItsPortraitWidthTheColumnsAdapt() {
        // The reference width is asserted first, so a change in it shows up here rather than only
        // as a wrong column count.
        assertEquals(1080, ScreenUtils.getReferenceWidth(Robolectric.buildActivity(Activity.class).get()));
        assertEquals(4, columnsOf1600PxView(false));
        assertEquals(4, columnsOf1600PxView(true));
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    public void inPortraitTheInitialColumnsStay() {
        // In portrait the grid keeps the three columns it was built with, even though the view is
        // 1600 px wide.
        assertEquals(3, columnsOf1600PxView(false));
    }
}
