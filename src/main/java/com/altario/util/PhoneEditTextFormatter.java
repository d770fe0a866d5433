/*
 * Rewrites an EditText's text through ValueFormatter.formatPhoneNumber, doing nothing until a
 * non-null mask is set.
 */
package com.altario.util;

import android.widget.EditText;

public class PhoneEditTextFormatter {
    private String mask;

    public void formatText(EditText input) {
        if (mask != null) {

            input.setText(ValueFormatter.formatPhoneNumber(input.getText().toString()));

        }
    }

    public void setMask(String mask) {
        this.mask = mask;
    }
}
