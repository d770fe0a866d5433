/*
 * Each build method makes a Validation rule, whose delegate receives the validated text, and
 * passes it to field(). field() returns null when the field's position setting is missing or not
 * above zero. Built rows collect in fields in call order, and the caller sorts them. Passing the
 * previous field as old copies its text, so rebuilding the form keeps what was typed.
 * buildEmailField must run before buildConfirmEmailField, which needs the stored email field.
 */
package com.altario.util;

import android.app.Activity;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.SocialUser;
import com.altario.CircularData.p2g.data.User;
import com.altario.p2g.gui.misc.RegisterEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the registration form fields. A field is built only when its retailer setting
 * Register<Field>Position holds a number above 0; that number is the row's tag, by which the form
 * sorts the rows. Each valid field writes its text into the user field that the registration body
 * sends under the field's wire name.
 */
public class RegisterEditTextBuilder {
    /**
     * The validation delegates pass validated values on to this user.
     */
    private final User user;
    /**
     * Optional; when present, its data fills some fields that are still empty.
     */
    private final SocialUser socialUser;
    /**
     * Rows in build order, each a vertical layout holding a field and a divider.
     */
    private final List<View> fields = new ArrayList<View>();
    /**
     * Kept for the confirm-email rule; stays null when the email field is not built.
     */
    private RegisterEditText emailField;

    public RegisterEditTextBuilder(LinearLayout layout, User user, SocialUser socialUser) {
        this.user = user;
        this.socialUser = socialUser;
    }

    public List<View> getFields() {
        return fields;
    }

