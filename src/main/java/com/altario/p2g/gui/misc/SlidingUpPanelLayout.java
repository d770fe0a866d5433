package com.altario.p2g.gui.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.altario.p2g.gui.delegates.LayoutMeasureDelegate;

/**
 * Two children: the main content filling the layout, and a panel over its bottom. Collapsed, only
 * the panel's drag view (min height) shows; expanded, the panel covers the whole layout (max
 * height). Tapping or dragging the drag view moves the panel.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /** Told about every panel move and its end states. */
    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelHidden(View panel);
    }

    private PanelSlideListener panelSlideListener;
    private LayoutMeasureDelegate delegate;
    private View dragView;
    /** 0 = collapsed, 1 = expanded */
    private float slideOffset;
    /** Where the last slide came to rest; -1 while the drag view is dragged. */
    private float restingOffset;
    private float dragStartY;
    private float dragStartOffset;
    private boolean measured;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        this.panelSlideListener = listener;
    }

    public void setDelegate(LayoutMeasureDelegate delegate) {
        this.delegate = delegate;
    }

    public void setDragView(View view) {
        dragView = view;
        dragView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onDragTouch(event);
            }
        });
    }

    private boolean onDragTouch(MotionEvent event) {
        int range = getMaxHeight() - getMinHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragStartY = event.getRawY();
                dragStartOffset = slideOffset;
                return true;
            case MotionEvent.ACTION_MOVE:
                restingOffset = -1;
                if (range > 0) {
                    setSlideOffset(dragStartOffset + (dragStartY - event.getRawY()) / range);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getRawY() - dragStartY) < 10) {
                    if (dragStartOffset > 0.5f) {
                        collapsePanel();
                    } else {
                        expandPanel();
                    }
                } else if (slideOffset > 0.5f) {
                    expandPanel();
                } else {
                    collapsePanel();
                }
                return true;
            default:
                return false;
        }
    }

    public void expandPanel() {
        slideTo(1f);
    }

    public void collapsePanel() {
        slideTo(0f);
    }

    /**
     * As in the library, a slide comes to rest a moment later, and only then is the listener told;
     * a call for where the panel already rests does nothing (so the click that follows a tap which
     * opened the panel leaves it open).
     */
    private void slideTo(final float target) {
        if (restingOffset == target) {
            return;
        }
        setSlideOffset(target);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (slideOffset != target) {
                    return;
                }
                restingOffset = target;
                if (panelSlideListener != null && target == 1f) {
                    panelSlideListener.onPanelExpanded(getPanel());
                } else if (panelSlideListener != null) {
                    panelSlideListener.onPanelCollapsed(getPanel());
                }
            }
        }, 250);
    }

    private void setSlideOffset(float offset) {
        slideOffset = Math.max(0f, Math.min(1f, offset));
        requestLayout();
        if (panelSlideListener != null) {
            panelSlideListener.onPanelSlide(getPanel(), slideOffset);
        }
    }

    private View getPanel() {
        return getChildAt(1);
    }

    public int getLayoutWidth() {
        return getWidth();
    }

    public int getMaxHeight() {
        return getHeight();
    }

    public int getMinHeight() {
        return dragView != null ? dragView.getMeasuredHeight() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (getChildCount() > 0) {
            getChildAt(0).layout(0, 0, width, height);
        }
        View panel = getPanel();
        if (panel != null) {
            int visible = (int) (getMinHeight() + (height - getMinHeight()) * slideOffset);
            panel.layout(0, height - visible, width, 2 * height - visible);
        }
        if (!measured && width > 0 && delegate != null) {
            measured = true;
            delegate.onMeasured(width);
        }
    }
}
