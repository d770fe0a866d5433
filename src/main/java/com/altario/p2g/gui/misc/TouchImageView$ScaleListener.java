/*
 * Handles pinch zoom for TouchImageView by keeping the owner's currentZoom within minZoom and
 * maxZoom. It scales the owner's matrix only when the owner is scalable, then pulls the image back
 * into bounds with fixTranslation. When a pinch begins it sets touchMode to 2, so the drag
 * handling ignores moves.
 */
package com.altario.p2g.gui.misc;

import android.graphics.drawable.Drawable;
import android.view.ScaleGestureDetector;

class TouchImageView$ScaleListener extends android.view.ScaleGestureDetector.SimpleOnScaleGestureListener
{

    final TouchImageView owner;

    TouchImageView$ScaleListener(TouchImageView owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detetor)
    {
        float scaleFactor = detetor.getScaleFactor();
        float previousZoom = owner.currentZoom;
        owner.currentZoom *= scaleFactor;
        // Clamping recomputes the factor so the matrix lands exactly on the limit. For example,
        // zoom 2.5 with factor 1.5 would give 3.75, so zoom becomes 3 and the factor becomes 3/2.5
        // = 1.2.
        if(owner.currentZoom > owner.maxZoom)
        {
            owner.currentZoom = owner.maxZoom;
            scaleFactor = owner.maxZoom / previousZoom;
        } else
        if(owner.currentZoom < owner.minZoom)
        {
            owner.currentZoom = owner.minZoom;
            scaleFactor = owner.minZoom / previousZoom;
        }
        if(owner.scalable)
        {
            // The pinch focus is used as the pivot only when the zoomed content overflows both
            // axes; otherwise scaling happens about the view centre.
            if(!(owner.contentWidth * owner.currentZoom <= (float)owner.viewWidth) && !(owner.contentHeight * owner.currentZoom <= (float)owner.viewHeight))
                owner.matrix.postScale(scaleFactor, scaleFactor, detetor.getFocusX(), detetor.getFocusY());
            else
                owner.matrix.postScale(scaleFactor, scaleFactor, owner.viewWidth / 2, owner.viewHeight / 2);
        }
        owner.fixTranslation();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        owner.touchMode = 2;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        super.onScaleEnd(detector);
        // An exact 1.0 is reached when the clamp hits a minZoom of 1. The drawable is then
        // refitted and recentred, which requires a drawable to be set.
        if(owner.currentZoom == 1.0F)
        {
            Drawable drawable = owner.getDrawable();
            owner.fitToDrawable(drawable);
        }
        owner.fixTranslation();
    }
}
