/*
 * Checks, on a Robolectric activity, that ColumnGridLayoutManager moves from the span count it was
 * built with to one that suits the RecyclerView's width, and keeps that count when the view is
 * detached and attached again. It also checks that the built count stays when the adaptive_columns
 * preference is off, and that CustomCheckboxPreference lets its title wrap once bound.
 */
package com.ixbemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A display 600 px wide, so two columns aim at 300 px each.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp-mdpi")
public class ControlsTest {
    /**
     * Built and set up anew for each test method, because JUnit creates a new instance of this
     * class per test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Puts a RecyclerView 1080 px wide, laid out first when asked, in the activity.
     */
    private ColumnGridLayoutManager showGrid(boolean laidOut) {
        RecyclerView view = new RecyclerView(activity);
        // 2 is the count the manager is built with, and getSpanCount returns it until a width is
        // known, as viewNotLaidOutIsMeasuredAfterLayout shows.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        if (laidOut) {
            // Laying out before attaching gives the view its 1080 px width at once; without this
            // the width comes only from the activity's own layout pass.
            view.layout(0, 0, 1080, 500);
        }
        activity.setContentView(view, new ViewGroup.LayoutParams(1080, 500));
        return manager;
    }

    /**
     * Takes the grid's view out of the activity and puts it back.
     */
    private void reattach(ColumnGridLayoutManager manager) {
        RecyclerView view = manager.recyclerViewRef.get();
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
    }

    @Test
    public void spanCountAdaptsToTheWidth() {
        ColumnGridLayoutManager manager = showGrid(true);
        // For the 1080 px view the test expects 4 spans, and still 4 after reattaching, so
        // attaching again must not set the count back to 2.
        assertEquals(4, manager.getSpanCount());
        reattach(manager);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void spanCountStaysWithAdaptiveColumnsOff() {
        // commit writes the preference synchronously, so it is stored before the grid is shown.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("adaptive_columns", false).commit();
        assertEquals(2, showGrid(true).getSpanCount());
    }

    @Test
    public void viewNotLaidOutIsMeasuredAfterLayout() {
        ColumnGridLayoutManager manager = showGrid(false);
        // The view has no width until the main looper runs the layout pass, so the built count of
        // 2 remains until then.
        assertEquals(2, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
        reattach(manager);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWrapsOnceBound() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to wrap");
        PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(
                LayoutInflater.from(activity).inflate(preference.getLayoutResource(), null));
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // The inflated layout starts as single line, and binding must clear that so a long title
        // can wrap.
        assertTrue(title.isSingleLine());
        preference.onBindViewHolder(holder);
        assertFalse(title.isSingleLine());
    }
}
