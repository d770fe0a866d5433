package com.altario.p2g.gui.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.altario.util.Validation;

/**
 * A registration form field: it knows its validation rule, the analytics key logged when it gets
 * focus and, for the phone field, whether the number is a mobile one.
 */
public class RegisterEditText extends EditText {
    private Validation validation;
    private String logKeyAction;
    private boolean mobilePhone;

    public RegisterEditText(Context context) {
        super(context);
    }

    public RegisterEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A field with a match field (confirm email) must equal it; any other field is checked by its
     * rule. A field without a rule is valid.
     */
    public boolean validate() {
        if (validation == null) {
            return true;
        }
        if (validation.getMatchField() != null) {
            return validation.validateMatch(this);
        }
        return validation.validate(this);
    }

    public String getTextTrim() {
        return getText().toString().trim();
    }

    public void setValidation(Validation validation) {
        this.validation = validation;
    }

    public String getLogKeyAction() {
        return logKeyAction;
    }

    public void setLogKeyAction(String logKeyAction) {
        this.logKeyAction = logKeyAction;
    }

    public boolean getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(boolean mobilePhone) {
        this.mobilePhone = mobilePhone;
    }
}
