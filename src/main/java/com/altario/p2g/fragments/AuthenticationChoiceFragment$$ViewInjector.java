/*
 * Binds the sign-in choice fragment to its inflated layout. inject looks up three views by id,
 * stores the social button container on the target, and wires the sign-in and register buttons to
 * the fragment's click methods. reset drops the stored container reference. Each lookup passes
 * null as its description, so a view missing from the layout is allowed.
 */
package com.altario.p2g.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.altario.AlbertsonsMarketCircular.R;

public class AuthenticationChoiceFragment$$ViewInjector implements ButterKnife.Injector<AuthenticationChoiceFragment>
{
    @Override
    public void inject(ButterKnife.Finder finder, final AuthenticationChoiceFragment target, Object source)
    {
        View view;
        view = finder.findOptionalView(source, R.id.social_sign_on_container, null);
        target.mSocialButtonsContainer = finder.castView(view, R.id.social_sign_on_container, "field \'mSocialButtonsContainer\'");
        view = finder.findOptionalView(source, R.id.facebook_submitSignIn_button, null);
        // A listener is attached only when the layout contains the button, so a layout without it
        // simply gets no handler.
        if (view != null)
        {
            view.setOnClickListener(
                    new butterknife.internal.DebouncingOnClickListener()
                    {
                        @Override
                        public void doClick(
                                android.view.View clicked)
                        {
                            target.onSignInClicked();
                        }
                    });
        }
        view = finder.findOptionalView(source, R.id.signin_register_button, null);
        if (view != null)
        {
            view.setOnClickListener(
                    new butterknife.internal.DebouncingOnClickListener()
                    {
                        @Override
                        public void doClick(
                                android.view.View clicked)
                        {
                            target.onRegisterClicked();
                        }
                    });
        }
    }

    @Override
    public void reset(AuthenticationChoiceFragment target)
    {
        // Only the container field is cleared here, because it is the only view reference this
        // injector stores on the target.
        target.mSocialButtonsContainer = null;
    }
}
