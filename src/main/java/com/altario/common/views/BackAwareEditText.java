/*
 * Text field that reports a back-key press to its KeyboardDelegate before the input method handles
 * the key.
 */
package com.altario.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.altario.s2g.gui.delegates.KeyboardDelegate;

/**
 * EditText that tells its delegate when the back key closes the soft keyboard.
 */
public class BackAwareEditText extends EditText {
    private KeyboardDelegate keyboardDelegate;

    public BackAwareEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyboardDelegate(KeyboardDelegate keyboardDelegate) {
        this.keyboardDelegate = keyboardDelegate;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme sees the key before the keyboard consumes it. Checking ACTION_UP gives one
        // call per press, and a null delegate is skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && keyboardDelegate != null) {
            keyboardDelegate.onKeyboardDismissed(this);
        }
        // The default handling still runs, so the keyboard closes as usual.
        return super.onKeyPreIme(keyCode, event);
    }
}
