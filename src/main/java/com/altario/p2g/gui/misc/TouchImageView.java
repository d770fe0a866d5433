/*
 * Shows a drawable through a Matrix and fits and centres it when its measured size changes at zoom
 * 1. Once made scalable, it supports pinch zoom through TouchImageView$ScaleListener and
 * one-finger dragging, and both share matrix, currentZoom, the fitted content size, the view size
 * and touchMode with it. Scale and drag changes are followed by fixTranslation to keep the image
 * within bounds. A short one-finger tap is turned into image coordinates and sent to the delegate.
 */
package com.altario.p2g.gui.misc;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ImageView;

import com.altario.p2g.gui.delegates.CoordinateProductDelegate;

public class TouchImageView extends ImageView {
	Matrix matrix;
	/**
	 * Fitted drawable size in view pixels at zoom 1, set by fitToDrawable and multiplied by
	 * currentZoom in bounds checks.
	 */
	protected float contentWidth, contentHeight;	
	boolean scalable;
	ScaleGestureDetector scaleDetector;
	float minZoom, maxZoom;
	float currentZoom;	
	/**
	 * Scratch array for Matrix.getValues; index 2 holds the x translation and index 5 the y
	 * translation.
	 */
	float[] matrixValues;
	PointF lastTouch;
	PointF startTouch;
	int viewWidth, viewHeight;
	protected int lastHeight, lastWidth;
	/**
	 * 0 is idle, 1 is a one-finger drag begun by ACTION_DOWN, and 2 is a pinch set by the scale
	 * listener; drags and taps act only in mode 1.
	 */
	int touchMode = 0;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public TouchImageView(Context context) {
		super(context);
		initialize(context);
	}
	
	private void initialize(Context context) {
		// Being clickable makes the view's own onTouchEvent consume ACTION_DOWN. Because the touch
		// listener returns false, this is what keeps later moves and ups arriving.
		super.setClickable(true);
		scaleDetector = new ScaleGestureDetector(context, new TouchImageView$ScaleListener(this));
		matrix = new Matrix();
		lastTouch = new PointF();
		startTouch = new PointF();
		minZoom = 1f;
		maxZoom = 3f;
		currentZoom = 1f;
		matrixValues = new float[9];
		setImageMatrix(matrix);
		setScaleType(ImageView.ScaleType.MATRIX);
	}
	
	final void disallowParentTouch() {
		ViewParent parent = getParent();
		parent.requestDisallowInterceptTouchEvent(true);
	}

	final void allowParentTouch() {
		ViewParent parent = getParent();
		parent.requestDisallowInterceptTouchEvent(false);
	}
	
	// Returns the offset that moves the translation back into the allowed range
	float clampTranslation(float trans, float view, float content) {
		// A view of 100 with content of 300 allows translations from -200 to 0, so 20 returns -20
		// and -250 returns 50. Content of 60 allows 0 to 40, which keeps a smaller image wholly
		// inside the view.
		float allowedMin = 0, allowedMax = 0;
		if (content <= view) {
			allowedMax = view - content;
		} else {
			allowedMin = view - content;
		}
		if (trans < allowedMin) {
			return -trans + allowedMin;
		}
		if (trans > allowedMax) {
			return -trans + allowedMax;
		}
		return 0;
	}

	void fixTranslation() {
		matrix.getValues(matrixValues);
		float transX = matrixValues[2];
		float transY = matrixValues[5];
		// The bounds use the zoomed size, so currentZoom must match the matrix scale relative to
		// the fitted one.
		float fixTransX = clampTranslation(transX, viewWidth, contentWidth * currentZoom);
		float fixTransY = clampTranslation(transY, viewHeight, contentHeight * currentZoom);
		if (fixTransX != 0 || fixTransY != 0) {
			matrix.postTranslate(fixTransX, fixTransY);
		}
	}
	
	public void fitToDrawable(Drawable drawable) {
		int drawableWidth = drawable.getIntrinsicWidth();
		int drawableHeight = drawable.getIntrinsicHeight();
		
		// Both branches take the smaller ratio so the whole drawable fits. For example, a
		// 1080x1920 view and a 540x540 drawable give scale 2, content of 1080x1080 and 420 pixels
		// above and below. The drawable must be non-null with a non-zero size, and currentZoom is
		// not changed here.
		float scaleX = (float) viewWidth  / (float) drawableWidth;
		float scaleY = (float) viewHeight / (float) drawableHeight;
		float scale;
		if (scaleX > scaleY) {
			scale = (float) Math.min(scaleX, scaleY);
		} else {
			scale = (float) Math.min(scaleX, scaleY);
		}
		matrix.setScale(scale, scale);
		float redundantYSpace = (viewHeight - (scale * drawableHeight));
		float redundantXSpace = (viewWidth - (scale * drawableWidth));
		redundantYSpace /= 2;
		redundantXSpace /= 2;
		if (scaleX > scaleY) {
			matrix.postTranslate(redundantXSpace, redundantYSpace);
		} else {
			matrix.postTranslate(redundantXSpace, redundantYSpace);
		}
		contentWidth = viewWidth - 2 * redundantXSpace;
		contentHeight = viewHeight - 2 * redundantYSpace;
		setImageMatrix(matrix);
	}

