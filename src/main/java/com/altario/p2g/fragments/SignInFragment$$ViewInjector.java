/*
 * Binds the sign-in fragment's optional views and listeners from a layout source. Each view is
 * looked up by id and stored in the matching fragment field when one exists. If the view is found,
 * it is wired to pass focus or click events to the fragment's handler methods. reset clears the
 * stored fields again, which the fragment triggers when its view is destroyed.
 */
package com.altario.p2g.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.altario.AlbertsonsMarketCircular.R;

public class SignInFragment$$ViewInjector<T extends com.altario.p2g.fragments.SignInFragment> implements ButterKnife.Injector<T>
{
  @Override
  public void inject(ButterKnife.Finder finder, final T target, Object source)
  {
    View view;
    // A missing id gives null rather than an error, so the field can end up null. Every listener
    // registration below is guarded by the same null check for that reason.
    view = finder.findOptionalView(source, R.id.signin_email_editText, null);
    target.mEmailEditText = finder.castView(view, R.id.signin_email_editText, "field 'mEmailEditText'");
    if (view != null)
    {
      // The hasFocus flag is passed through, so the fragment can act only when focus leaves the
      // field.
      view.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
          target.onEmailEditTextFocusChanged(hasFocus);
        }
      });
    }
    view = finder.findOptionalView(source, R.id.signin_password_editText, null);
    target.mPasswordEditText = finder.castView(view, R.id.signin_password_editText, "field 'mPasswordEditText'");
    if (view != null)
    {
      view.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
          target.onPasswordEditTextFocusChanged(hasFocus);
        }
      });
    }
    view = finder.findOptionalView(source, R.id.signin_retailer_agreement, null);
    target.mRetailerAgreementView = finder.castView(view, R.id.signin_retailer_agreement, "field 'mRetailerAgreementView'");
    view = finder.findOptionalView(source, R.id.signin_forgotPassword_button, null);
    target.mForgotPasswordButton = finder.castView(view, R.id.signin_forgotPassword_button, "field 'mForgotPasswordButton'");
    if (view != null)
    {
      view.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          target.forgotPasswordClicked();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.register_container, null);
    target.mRegisterContainer = finder.castView(view, R.id.register_container, "field 'mRegisterContainer'");
    // The submit and register buttons are not kept in fields; only their click listeners are
    // attached.
    view = finder.findOptionalView(source, R.id.signin_submitSignIn_button, null);
    if (view != null)
    {
      view.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          target.onSignInClicked();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.signin_register_button, null);
    if (view != null)
    {
      view.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          target.onRegisterClicked();
        }
      });
    }
  }

  @Override
  public void reset(T target)
  {
    // Only the five stored view references are cleared; listeners already set on the views are
    // left in place.
    target.mEmailEditText = null;
    target.mPasswordEditText = null;
    target.mRetailerAgreementView = null;
    target.mForgotPasswordButton = null;
    target.mRegisterContainer = null;
  }
}
