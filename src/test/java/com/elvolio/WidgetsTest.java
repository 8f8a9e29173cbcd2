/*
 * Tests ColumnGridLayoutManager's span count and CustomCheckboxPreference's title binding under
 * Robolectric. attach places a 1440 px wide RecyclerView in an activity and sets the manager
 * either before the first layout, while the width is still zero, or after it. On the large
 * configuration the asked count of 3 becomes 4, and it stays 4 across a detach and reattach. On a
 * phone configuration it stays 3.
 */
package com.elvolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * At xxhdpi (density 3) the 1440 px frame is 480 dp wide.
     */
    private static final String LARGE = "sw600dp-w600dp-h960dp-xxhdpi";

    /** A 1440 px wide RecyclerView in an activity; the manager is set before or after layout. */
    private ColumnGridLayoutManager attach(boolean afterLayout) {
        // setup runs the activity through create, start and resume, so setContentView can lay it
        // out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        FrameLayout frame = new FrameLayout(activity);
        // A fixed pixel width makes the result independent of the configured screen width.
        frame.addView(recyclerView, new FrameLayout.LayoutParams(1440, ViewGroup.LayoutParams.MATCH_PARENT));
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        if (!afterLayout) {
            recyclerView.setLayoutManager(manager);
        }
        activity.setContentView(frame);
        // Runs the posted layout passes so the RecyclerView gets its measured width before the
        // after-layout branch.
        shadowOf(Looper.getMainLooper()).idle();
        if (afterLayout) {
            recyclerView.setLayoutManager(manager);
        }
        return manager;
    }

    @Test
    @Config(qualifiers = LARGE)
    public void largeScreenFitsColumnsToTheReferenceWidth() {
        ColumnGridLayoutManager manager = attach(true);
        assertEquals(4, manager.getSpanCount());
        // Removing and re-adding the view detaches and reattaches the manager. The span count must
        // come out the same.
        RecyclerView recyclerView = manager.recyclerViewRef.get();
        ViewGroup frame = (ViewGroup) recyclerView.getParent();
        frame.removeView(recyclerView);
        frame.addView(recyclerView);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = LARGE)
    public void widthZeroAtFirstIsRecomputedAfterLayout() {
        // The manager attaches while the width is zero. The expected 4 shows the count is worked
        // out again once layout gives a width.
        assertEquals(4, attach(false).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void phoneKeepsTheAskedCount() {
        // Same 1440 px frame, but on a 360dp-wide configuration the asked count of 3 is expected
        // back.
        assertEquals(3, attach(true).getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout row = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // The title starts single-line, so the assertion below shows that binding through
        // onBindViewHolder turned that off.
        title.setSingleLine(true);
        row.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a phone");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertFalse(title.isSingleLine());
    }
}
