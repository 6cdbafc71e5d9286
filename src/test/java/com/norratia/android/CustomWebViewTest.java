/*
 * Checks pull-to-refresh on CustomWebView by feeding touch events to its inner web view. A long
 * downward pull fires the listener once and removes the bar view with id 100; a short pull only
 * widens that bar.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewTest {

    CustomWebView view;
    int refreshes;

    @Before
    public void place() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new CustomWebView(activity);
        activity.setContentView(view);
        // Runs pending layout, so getHeight returns the laid-out size that the pull distances
        // below are measured against.
        shadowOf(Looper.getMainLooper()).idle();
        view.setIsRefreshable(true);
        view.addPullToRefreshListener(() -> refreshes++);
    }

    /**
     * Every event uses x = 10 and zero times; only the action and y vary.
     */
    void touch(int action, float y) {
        view.getWebView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    @Test
    public void aFullPullDrawsTheBarAndRefreshesOnce() {
        touch(MotionEvent.ACTION_DOWN, 10);
        View bar = view.findViewById(100);
        assertEquals(view.getResources().getColor(R.color.norratiaButtonActive), ((ColorDrawable) bar.getBackground()).getColor());
        // Moves to one half, then six tenths, of the view height below the touch-down point before
        // lifting.
        touch(MotionEvent.ACTION_MOVE, 10 + view.getHeight() * 0.5f);
        touch(MotionEvent.ACTION_MOVE, 10 + view.getHeight() * 0.6f);
        touch(MotionEvent.ACTION_UP, 10 + view.getHeight() * 0.6f);
        assertEquals(1, refreshes);
        assertNull(view.findViewById(100));
    }

    @Test
    public void aShortPullOnlyGrowsTheBar() {
        touch(MotionEvent.ACTION_DOWN, 10);
        // A pull of one tenth of the height fires nothing, yet the bar already has a positive
        // width.
        touch(MotionEvent.ACTION_MOVE, 10 + view.getHeight() * 0.1f);
        assertEquals(0, refreshes);
        assertTrue(view.findViewById(100).getLayoutParams().width > 0);
    }
}
