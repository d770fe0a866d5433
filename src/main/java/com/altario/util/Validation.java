/*
 * Holds the rules for one input field (required, regex pattern, minimum, maximum and exact length,
 * a field to match) along with one error message. validate runs the rule checks, sets that message
 * as the field's error if any check fails, and passes the raw text to the delegate only on
 * success. validateMatch and validateMatchAgain compare the trimmed text with the field given to
 * setMatchField, then either clear or set the error.
 */
package com.altario.util;

import android.text.TextUtils;
import android.widget.EditText;

import com.altario.p2g.gui.misc.RegisterEditText;

import java.util.regex.Pattern;

public class Validation {
    private boolean required;
    /**
     * -1 turns a length rule off; minLength and exactLength use the same convention.
     */
    private int maxLength = -1;
    private int minLength = -1;
    private int exactLength = -1;
    private String pattern;
    private String errorMessage;
    private RegisterEditText matchField;
    private RegisterEditText otherField;
    private ValidationDelegate delegate;

    public Validation(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * The pattern and minimum length are checked only when required is true, while the maximum and
     * exact length are checked regardless. Length rules count the untrimmed text but the pattern
     * is tested on trimmed text. Once one check fails, the later checks keep the result false.
     */
    private boolean validateField(EditText editText, String pattern, String errorMessage, boolean required) {
        boolean isValid = true;
        String data = editText.getText().toString().trim();

        if (required) {

            // check whether empty or not
            boolean isNotEmpty = checkNotEmpty(editText, errorMessage);
            if (!isNotEmpty) {
                isValid = false;
            }
            if (pattern != null && !Pattern.matches(pattern, data)) {
                isValid = false;
            }
            if (minLength != -1) {
                if (isValid && editText.getText().length() >= minLength) {
                    isValid = true;
                } else {
                    isValid = false;
                }
            }
        }

        if (maxLength != -1) {
            // Passes only when the length is below maxLength: with maxLength 10, 9 characters pass
            // and 10 fail.
            if (isValid && editText.getText().length() < maxLength) {
                isValid = true;
            } else {
                isValid = false;
            }
        }

        if (exactLength != -1) {
            if (isValid && editText.getText().length() == exactLength) {
                isValid = true;
            } else {
                isValid = false;
            }
        }

        // if any of the above condition fails, set the error message
        if (!isValid) {
            editText.setError(errorMessage);
        }
        return isValid;
    }

    public RegisterEditText getMatchField() {
        return matchField;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public void setDelegate(ValidationDelegate delegate) {
        this.delegate = delegate;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean validate(final EditText editText) {
        if (editText != null) {
            boolean valid = validateField(editText, pattern, errorMessage, required);
            if (valid && delegate != null) {
                delegate.onValidated(editText.getText().toString());
            }
            return valid;
        }
        return false;
    }

    /**
     * Sets the error itself when the trimmed text is empty, so "   " counts as empty.
     */
    public boolean checkNotEmpty(EditText et, String errorMessage) {
        boolean isNotEmpty;
        String data = et.getText().toString().trim();
        if (TextUtils.isEmpty(data)) {
            et.setError(errorMessage);
            isNotEmpty = false;
        } else {
            isNotEmpty = true;
        }
        return isNotEmpty;
    }

    /**
     * matchField must be set first; a match clears the error on et.
     */
    public boolean validateMatch(RegisterEditText et) {
        boolean isMatched = false;
        if (this.matchField.getTextTrim().equals(et.getTextTrim())) {
            et.setError(null);
            isMatched = true;
        } else {
            et.setError(errorMessage);
        }
        return isMatched;
    }

    public RegisterEditText getOtherField() {
        return otherField;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean validateMatchAgain(RegisterEditText et) {
        boolean isMatched = false;
        if (this.matchField.getTextTrim().equals(et.getTextTrim())) {
            et.setError(null);
            isMatched = true;
        } else {
            et.setError(errorMessage);

        }
        return isMatched;
    }

    public void setMatchField(RegisterEditText matchField) {
        this.matchField = matchField;
    }
}
