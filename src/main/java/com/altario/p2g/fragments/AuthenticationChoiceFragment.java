/*
 * Shows the sign-in landing screen with a standard sign-in button, a register button and one login
 * button per social sign-on plugin supplied by the app component. A successful social login passes
 * the returned user to the flow resolver. Sign-in flow events arriving in onEvent either show
 * errors, fetch clubs, finish sign-in through the inherited callback, or hand account-linking
 * choices to the host activity. The host must implement the choice callback, which onAttach
 * checks. Activity results are forwarded to the plugins so their own login screens can complete.
 */
package com.altario.p2g.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.SocialUser;
import com.altario.common.MWGApp;
import com.altario.logging.Logger;
import com.altario.p2g.business.AuthenticationFlowResolver;
import com.altario.p2g.gui.misc.SignInFlowEvent;
import com.altario.p2g.gui.misc.SocialSignOnActionEnum;
import com.altario.p2g.gui.misc.SocialSignOnPlugin;
import com.altario.p2g.gui.misc.SocialSignOnPlugin$SocialLoginListener;
import com.altario.p2g.misc.SingleSignOnPlugins;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;

import java.util.HashMap;

/**
 * This fragment displays the login choices buttons
 */
public class AuthenticationChoiceFragment extends AuthenticationBaseFragment
{
    /**
     * Holds the host activity, cast to the choice callback in onAttach. It receives the register,
     * standard login and account-linking actions.
     */
    private AuthenticationChoiceFragment$AuthChoiceCallback callback2;

    SingleSignOnPlugins socialPlugins;

    AuthenticationFlowResolver flowResolver;


    /**
     * SSO buttons container
     */
    @InjectView(R.id.social_sign_on_container)
    @Optional
    protected LinearLayout mSocialButtonsContainer;

    /**
     * Creates a new instance of this fragment
     *
     * @return instance of AuthenticationChoiceFragment
     */
    public static AuthenticationChoiceFragment updateActionBarTitle()
    {
        // Returns a new fragment with no arguments. No title is set here; onCreate sets it.
        return new AuthenticationChoiceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.p2g_authentication_choice, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Fills socialPlugins and flowResolver. It must run before the loop below, which reads
        // socialPlugins.
        MWGApp.getComponent().inject(this);

        //Show plugins
        for (SocialSignOnPlugin plugin : socialPlugins.getPlugins())
        {
            // For each plugin the order is signOut, then build and add its login view, then
            // release. A later successful login hands the social user to the flow resolver.
            plugin.signOut();
            mSocialButtonsContainer.addView(plugin.createLoginView(this, new SocialSignOnPlugin$SocialLoginListener()
            {
                @Override
                public void onLoginSuccess(SocialUser socialUser)
                {
                    flowResolver.resolveSocialUser(socialUser);

                }
            }));

            plugin.release();

        }


    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Fails at attach time, so the click handlers and onEvent can use callback2 without null
        // checks.
        if (!(activity instanceof AuthenticationChoiceFragment$AuthChoiceCallback))
        {
            throw new IllegalStateException("Must be attached to an Activity that implements AuthChoiceCallback");
        }

        callback2 = (AuthenticationChoiceFragment$AuthChoiceCallback) activity;

    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle2(getString(R.string.signIn_title_text));

        Logger.getInstance().logPageView("/general/Sign");

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // No filtering by request code happens here, so every plugin receives every result.
        for (SocialSignOnPlugin plugin : socialPlugins.getPlugins())
        {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * @param event Sign in event
     */
    public void onEvent(SignInFlowEvent event)
    {
        // Any dialog on the activity is dismissed first, whatever the event type.
        ActivityUtil.dismissDialog(getActivity());

        switch (event.getType())
        {
            case ERROR_PROVIDER:
                showErrorDialog(event.getMessage());
                hideSocialProgress();
                break;
            case ERROR_GET_USER:
                hideSocialProgress();
                showConnectionError();
                break;
            case ERROR_PUT_CREDENTIALS:
                showErrorDialog(event.getMessage());
                break;
            case SUCCESS_CHECK_CLUBS:
                fetchClubs();
                break;
            case SUCCESS_LOGIN:

                // The provider name comes from the saved SocialSignInProvider preference and
                // defaults to an empty string.
                logRegistrationEvent("LoginComplete", DataUtils.getAppPreferences().getString("SocialSignInProvider", ""));

                // callback is the inherited one from the base fragment, not the choice callback
                // stored in callback2.
                callback.onSignInComplete();
                break;
            case ERROR_UPDATE_USER:
                hideSocialProgress();

                showErrorAlert(event.getMessage());
                break;
            case ERROR_BAD_TOKEN:
                // Looks up the plugin by the social user's id and inserts that plugin's
                // permissions into the bad-token message.
                showErrorDialog(getString(R.string.sso_error_bad_token, socialPlugins.findPlugin(event.getSocialUser().getId()).getPermissions()));
                hideSocialProgress();
                break;
            case ACTION_LINK_ACCOUNTS_OPTIONS:
                callback2.handleAction(SocialSignOnActionEnum.ACTION_LINK_ACCOUNTS_OPTIONS, event.getSocialUser());
                break;
            case ACTION_LINK_ACCOUNTS_EMAILS_MATCH:
                callback2.handleAction(SocialSignOnActionEnum.ACTION_LINK_ACCOUNTS_EMAILS_MATCH, event.getSocialUser());
                break;
            default:
                // A null message makes showErrorDialog fall back to the generic connection-error
                // text.
                showErrorDialog(null);
                hideSocialProgress();
        }
    }

    /**
     * Releases every social sign on plugin
     */
    private void hideSocialProgress()
    {
        for (SocialSignOnPlugin plugin : socialPlugins.getPlugins())
        {
            plugin.release();
        }
    }

    @Optional
    @OnClick(R.id.signin_register_button)
    void onRegisterClicked()
    {
        trackEvent("Sign in Landing", "Register");
        // Passes the register screen title as the action's string parameter.
        callback2.handleAction(SocialSignOnActionEnum.ACTION_REGISTER, getString(R.string.register_title_text));
    }

    @Optional
    @OnClick(R.id.facebook_submitSignIn_button)
    void onSignInClicked()
    {
        trackEvent("Sign in Landing", "Sign in");
        callback2.handleAction(SocialSignOnActionEnum.ACTION_STANDARD_LOGIN, getString(R.string.signIn_title_text));
    }


    // ==========================================================
    // GLUE CODE
    // ==========================================================
    private void trackEvent(String category, String action)
    {
        // Copies the parameters into final locals because the anonymous HashMap subclass below
        // captures them. Its instance initializer fills the two analytics keys.
        final String myCategory = category;
        final String myAction = action;
        Logger.getInstance().logAnalytics(new HashMap<String, Object>()
        {
            {
                put("KeyEventCategory", myCategory);
                put("KeyEventAction", myAction);
            }
        });
    }

    private void showErrorDialog(String msg)
    {
        String s = msg;
        // A blank or null message is replaced by the connection-error string, so the dialog never
        // shows empty.
        if (DataUtils.isBlank(s))
        {
            s = getString(R.string.message_connectionError);
        }

        AlertDialog ad = new AlertDialog.Builder(getActivity())
                                        .setMessage(s)
                                        .setPositiveButton(R.string.alert_ok, null)
                                        .setCancelable(false)
                                        .create();
        ad.show();

        // The message view is looked up only after show(), once the dialog's content exists. Web
        // URLs in the text then become tappable links.
        TextView tv = (TextView) ad.findViewById(android.R.id.message);
        Linkify.addLinks(tv, Linkify.WEB_URLS);
    }


}
