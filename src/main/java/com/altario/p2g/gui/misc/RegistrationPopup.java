/*
 * Builds a popup whose only content is a text view with the message and shows it as a drop-down
 * under a view; touches outside the popup are passed to its window.
 */
package com.altario.p2g.gui.misc;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A hint bubble shown under a registration field, as wide as the registration layout.
 */
public class RegistrationPopup {
    private final PopupWindow window;

    public RegistrationPopup(Activity activity, View anchor, RelativeLayout layout, String message) {
        TextView text = new TextView(activity);
        text.setText(message);
        // Width is the layout's width once it has been laid out, otherwise the anchor's: a layout
        // at 0 and an anchor at 300 give 300, and when both are 0 the popup wraps its content.
        int width = layout != null && layout.getWidth() > 0 ? layout.getWidth() : anchor.getWidth();
        window = new PopupWindow(text, width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setOutsideTouchable(true);
    }

    public void showBelow(View anchor) {
        window.showAsDropDown(anchor);
    }

    public void dismiss() {
        window.dismiss();
    }
}
