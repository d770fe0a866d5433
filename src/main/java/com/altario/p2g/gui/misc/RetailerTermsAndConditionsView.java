package com.altario.p2g.gui.misc;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The retailer's terms-and-conditions note on the sign-in screen; links in its text open.
 */
public class RetailerTermsAndConditionsView extends TextView {

    public RetailerTermsAndConditionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
