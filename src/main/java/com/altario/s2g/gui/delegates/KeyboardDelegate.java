package com.altario.s2g.gui.delegates;

import com.altario.common.views.BackAwareEditText;

/**
 * Told when the back key closes the soft keyboard of a BackAwareEditText.
 */
public interface KeyboardDelegate {

    public void onKeyboardDismissed(BackAwareEditText editText);
}