    public RegisterEditText buildEmailField(Activity activity, RegisterEditText old, View.OnFocusChangeListener listener) {
        // Required, with the pattern of Patterns.EMAIL_ADDRESS as its text.
        Validation rule = rule(activity.getString(R.string.message_emailInvalid), Patterns.EMAIL_ADDRESS.pattern());
        rule.setDelegate(new ValidationDelegate() {
            public void onValidated(String value) { user.setFirstName(value.trim()); }
        });
        emailField = field(activity, old, listener, "Email", "Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, rule);
        // Filled from the social user only when still blank, so text copied from old takes
        // precedence.
        if (emailField != null && socialUser != null && DataUtils.isBlank(emailField.getTextTrim()))
            emailField.setText(socialUser.getName());
        return emailField;
    }

    public RegisterEditText buildConfirmEmailField(Activity activity, RegisterEditText old, View.OnFocusChangeListener listener) {
        // This rule gets only a message and the email field to match; no pattern or required flag
        // is set on it.
        Validation rule = new Validation(activity.getString(R.string.message_emailInvalid));
        rule.setMatchField(emailField);
        // Without an email field, no confirm field is built.
        return emailField == null ? null : field(activity, old, listener, "ConfirmEmail", "Confirm email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, rule);
    }

    public RegisterEditText buildPasswordField(Activity activity, RegisterEditText old, View.OnFocusChangeListener listener) {
        Validation rule = rule(activity.getString(R.string.message_passwordInvalid), "\\S+");
        // The minimum length is added to the required non-whitespace pattern.
        rule.setMinLength(6);
        rule.setDelegate(new ValidationDelegate() {
            public void onValidated(String value) { user.setEmail(value); }
        });
        return field(activity, old, listener, "Password", "Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, rule);
    }

    public RegisterEditText buildFirstNameField(Activity activity, RegisterEditText old, View.OnFocusChangeListener listener) {
        // Required, with no pattern.
        Validation rule = rule(activity.getString(R.string.clubs_field_required_error), null);
        rule.setDelegate(new ValidationDelegate() {
            public void onValidated(String value) { user.setPhone(value.trim()); }
        });
        RegisterEditText f = field(activity, old, listener, "FirstName", "First name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, rule);
        // Same blank check as the email field: copied text wins over social data.
        if (f != null && socialUser != null && DataUtils.isBlank(f.getTextTrim()))
            f.setText(socialUser.getEmail());
        return f;
    }

    public RegisterEditText buildLastNameField(Activity activity, RegisterEditText old, View.OnFocusChangeListener listener) {
        Validation rule = rule(activity.getString(R.string.clubs_field_required_error), null);
        rule.setDelegate(new ValidationDelegate() {
            public void onValidated(String value) { user.setZip(value.trim()); }
        });
        return field(activity, old, listener, "LastName", "Last name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, rule);
    }

    public RegisterEditText buildZipCodeField(Activity activity, RegisterEditText old, View.OnFocusChangeListener listener) {
        // Five digits, optionally followed by a hyphen and four more.
        Validation rule = rule(activity.getString(R.string.message_zipCodeInvalid), "\\d{5}(-\\d{4})?");
        rule.setDelegate(new ValidationDelegate() {
            public void onValidated(String value) { user.setZipCode(value.trim()); }
        });
        return field(activity, old, listener, "ZipCode", "ZIP code", InputType.TYPE_CLASS_NUMBER, rule);
    }

    public RegisterEditText buildAddressField(Activity activity, RegisterEditText old, View.OnFocusChangeListener listener) {
        // Only a delegate is set: no message, pattern or required flag.
        Validation rule = new Validation(null);
        rule.setDelegate(new ValidationDelegate() {
            public void onValidated(String value) { user.setCountry(value.trim()); }
        });
        return field(activity, old, listener, "Address", "Address", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, rule);
    }

    public RegisterEditText buildCityField(Activity activity, RegisterEditText old, View.OnFocusChangeListener listener) {
        Validation rule = new Validation(null);
        rule.setDelegate(new ValidationDelegate() {
            public void onValidated(String value) { user.setGender(value.trim()); }
        });
        return field(activity, old, listener, "City", "City", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, rule);
    }

    public RegisterEditText buildStateField(Activity activity, RegisterEditText old, View.OnFocusChangeListener listener) {
        Validation rule = new Validation(null);
        rule.setDelegate(new ValidationDelegate() {
            public void onValidated(String value) { user.setLanguage(value.trim()); }
        });
        // TYPE_NULL gives the field no text input type, so the soft keyboard does not offer typing
        // into it.
        return field(activity, old, listener, "State", "State", InputType.TYPE_NULL, rule);
    }

    public RegisterEditText buildPhoneField(Activity activity, RegisterEditText old, View.OnFocusChangeListener listener) {
        Validation rule = new Validation(null);
        rule.setDelegate(new ValidationDelegate() {
            public void onValidated(String value) { user.setAddressLine(value.trim()); }
        });
        return field(activity, old, listener, "Phone", "Phone", InputType.TYPE_CLASS_PHONE, rule);
    }

    public RegisterEditText buildBirthdayField(Activity activity, RegisterEditText old, View.OnFocusChangeListener listener) {
        Validation rule = new Validation(null);
        rule.setDelegate(new ValidationDelegate() {
            public void onValidated(String value) { user.setBirthDate(value.trim()); }
        });
        return field(activity, old, listener, "Birthday", "Birthday (MM/DD/YYYY)", InputType.TYPE_CLASS_DATETIME, rule);
    }

    /**
     * Takes no focus listener; field() is given null and skips that step.
     */
    public RegisterEditText buildFsnField(Activity activity, RegisterEditText old) {
        Validation rule = rule(activity.getString(R.string.message_invalidFSN), "\\d+");
        // Overrides the required flag that rule() sets, while keeping the digits pattern.
        rule.setRequired(false);
        rule.setDelegate(new ValidationDelegate() {
            public void onValidated(String value) { user.setSessionToken(value.trim()); }
        });
        return field(activity, old, null, "Fsn", "Card number", InputType.TYPE_CLASS_NUMBER, rule);
    }

    /**
     * A read-only row; the form fills it with the store text and handles its clicks.
     */
    public EditText buildStoreField(Activity activity, EditText old) {
        // Reads the setting RegisterStorePosition, like the other fields.
        int position = position("Store");
        if (position <= 0)
            return null;
        // A plain EditText: no validation, no copied text and no focus listener.
        EditText f = new EditText(activity);
        // Not focusable, so it takes no typing, but it can still receive the clicks the form
        // handles.
        f.setFocusable(false);
        f.setHint("Store");
        addRow(activity, f, position);
        return f;
    }

    private Validation rule(String message, String pattern) {
        Validation rule = new Validation(message);
        // Every rule made here starts as required; buildFsnField turns this off.
        rule.setRequired(true);
        rule.setPattern(pattern);
        return rule;
    }

    private RegisterEditText field(Activity activity, RegisterEditText old, View.OnFocusChangeListener listener, String key,
                                   String hint, int inputType, Validation rule) {
        int position = position(key);
        if (position <= 0)
            return null;
        RegisterEditText f = new RegisterEditText(activity);
        f.setHint(hint);
        f.setInputType(inputType);
        f.setValidation(rule);
        // The hint doubles as the field's log key action label.
        f.setLogKeyAction(hint);
        // Copies the previous field's text so a rebuild keeps the input.
        if (old != null)
            f.setText(old.getText());
        if (listener != null)
            f.setOnFocusChangeListener(listener);
        addRow(activity, f, position);
        return f;
    }

    private void addRow(Activity activity, EditText field, int position) {
        // A generated id gives each field a distinct id, which saving view state needs.
        field.setId(View.generateViewId());
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        // The tag is the position as text, such as "3", the value the form sorts rows by.
        row.setTag(String.valueOf(position));
        row.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        View line = new View(activity);
        // Every row's divider has the same resource id, so it is looked up within its own row.
        line.setId(R.id.registration_field_line);
        // One pixel high, full width.
        row.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        fields.add(row);
    }

    private static int position(String key) {
        String value = ConfigurationManager.getInstance().getRetailerSetting("Register" + key + "Position");
        // Example: key "ZipCode" reads RegisterZipCodePosition, and " 4 " becomes 4. Blank values,
        // or ones hasRetailerNumber does not accept, give 0, so the field is skipped; parseInt
        // runs only after that check.
        return DataUtils.isBlank(value) || !ConfigurationManager.getInstance().hasRetailerNumber("Register" + key + "Position") ? 0
                : Integer.parseInt(value.trim());
    }
}
