package com.altario.p2g.gui.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The add-to-list / quantity buttons area of a product row; its QuantityHandler does the list work.
 */
public class QuantityHandlerView extends FrameLayout {
    private final QuantityHandler quantityHandler = new QuantityHandler(this);

    public QuantityHandlerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuantityHandler getQuantityHandler() {
        return quantityHandler;
    }
}
