/*
 * Extends ScrollView to paint a scrim drawable over the areas taken by system window insets. The
 * scrim comes from the first attribute of the ScrimInsetsView styleable, and drawing stays off
 * until fitSystemWindows delivers insets. Once insets arrive, draw paints the normal content and
 * then four strips along the edges. The strips are shifted by the scroll offset so they stay fixed
 * on screen.
 */
package com.altario.s2g.gui.misc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.altario.R;

/**
 * A ScrollView that insets itself to fit system decorations, and allows a scrim (a translucent
 * color) to draw on top of those decorations.
 */
public class ScrimInsetsScrollView extends ScrollView {

    private Drawable scrim;
    private Rect insets;
    private Rect tempRect = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsScrollView(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    public ScrimInsetsScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsScrollView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        readAttributes(context, attributeSet, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
        final TypedArray attributes =
                context.obtainStyledAttributes(
                        attributeSet, R.styleable.ScrimInsetsView, defStyleAttr, 0);
        if (attributes != null) {
            scrim = attributes.getDrawable(0);
            attributes.recycle();
            // Drawing is switched off here; fitSystemWindows turns it back on once insets exist
            // and a scrim is set.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Translating by the scroll offset pins the strips to the visible area rather than to
            // the scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            // The side strips run from insets.top to height minus insets.bottom, so they do not
            // overlap the top and bottom strips. With a 1080x1920 view and insets of 63 top and
            // 126 bottom, the top strip covers y 0-63, the bottom strip y 1794-1920 and the sides
            // y 63-1794.
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied before being stored, and returning true reports them as consumed,
        // so the default inset handling is not applied.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        if (insetsCallback != null) {
            insetsCallback.onInsetsChanged(insets);
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Registering the view as the drawable's callback lets the scrim ask for redraws while
            // attached; the callback is cleared on detach.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    /**
     * A callback interface for providing inset information for further view binding.
     */
    public interface OnInsetsCallback {
        public void onInsetsChanged(Rect insets);
    }

}
