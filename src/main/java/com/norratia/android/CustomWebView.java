/*
 * Puts a WebView, stretched to fill the layout, inside a RelativeLayout and adds two behaviours on
 * top of it. When refreshing is turned on, a drag down from the top of the page grows a thin bar
 * across the top. A long enough pull removes the bar and calls each registered listener once for
 * that gesture. After trackKeyboardLayout is called, the whole view is shifted whenever the
 * window's visible height changes. The remaining public methods pass straight through to the inner
 * WebView.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashSet;

@SuppressLint("ClickableViewAccessibility")
public class CustomWebView extends RelativeLayout {
    /**
     * Lets the anonymous layout listener below call methods on this view through an explicit
     * reference.
     */
    private final CustomWebView self = this; // a handy reference to itself

    interface PullToRefreshListener {
        public void onRefresh();
    }

    /**
     * Visible window height seen at the last handled layout; it is -1 until trackKeyboardLayout
     * records the first value.
     */
    private int lastVisibleHeight = -1;
    /**
     * Captured on the first global layout and only checked for null, so keyboard handling waits
     * until this view has layout parameters.
     */
    private ViewGroup.LayoutParams originalLayoutParams = null;

    private WebView webView;
    private boolean isRefreshable = false;
    private boolean isTouching = false;
    /**
     * touchStartY is the point the current pull is measured from; refreshDistanceFraction is the
     * share of this view's height a pull must cover to trigger a refresh.
     */
    private float touchStartY, refreshDistanceFraction = 0.3f;
    /**
     * Because this is a set, adding the same listener twice keeps one entry, and listeners are
     * called in no fixed order.
     */
    private HashSet<PullToRefreshListener> listeners = new HashSet<PullToRefreshListener>();

    public CustomWebView(Context context) {
        super(context);
        webView = new WebView(context);
        initialize();
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context, attrs);
        initialize();
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        webView = new WebView(context, attrs, defStyle);
        initialize();
    }

    /**
     * Every constructor runs this after creating the WebView, which must exist before this method
     * runs.
     */
    private void initialize() {
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        webView.setBackgroundColor(Color.TRANSPARENT);
        addView(webView);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            public final boolean onTouch(View v, MotionEvent e) {
                // Touches on a disabled WebView are consumed here, so neither the refresh logic
                // nor the page sees them.
                if (!v.isEnabled())
                    return true;

                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        int scrollY = webView.getScrollY();
                        // Scrolls one pixel down and straight back, so the scroll position is the
                        // same once the down event is handled.
                        webView.scrollTo(webView.getScrollX(), webView.getScrollY() + 1);
                        webView.scrollTo(webView.getScrollX(), scrollY);
                        break;
                }

                if (isRefreshable) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isTouching = true;
                            touchStartY = e.getY();
                            // Add the refresh bar at the top if it's not there yet
                            if (findViewById(100) == null && getScrollY() == 0) {
                                // The bar height is 4 times xdpi/160; for example, xdpi 320 gives
                                // round(4 * 2) = 8 pixels. The bar starts with zero width and
                                // grows as the pull goes on.
                                int height = Math.round(4.0f * (getContext().getResources().getDisplayMetrics().xdpi / 160.0f));
                                LayoutParams params = new RelativeLayout.LayoutParams(0, height);
                                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                LinearLayout bar = new LinearLayout(getContext());
                                bar.setLayoutParams(params);
                                // Id 100 is how the other touch cases find this bar, and only one
                                // bar exists at a time because a new one is made only when none is
                                // found.
                                bar.setId(100);
                                bar.setBackgroundResource(
                                        Norratia.getResourceIdByName("color", "norratiaButtonActive"));
                                addView(bar);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Ending or cancelling the gesture drops the bar, so a pull that stops
                            // short never reaches the listeners.
                            isTouching = false;
                            View bar = findViewById(100);
                            if (bar != null)
                                removeView(bar);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (isTouching) {
                                // Reacts only while the WebView is scrolled to its top; otherwise
                                // the drag is left to normal scrolling.
                                if (!webView.canScrollVertically(-1)) {
                                    LinearLayout layout = (LinearLayout) findViewById(100);
                                    if (layout != null) {
                                        // Figure out how far they've moved
                                        float distance = e.getY() - touchStartY;
                                        if (distance < 0) {
                                            // Moving above the start point shifts the start up
                                            // too, so the pull is measured from the highest point
                                            // reached.
                                            touchStartY += distance;
                                            distance = 0;
                                        }

                                        // Determine the length of the refresh thing
                                        float animationProgress = distance / (getHeight() * refreshDistanceFraction);
                                        // For example, a view height of 1000 with fraction 0.3
                                        // needs a 300 pixel pull; a 75 pixel pull gives 0.25, and
                                        // the result is held between 0 and 1.
                                        animationProgress = Math.min(Math.max(animationProgress, 0f), 1f);

                                        // If pulled far enough,
                                        if (animationProgress == 1) {
                                            // Remove the bar
                                            Log.d("CustomWebView", "Reloading page.");
                                            // Once the bar is removed, findViewById(100) finds
                                            // nothing, so later moves in the same gesture skip
                                            // this block and the listeners fire at most once per
                                            // pull.
                                            removeView(layout);
                                            // Notify our listeners that we've refreshed
                                            for (PullToRefreshListener listener : listeners)
                                                listener.onRefresh();
                                        }

                                        // Resize the bar
                                        RelativeLayout.LayoutParams layoutParams = (LayoutParams) layout.getLayoutParams();
                                        // Width follows the square root of progress, so the bar
                                        // grows fast at first; progress 0.25 gives half the view's
                                        // width.
                                        layoutParams.width = (int) (getWidth() * Math.pow(animationProgress, 0.5));
                                        layout.setLayoutParams(layoutParams);
                                    }
                                }
                            }
                            break;
                    }
                }

                // Returning false leaves the event to the WebView, so scrolling and taps on the
                // page still work.
                return false;
            }
        });
    }

    // Depending on when it's run, this'll return the visible height of the window
    @TargetApi(11)
    private int getVisibleHeight() {
        Rect rect = new Rect();
        getWindowVisibleDisplayFrame(rect);
        // Height of the part of the window that is actually visible, taken from the top and bottom
        // of its visible display frame.
        return rect.bottom - rect.top;
    }

    // Makes the WebView react reasonably when the keyboard pops up
    @TargetApi(11)
    final void trackKeyboardLayout() {
        // setTranslationY needs API 11, so older devices track nothing.
        if (Build.VERSION.SDK_INT >= 11) {
            // Seeds the baseline so that a layout with no height change does nothing.
            lastVisibleHeight = getVisibleHeight();
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public final void onGlobalLayout() {
                    // Initialize the original layout parameters
                    if (originalLayoutParams == null)
                        originalLayoutParams = getLayoutParams();
                    if (originalLayoutParams == null) {
                        return;
                    }

                    int currentVisibleHeight = getVisibleHeight();

                    if (currentVisibleHeight != lastVisibleHeight) {
                        int fullDimension = getRootView().getHeight();
                        // The view with id norratia_main gives the normal bottom edge. Without it
                        // no shift is made and lastVisibleHeight keeps its old value, so the
                        // change is handled again on the next layout.
                        View mainView = getRootView().findViewById(Norratia.getResourceIdByName("id", "norratia_main"));
                        if (mainView != null) {
                            // Make sure the visible region of the WebView moves up to match the screen
                            int fullBottom = mainView.getBottom(); // Where the bottom of the view normally should be
                            // Root height minus visible height is the hidden amount. For example,
                            // root 1920 and visible 1200 give 720; with fullBottom at 1920 the
                            // translation is 1920 - 720 - 1920 = -720, lifting the view by that
                            // amount. When nothing is hidden the value is 0 and the translation
                            // goes back to 0.
                            int typicalVisibleHeight = fullDimension - currentVisibleHeight;
                            if (typicalVisibleHeight > 0)
                                self.setTranslationY(fullDimension - typicalVisibleHeight - fullBottom);
                            else
                                self.setTranslationY(-typicalVisibleHeight);
                            Log.d("ClickCorrectWebView", "translating by " + typicalVisibleHeight);

                            lastVisibleHeight = currentVisibleHeight;
                        }
                    }
                }
            });
        }
    }

    // Add or remove listeners for pull-to-refresh events
    public void addPullToRefreshListener(PullToRefreshListener newListener) {
        listeners.add(newListener);
    }

    public void removePullToRefreshListener(PullToRefreshListener listener) {
        listeners.remove(listener);
    }

    // WebView functions
    public void destroy() {
        // Once this runs, the delegating methods below must not be called, because webView is left
        // null.
        webView.destroy();
        webView = null;
    }

    public WebSettings getSettings() {
        return webView.getSettings();
    }

    public WebView getWebView() {
        return webView;
    }

    public void loadData(String data, String mimeType, String encoding) {
        webView.loadData(data, mimeType, encoding);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void postUrl(String url, byte[] postData) {
        webView.postUrl(url, postData);
    }

    public void setWebViewClient(WebViewClient web_view_client) {
        webView.setWebViewClient(web_view_client);
    }

    // Getters/setters
    public void setIsRefreshable(boolean value) {
        // This is read on every touch event, so the change takes effect from the next event.
        isRefreshable = value;
    }

    public void setRefreshDistanceHeightFraction(float fraction) {
        // Smaller fractions trigger a refresh with a shorter pull, measured against this view's
        // height.
        refreshDistanceFraction = fraction;
    }
}
