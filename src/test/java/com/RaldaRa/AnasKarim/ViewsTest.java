/*
 * Checks that ColumnGridLayoutManager picks its span count from the measured width only on large
 * screens, and that CustomCheckboxPreference lifts the title's line limit when bound. Views live
 * in Robolectric activities, and the main looper is idled so layout runs before the assertions.
 */
package com.RaldaRa.AnasKarim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /** A grid half again as wide as the screen, shown in an activity window, after layout. */
    private static RecyclerView wideGrid() {
        // setup carries the activity through to resumed, so its window can lay out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        FrameLayout frame = new FrameLayout(activity);
        // Half again the screen width: a 320 px screen would give a 480 px wide, 300 px high grid.
        frame.addView(grid, new FrameLayout.LayoutParams(DisplayUtils.getScreenWidth(activity) * 3 / 2, 300));
        activity.setContentView(frame);
        // Idling runs the pending layout pass that sizes the grid and sets its spans.
        shadowOf(Looper.getMainLooper()).idle();
        return grid;
    }

    @Test
    public void normalScreenKeepsTheMinimumColumns() {
        RecyclerView grid = wideGrid();
        // Ensures layout really happened before the span count is trusted.
        assertTrue(grid.getWidth() > 0);
        // Under default qualifiers the count stays at the 2 passed in, despite the extra width.
        assertEquals(2, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenFitsColumnsToTheWidth() {
        // Each of 3 columns is half the screen wide, the width of one of 2 columns on the screen.
        RecyclerView grid = wideGrid();
        // With a 320 px screen, one column is 160 px, and 480 / 160 gives 3.
        assertEquals(3, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // Shown again, the grid works its columns out from the same minimum.
        FrameLayout frame = (FrameLayout) grid.getParent();
        frame.removeView(grid);
        // Detaching and re-adding forces another layout. The count stays 3 rather than building on
        // the previous result.
        frame.addView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout row = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // Single line sets max lines to 1, so reaching MAX_VALUE shows the binding changed it.
        title.setSingleLine(true);
        row.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");

        // The row is wrapped as a holder, so binding finds the title by android.R.id.title.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