	public void notifyTouchCoordinate(MotionEvent event) {
        float values[] = new float[9];
        matrix.getValues(values);
        // Undoes the scale and translation: with scale 2 and translation (0, 420), a touch at
        // (500, 620) maps to (250, 100) in drawable pixels. The view's tag must be an Integer.
        float imageX = (event.getX() - values[2]) / values[0];
        float imageY = (event.getY() - values[5]) / values[4];
        if(delegate != null) {
        	delegate.onCoordinateSelected(imageX, imageY, (Integer)getTag());
        }
    }
	
	float zeroIfFits(float delta, float viewSize, float contentSize) {
		if (contentSize <= viewSize) {
			return 0.0F;
		} else {
			return delta;
		}
	}
		
	public void resetZoom() {
		// Nothing in this class changes minZoom from 1, which matches the scale fitToDrawable
		// sets.
		if(currentZoom != minZoom) {
			currentZoom = minZoom;
	        Drawable drawable = getDrawable();
	        fitToDrawable(drawable);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		setImageDrawable(null);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		// The size is recorded before the drawable check, so a drawable set later is fitted here
		// only once the size changes again.
		if (lastWidth != viewWidth || lastHeight != viewHeight) {
			if (viewWidth != 0 && viewHeight != 0) {
				lastHeight = viewHeight;
				lastWidth = viewWidth;
				if (currentZoom == 1.0F) {
					Drawable drawable = getDrawable();
					if (drawable == null || drawable.getIntrinsicWidth() == 0
							|| drawable.getIntrinsicHeight() == 0) {
						return;
					}
					fitToDrawable(drawable);
				}
				// When zoomed, the matrix is kept and only pulled back into the new bounds.
				fixTranslation();
			}
		}
	}

	private CoordinateProductDelegate delegate;
	public void setDelegate(CoordinateProductDelegate delegate) {
		this.delegate = delegate;
	}
	
	public void setMaxZoom(float zoom) {
		maxZoom = zoom;
	}
	
	public void setScalable(boolean enabled) {
		// Passing false only clears the flag: a listener added earlier stays, but pinches no
		// longer scale the matrix.
		scalable = enabled;
		if(enabled)
			setOnTouchListener(new android.view.View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int width, height;
					float z;
					float stepX, stepY;

					scaleDetector.onTouchEvent(event);
					PointF pointf;
					if(!scaleDetector.isInProgress()) {
						pointf = new PointF(event.getX(), event.getY());
						switch(event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							touchMode = 1;
							lastTouch.set(pointf);
							startTouch.set(lastTouch);
							break;

						case MotionEvent.ACTION_MOVE:
							if(touchMode != 1)
								break;
							width = viewWidth;
							z = currentZoom;
							// On an axis where the zoomed content fits, that part of the move is
							// dropped.
							stepX = zeroIfFits(pointf.x - lastTouch.x, (float)width, z * contentWidth);
							height = viewHeight;
							stepY = zeroIfFits(pointf.y - lastTouch.y, (float)height, z * contentHeight);
							matrix.postTranslate(stepX, stepY);
							fixTranslation();
							lastTouch.set(pointf.x, pointf.y);
							break;

						case MotionEvent.ACTION_UP:
							// A one-finger tap, one that moved less than the touch slop since
							// ACTION_DOWN, tells the delegate where on the image it landed.
							int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
							if (touchMode == 1 && Math.abs(pointf.x - startTouch.x) < slop && Math.abs(pointf.y - startTouch.y) < slop)
								notifyTouchCoordinate(event);
							break;
						case 3:
							break;

						// A second finger going down or up ends the drag until the next
						// ACTION_DOWN.
						case MotionEvent.ACTION_POINTER_UP:
							touchMode = 0;
							break;
						case MotionEvent.ACTION_POINTER_DOWN:
							touchMode = 0;
							break;
						}
						return false;
					}
					return false;
				}

			});
	}
}
