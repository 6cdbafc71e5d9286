/*
 * CustomWebView as other code places it, on Robolectric's Android: in an activity whose layout has
 * the view norratia_main, refreshable, pulled with the finger (MotionEvents), then moved above
 * the keyboard by trackKeyboardLayout.
 */
package com.norratia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewExample {

    @Test
    public void place() {
        // setup() takes the activity through create, start and resume, so it is ready to take a
        // content view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout main = new FrameLayout(activity);
        // The parent gets the norratia_main id before the control is added under it and shown.
        main.setId(R.id.norratia_main);
        CustomWebView view = new CustomWebView(activity);
        main.addView(view);
        activity.setContentView(main);
        // Runs the queued main-looper work, layout included, so the width and height printed next
        // are measured values rather than 0.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("control placed, " + view.getWidth() + " x " + view.getHeight());

        view.setIsRefreshable(true);
        int[] refreshes = new int[1];
        view.addPullToRefreshListener(() -> refreshes[0]++);
        // Pulls are measured against 30% of the control's height: for a height of 800 px that is
        // 240 px, so the moves below go 60 px and then 241 px.
        float refreshDistance = view.getHeight() * 0.3f;
        pull(view, MotionEvent.ACTION_DOWN, 0);
        View bar = view.findViewById(100);
        System.out.printf("down: bar in colour #%08X (norratiaButtonActive #%08X)%n",
                ((ColorDrawable) bar.getBackground()).getColor(), view.getResources().getColor(R.color.norratiaButtonActive));
        pull(view, MotionEvent.ACTION_MOVE, refreshDistance / 4);
        System.out.println("move short of the refresh distance: bar width " + bar.getLayoutParams().width + ", refreshes " + refreshes[0]);
        pull(view, MotionEvent.ACTION_MOVE, refreshDistance + 1);
        System.out.println("move past it: bar shown " + (view.findViewById(100) != null) + ", refreshes " + refreshes[0]);
        pull(view, MotionEvent.ACTION_UP, refreshDistance + 1);

        // Called before the display shrinks and the global layout is dispatched, so the control is
        // already tracking when that layout arrives.
        view.trackKeyboardLayout();
        // The keyboard covers the lower half of the screen: the visible frame shrinks.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(view.getRootView().getHeight() / 2);
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        System.out.println("keyboard shown: control moved by " + view.getTranslationY() + " px");
    }

    static void pull(CustomWebView view, int action, float distance) {
        // Every event goes to the inner web view at x 10 and y 10 plus the distance, so each
        // distance counts from the down point at y 10; event times are 0.
        view.getWebView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10 + distance, 0));
    }
}
