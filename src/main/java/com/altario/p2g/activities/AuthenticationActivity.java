/*
 * Runs sign-in and registration as a stack of fragment steps in one container. onCreate injects
 * the plugins, then starts with the social choice step, or with the email sign-in step when no
 * plugin is configured. Each step callback builds the next fragment through createFragmentFor and
 * pushes it with showStep. Apart from onClubsLoaded, the success callbacks end in
 * onSignInComplete, which consumes SignInManager's target class to decide where to go.
 */
package com.altario.p2g.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.SocialUser;
import com.altario.common.MWGApp;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.fragments.AuthenticationBaseFragment;
import com.altario.p2g.fragments.AuthenticationChoiceFragment;
import com.altario.p2g.fragments.AuthenticationChoiceFragment$AuthChoiceCallback;
import com.altario.p2g.fragments.ClubsFragment$ClubsNavigationCallback;
import com.altario.p2g.fragments.ForgotPasswordFragment;
import com.altario.p2g.fragments.RegisterFragment;
import com.altario.p2g.fragments.SignInFragment;
import com.altario.p2g.fragments.SingleSignOnLinkAccountsFragment;
import com.altario.p2g.fragments.SingleSignOnLinkOptionsFragment;
import com.altario.p2g.fragments.SingleSignOnLinkOptionsFragment$SingleSignOnOptionsCallback;
import com.altario.p2g.gui.misc.SocialSignOnActionEnum;
import com.altario.p2g.misc.SingleSignOnPlugins;
import com.altario.s2g.activities.StoreLocatorActivity;
import com.altario.util.ActivityUtil;

import javax.inject.Inject;

/**
 * Sign-in and registration. It starts with the social sign-on choice (or the email sign-in when no
 * social plugin is configured) and moves through the steps its fragments ask for. When signed in
 * it opens the store locator (the "StoreLocator" extra), else the screen that asked for sign-in.
 */
public class AuthenticationActivity extends P2GSlideMainActivity implements AuthenticationBaseFragment.AuthenticationCallback,
        AuthenticationChoiceFragment$AuthChoiceCallback, SignInFragment.SignInViewCallback,
        SingleSignOnLinkOptionsFragment$SingleSignOnOptionsCallback, SingleSignOnLinkAccountsFragment.SingleSignOnLoginCallback,
        ClubsFragment$ClubsNavigationCallback {

    @Inject
    SingleSignOnPlugins plugins;

    @Override
    protected int setupAdView() {
        return R.layout.p2g_activity_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the plugin check below, which reads the injected field.
        MWGApp.getComponent().inject(this);
        setTitleBar(getString(R.string.signIn_title_text));
        if (savedInstanceState == null) {
            // A null action makes createFragmentFor return the choice step; ACTION_STANDARD_LOGIN
            // falls to the default case and yields SignInFragment.
            SocialSignOnActionEnum first = plugins.getPlugins().isEmpty() ? SocialSignOnActionEnum.ACTION_STANDARD_LOGIN : null;
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, createFragmentFor(first, null), "parent").commit();
        }
    }

    /**
     * The fragment of a step; a null action is the sign-on choice.
     */
    protected Fragment createFragmentFor(SocialSignOnActionEnum action, SocialUser userInfo) {
        if (action == null) {
            return AuthenticationChoiceFragment.updateActionBarTitle();
        }
        // Actions not listed, including ACTION_STANDARD_LOGIN, give the email sign-in step; both
        // link-accounts match actions share one fragment type, which receives the action itself.
        switch (action) {
            case ACTION_REGISTER:
                return RegisterFragment.newInstance(userInfo);
            case ACTION_LINK_ACCOUNTS_OPTIONS:
                return SingleSignOnLinkOptionsFragment.newInstance(action, userInfo);
            case ACTION_LINK_ACCOUNTS_EMAILS_MATCH:
            case ACTION_LINK_ACCOUNTS_NO_MATCH:
                return SingleSignOnLinkAccountsFragment.newInstance(action, userInfo);
            default:
                return SignInFragment.newInstance();
        }
    }

    private void showStep(Fragment fragment, String title) {
        if (title != null) {
            setTitleBar(title);
        }
        // Replacing under the same parent tag and adding to the back stack lets the back button
        // return to the previous step.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "parent")
                .addToBackStack(null).commit();
    }

    @Override
    public void handleAction(SocialSignOnActionEnum action, String parameter) {
        // The string parameter becomes the new title; null keeps the current one.
        showStep(createFragmentFor(action, null), parameter);
    }

    @Override
    public void handleAction(SocialSignOnActionEnum action, SocialUser socialUser) {
        showStep(createFragmentFor(action, socialUser), null);
    }

    @Override
    public void onSignOnOptionSelected(SocialSignOnActionEnum action, SocialUser socialAccount, String title) {
        showStep(createFragmentFor(action, socialAccount), title);
    }

    @Override
    public void onRegisterRequested() {
        showStep(createFragmentFor(SocialSignOnActionEnum.ACTION_REGISTER, null), getString(R.string.register_title_text));
    }

    @Override
    public void onForgotPasswordRequested() {
        // The title bar keeps its current text for the forgot-password step.
        showStep(ForgotPasswordFragment.updateActionBarTitle(), null);
    }

    @Override
    public void onSignInSuccess() {
        onSignInComplete();
    }

    @Override
    public void onClubsLoaded() {
        // Loaded clubs lead to ClubsActivity instead of completing sign-in here.
        ActivityUtil.launchActivityWithAnimation(this, ClubsActivity.class, true, R.anim.slide_in_bottom, R.anim.no_slide);
    }

    @Override
    public void onNoClubsAvailable() {
        onSignInComplete();
    }

    @Override
    public void onLoginComplete() {
        onSignInComplete();
    }

    @Override
    public void onRegistrationComplete() {
        onSignInComplete();
    }

    /**
     * The register form's clubs were saved: registration is done.
     */
    @Override
    public void navigateBack() {
        onRegistrationComplete();
    }

    @Override
    public void showMessage(String warning) {
        // The dialog has a single OK button that only dismisses it.
        new AlertDialog.Builder(this).setMessage(warning).setPositiveButton(R.string.alert_ok, null).show();
    }

    /**
     * Leaves sign-in for the screen that asked for it.
     */
    @Override
    public void onSignInComplete() {
        // The target is read and then cleared, so a later sign-in does not reopen a stale screen.
        Class target = SignInManager.getInstance().getTargetClass();
        SignInManager.getInstance().setTargetClass(null);
        // The StoreLocator extra takes precedence over any target; with neither, the activity just
        // finishes and returns to whatever is below it.
        if (getIntent().getBooleanExtra("StoreLocator", false)) {
            ActivityUtil.launchActivityWithAnimation(this, StoreLocatorActivity.class, true, R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (target != null) {
            ActivityUtil.launchActivityWithAnimationAndFlags(this, target, true, R.anim.slide_in_right, R.anim.slide_out_left, true);
        } else {
            finish();
        }
    }
}
