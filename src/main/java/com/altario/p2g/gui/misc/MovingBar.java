package com.altario.p2g.gui.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.altario.p2g.gui.delegates.LayoutMeasureDelegate;

/**
 * defines a view that scrolls between two states open and closed
 */
public class MovingBar extends LinearLayout {
    private Context context;
    /**
     * the position of the view
     */
    private int scrollPosition;

    /**
     * the maximum allowable scroll
     */
    private int scrollEnd;

    /**
     * will be set to true if the view is being dragged
     */
    private boolean dragging = false;

    /**
     * true if the view has been laid out
     */
    public boolean laidOut;

    /**
     * the previous y position of touch
     */
    private float lastTouchY;

    /**
     * the amount the touch has changed
     */
    private float deltaY;

    /**
     * the last time touch was down
     */
    private long touchDownTime;

    /**
     * used for animation of scrolling
     */
    private Scroller scroller;

    /**
     * designated upward direction
     */
    private final int directionUp = 2;

    /**
     * designated downward direction
     */
    private final int directionDown = 1;

    /**
     * what to do when the measurement has been taken
     */
    private LayoutMeasureDelegate delegate;

    /**
     * creates a new view using the context
     *
     * @param context the context
     */
    public MovingBar(Context context) {
        super(context);
        this.context = context;
        initScroller();
    }

    /**
     * Creates a new view using the context and attributes
     *
     * @param context The context
     * @param attrs   The attributes
     */
    public MovingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initScroller();
    }

    /**
     * Initializes a scroller
     */
    private void initScroller() {
        scroller = new Scroller(context);
    }

    /**
     * Animates the scroll based on a direction.  Sets the new position to the end of the scroll
     *
     * @param direction The direction to scroll in
     */
    private void animateScroll(int direction) {
        // Only 1 and 2 are named directions. Any other value snaps to the nearer end: with
        // scrollEnd 400, a position of 150 goes to 0 and 250 goes to 400.
        if (direction == directionDown) {
            // startScroll takes a delta, so dy is the target minus the current position.
            // scrollPosition jumps to the target at once, while the view follows in computeScroll
            // over 500 ms.
            scroller.startScroll(scroller.getCurrX(), scrollPosition, 0, scrollEnd - scrollPosition, 500);
            scrollPosition = scrollEnd;
        } else if (direction == directionUp) {
            scroller.startScroll(scroller.getCurrX(), scrollPosition, 0, -scrollPosition, 500);
            scrollPosition = 0;
        } else {
            if (scrollPosition < scrollEnd / 2) {
                scroller.startScroll(scroller.getCurrX(), scrollPosition, 0, -scrollPosition, 500);
                scrollPosition = 0;
            } else {
                scroller.startScroll(scroller.getCurrX(), scrollPosition, 0, scrollEnd - scrollPosition, 500);
                scrollPosition = scrollEnd;
            }
        }
        invalidate();
    }

    /**
     * Gets the fixed height of the view
     *
     * @return the fixed height of the view
     */
    private int getFixedHeight() {
        // Children 2 and 3 make up the fixed part, so the bar needs at least four children.
        return getChildAt(2).getMeasuredHeight() + getChildAt(3).getMeasuredHeight();
    }

    /**
     * Checks if the view is not at the end of the scroll area
     *
     * @return True if it is not at the end, false otherwise
     */
    private boolean isNotAtEnd() {
        return scrollPosition != scrollEnd;
    }

    /**
     * Moves the view to the end of the scroll area if it is not there already
     *
     * @param shouldOpen Whether the move is animated from the top instead of done at once
     */
    public void setOpen(boolean shouldOpen) {
        // Opening animates from the top. Otherwise a zero-length scroll moves the bar straight to
        // the end.
        if (isNotAtEnd()) {
            if (shouldOpen) {
                scrollPosition = 0;
                animateScroll(directionDown);
            } else {
                scroller.startScroll(scroller.getCurrX(), scrollPosition, 0, scrollEnd - scrollPosition, 0);
                scrollPosition = scrollEnd;
                invalidate();
            }
        }
    }

    /**
     * Applies the scroller's current offset
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            // Keeps redrawing until the scroller finishes.
            postInvalidate();
        }
    }

    /**
     * Gets the end of the scroll
     * @return The end of the scroll
     */
    public int getEnd() {
        return scrollEnd;
    }

    /**
     * Gets the offset for the view
     * @return The offset for the view
     */
    public int getOffset() {
        return getFixedHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Runs the bar's own touch handling on every event, but only takes the events once a drag
        // has started.
        onTouchEvent(event);
        return dragging;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Starts at scrollEnd on the first layout only. Later layouts keep the current position.
        if (!laidOut) {
            scrollTo(0, scrollEnd);
            scrollPosition = scrollEnd;
        }

        laidOut = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View mapView = getChildAt(0);
        View tileView = getChildAt(1);

        // scrollEnd is the height of children 0 and 1, recomputed on each measure.
        scrollEnd = mapView.getMeasuredHeight() + tileView.getMeasuredHeight();
        if (delegate != null) {
            // The delegate fires once and is then cleared. Set it again to get another call.
            delegate.onMeasured(getFixedHeight());
            delegate = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches below the current scroll offset are passed on, unless a drag is under way or the
        // bar is at offset 0.
        if (event.getY() > getScrollY() && getScrollY() != 0 && !dragging) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                touchDownTime = System.currentTimeMillis();
                return true;

            case MotionEvent.ACTION_MOVE:
                // The finger must move more than 10px before a drag starts. lastTouchY is reset so
                // the first delta counts from there.
                if (!dragging && Math.abs(lastTouchY - event.getY()) > 10) {
                    lastTouchY = event.getY();
                    dragging = true;
                }

                if (dragging) {
                    deltaY = lastTouchY - event.getY();
                    lastTouchY = event.getY();

                    // Moves of 1px or less are ignored. The compound += truncates the float, so
                    // 100 + 2.7 gives 102.
                    if (Math.abs(deltaY) > 1) {
                        scrollPosition += deltaY;

                        // Keeps the position within 0 to scrollEnd.
                        if (scrollPosition > scrollEnd) {
                            scrollPosition = scrollEnd;
                        }
                        if (scrollPosition < 0) {
                            scrollPosition = 0;
                        }

                        scrollTo(0, scrollPosition);

                        invalidate();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // A drag under 300 ms follows its last delta: a finger moving up gives a positive
                // delta and goes to scrollEnd. Taps and slow drags snap to the nearer end.
                if (System.currentTimeMillis() - touchDownTime < 300) {
                    if (dragging) {
                        if (deltaY > 0) {
                            animateScroll(directionDown);
                        } else {
                            animateScroll(directionUp);
                        }
                    } else {
                        animateScroll(-1);
                    }
                } else {
                    animateScroll(-1);
                }

                // Cleared on release, so the return below is false.
                dragging = false;
        }

        return dragging;
    }

    /**
     * Sets the delegate for when the measuring is done
     * @param delegate The delegate to set
     */
    public void setDelegate(LayoutMeasureDelegate delegate) {
        this.delegate = delegate;
    }
}
