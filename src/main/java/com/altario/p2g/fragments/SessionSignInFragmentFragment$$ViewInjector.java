/*
 * Wires the views and clicks of SessionSignInFragmentFragment through ButterKnife. inject first
 * lets the superclass injector bind the inherited members, then finds this class's views by id and
 * assigns them to the target's fields. reset clears those fields in the same way. The email and
 * password fields are optional and stay null when the layout lacks them; the forgot-password and
 * submit buttons are required, and a missing one makes the lookup fail.
 */
package com.altario.p2g.fragments;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.internal.DebouncingOnClickListener;

import com.altario.AlbertsonsMarketCircular.R;

public class SessionSignInFragmentFragment$$ViewInjector<T extends SessionSignInFragmentFragment>
    extends SignInFragment$$ViewInjector<T> {
  @Override public void inject(Finder finder, final T target, Object source) {
    super.inject(finder, target, source);

    View view;
    view = finder.findOptionalView(source, R.id.signin_email_editText, null);
    target.emailEditText = finder.castView(view, R.id.signin_email_editText, "field 'emailEditText'");
    view = finder.findOptionalView(source, R.id.signin_password_editText, null);
    target.passwordEditText = finder.castView(view, R.id.signin_password_editText, "field 'passwordEditText'");
    view = finder.findRequiredView(source, R.id.signin_forgotPassword_button, "method 'forgotPasswordClicked'");
    target.forgotPasswordButton = finder.castView(view, R.id.signin_forgotPassword_button, "field 'forgotPasswordButton'");
    // DebouncingOnClickListener guards against a quick double tap calling the target method twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clickedView
        ) {
          target.forgotPasswordClicked();
        }
      });
    // The submit button is used only for its click handler, so it has no field and reset has
    // nothing to clear for it.
    view = finder.findRequiredView(source, R.id.signin_submitSignIn_button, "method 'onSignInClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clickedView
        ) {
          target.onSignInClicked();
        }
      });
  }

  @Override public void reset(T target) {
    super.reset(target);

    target.emailEditText = null;
    target.passwordEditText = null;
    target.forgotPasswordButton = null;
  }
}
