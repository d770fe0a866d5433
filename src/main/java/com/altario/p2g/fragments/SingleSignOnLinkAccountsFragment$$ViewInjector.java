/*
 * Wires the link-accounts fragment's widget fields and listeners to views found in its inflated
 * layout. inject looks up each required view by id, casts it to the field's widget type and stores
 * it. It then attaches focus or click listeners that forward straight to the fragment's handler
 * methods, and reset clears the stored widget fields. inject must run after the layout exists,
 * because the fragment's handlers read the fields it assigns.
 */
package com.altario.p2g.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;
import butterknife.internal.DebouncingOnClickListener;

import com.altario.AlbertsonsMarketCircular.R;

public class SingleSignOnLinkAccountsFragment$$ViewInjector implements Injector<SingleSignOnLinkAccountsFragment> {
    /**
     * The description strings passed with each id name the field or method being bound, and they
     * appear in the error raised when a required view is absent or has the wrong type.
     */
    @Override public void inject(final Finder finder, final SingleSignOnLinkAccountsFragment target, Object source) {
        View view;
        target.mProfilePicture = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.sso_link_accounts_profile_picture, "field 'mProfilePicture'"), R.id.sso_link_accounts_profile_picture, "field 'mProfilePicture'");
        target.mInstructionsTextView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.sso_link_accounts_question_text, "field 'mInstructionsTextView'"), R.id.sso_link_accounts_question_text, "field 'mInstructionsTextView'");
        view = (View) finder.findRequiredView(source, R.id.sso_link_accounts_email, "field 'mEmailEditText'");
        target.mEmailEditText = (EditText) finder.castView(view, R.id.sso_link_accounts_email, "field 'mEmailEditText'");
        // Both gaining and losing focus are forwarded, and the fragment decides from hasFocus
        // whether to validate.
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
              target.onEmailEditTextFocusChanged(hasFocus);
            }
        });
        view = (View) finder.findRequiredView(source, R.id.sso_link_accounts_password, "field 'mPasswordEditText'");
        target.mPasswordEditText = (EditText) finder.castView(view, R.id.sso_link_accounts_password, "field 'mPasswordEditText'");
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
              target.onPasswordEditTextFocusChanged(hasFocus);
            }
        });
        view = (View) finder.findRequiredView(source, R.id.sso_link_accounts_forgotPassword, "field 'mForgotPasswordTextView' and method 'onClickForgotPassword'");
        target.mForgotPasswordTextView = (TextView) finder.castView(view, R.id.sso_link_accounts_forgotPassword, "field 'mForgotPasswordTextView'");
        // The debouncing listener drops clicks that arrive in quick succession, so a double tap
        // does not request password recovery twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
              target.onClickForgotPassword();
            }
        });
        // The continue button is bound only for its click, so no field is assigned, but a missing
        // view still fails here because the lookup is required.
        view = (View) finder.findRequiredView(source, R.id.sso_link_accounts_continue_button, "method 'onClickContinueButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
              target.onClickContinueButton();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.sso_link_accounts_info, "method 'onClickInfoButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
              target.onClickInfoButton();
            }
        });
        // This id may be absent from the layout, so the optional lookup returns null instead of
        // failing and the listener is attached only when the view exists.
        view = finder.findOptionalView(source, R.id.signin_forgotPassword_button, null);
        if (view != null) {
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override public void doClick(View v) {
                  target.forgotPasswordClicked();
                }
            });
        }
    }

    /**
     * Only the five widget fields are cleared, and listeners already attached to the views stay in
     * place.
     */
    @Override public void reset(SingleSignOnLinkAccountsFragment target) {
        target.mProfilePicture = null;
        target.mInstructionsTextView = null;
        target.mEmailEditText = null;
        target.mPasswordEditText = null;
        target.mForgotPasswordTextView = null;
    }
  }
