/*
 * Runs the sign-in screen. ButterKnife binds its views and handlers, Dagger injects its flow
 * resolver, and email and password are validated both on focus loss and on submit. A valid submit
 * either starts a fresh sign-in through the flow resolver or, when a user email is already known,
 * lets the resolver decide the next step. Results come back as SignInFlowEvent objects in onEvent,
 * which fetches clubs, completes login or shows an error dialog. Register and forgot-password
 * requests are handed to the host activity through SignInViewCallback.
 */
package com.altario.p2g.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnFocusChange;
import butterknife.Optional;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.User;
import com.altario.common.MWGApp;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.AuthenticationFlowResolver;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.UserManager;
import com.altario.p2g.gui.misc.RetailerTermsAndConditionsView;
import com.altario.p2g.gui.misc.SignInFlowEvent;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.DisplayUtils;

import java.util.HashMap;

import javax.inject.Inject;

public class SignInFragment extends AuthenticationBaseFragment
{
    @InjectView(R.id.signin_email_editText)
    @Optional
    protected EditText mEmailEditText;
    @InjectView(R.id.signin_password_editText)
    @Optional
    protected EditText mPasswordEditText;
    @InjectView(R.id.signin_retailer_agreement)
    @Optional
    protected RetailerTermsAndConditionsView mRetailerAgreementView;
    @InjectView(R.id.signin_forgotPassword_button)
    @Optional
    protected TextView mForgotPasswordButton;
    @InjectView(R.id.register_container)
    @Optional
    protected LinearLayout mRegisterContainer;
    /**
     * Set only in onActivityCreated, so it is null before that point and the sign-in actions rely
     * on that order.
     */
    @Inject
    AuthenticationFlowResolver authenticationFlowResolver;
    /**
     * Host activity, captured in onAttach; forgotPasswordClicked and onRegisterClicked call into
     * it.
     */
    private SignInViewCallback viewCallback;

    public static SignInFragment newInstance()
    {
        return new SignInFragment();
    }

    @OnClick(R.id.signin_forgotPassword_button)
    @Optional
    void forgotPasswordClicked()
    {
        viewCallback.onForgotPasswordRequested();
    }

    @OnFocusChange(R.id.signin_email_editText)
    @Optional
    void onEmailEditTextFocusChanged(boolean hasFocus)
    {
        // Validation runs only when focus leaves the field; gaining focus does nothing. For
        // example, moving from the email box to the password box with text that fails isValidEmail
        // sets the error and logs the event.
        if (!hasFocus && mEmailEditText != null && !DisplayUtils.isValidEmail(mEmailEditText.getText().toString()))
        {
            mEmailEditText.setError(getString(R.string.message_emailInvalid));

            // Double-brace initialisation builds an anonymous HashMap subclass holding the event
            // fields; every sign-in analytics event in this class sends the value -1.
            Logger.getInstance().logAnalytics(new HashMap<String, Object>()
            {{
                    put("KeyEventCategory", "Sign In");
                    put("KeyEventAction", "Email");
                    put("KeyEventLabel", "");
                    put("KeyEventValue", -1);
            }});
        }
    }

    @OnFocusChange(R.id.signin_password_editText)
    @Optional
    void onPasswordEditTextFocusChanged(boolean hasFocus)
    {
        if (!hasFocus && mPasswordEditText != null && !DisplayUtils.isValidPassword(mPasswordEditText.getText().toString()))
        {
            mPasswordEditText.setError(getString(R.string.message_passwordInvalid));

            Logger.getInstance().logAnalytics(new HashMap<String, Object>()
            {{
                    put("KeyEventCategory", "Sign In");
                    put("KeyEventAction", "Password");
                    put("KeyEventLabel", "");
                    put("KeyEventValue", -1);
            }});
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.common_sign_in_or_register, container, false);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Fails fast on a host without the callback interface, so later callback calls can rely on
        // viewCallback being set.
        if (activity instanceof SignInViewCallback)
        {
            this.viewCallback = (SignInViewCallback) activity;
        }
        else
        {
            throw new IllegalStateException("Must be attached to an Activity that implements SignInViewCallback");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // A retailer flag hides the forgot-password link, and the register section is hidden when
        // Facebook sign-in is enabled.
        if (ConfigurationManager.getInstance().getRetailerFlag("FeatureForgotPasswordDisabled"))
        {
            mForgotPasswordButton.setVisibility(View.GONE);
        }

        if (UserManager.getInstance().isFacebookSignInEnabled()
                && mRegisterContainer != null)
        {
            mRegisterContainer.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.signin_register_button)
    @Optional
    void onRegisterClicked()
    {
        viewCallback.onRegisterRequested();
    }

    @OnClick(R.id.signin_submitSignIn_button)
    @Optional
    void onSignInClicked()
    {
        // The attempt is logged before validation, so rejected submissions are counted as well.
        Logger.getInstance().logAnalytics(new HashMap<String, Object>()
        {{
                put("KeyEventCategory", "Sign In");
                put("KeyEventAction", "Sign In");
                put("KeyEventLabel", "");
                put("KeyEventValue", -1);
        }});

        // Checks stop at the first failure: an invalid email marks only the email field, even when
        // the password is also invalid.
        if (!DisplayUtils.isValidEmail(mEmailEditText.getText().toString()))
        {
            mEmailEditText.setError(getString(R.string.message_emailInvalid));
        }
        else if (!DisplayUtils.isValidPassword(mPasswordEditText.getText().toString()))
        {
            mPasswordEditText.setError(getString(R.string.message_passwordInvalid));
        }
        else if (!SignInManager.getInstance().hasUserEmail())
        {
            ActivityUtil.showProgressDialog(getActivity());
            DataUtils.getContext().getSharedPreferences("authorization.token.preferences", 0).edit().putString("authorization.token", null).apply();
            performSignIn();
        }
        else
        {
            authenticationFlowResolver.resolve();
        }
    }


    /**
     * Injection happens here, once the activity exists, so authenticationFlowResolver is available
     * from this point on for the submit handling.
     */
    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // dependency inject
        MWGApp.getComponent().inject(this);

        setTitle2(getString(R.string.signIn_title_text));
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Clears the bound view fields through the injector's reset, so the fragment stops
        // referencing the destroyed view hierarchy.
        ButterKnife.reset(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Notifications are turned off while this screen is in the foreground and turned back on
        // in onPause, so the two calls must stay paired.
        DataUtils.setNotificationEnabled(false);

        Logger.getInstance().logPageView("/general/sign in/");

        Logger.getInstance().logData(new HashMap<String, Object>()
        {{
                put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
                put("KeyLotameScreenName", "/general/sign in/");
                put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        }});
    }


    @Override
    public void onPause()
    {
        super.onPause();

        DataUtils.setNotificationEnabled(true);
    }

    public void onEvent(SignInFlowEvent event)
    {
        // Event types without a case here are ignored. Update-user and put-credentials errors both
        // go to the same sign-in error dialog, while a failed user fetch shows a connection error.
        switch (event.getType())
        {
            case SUCCESS_CHECK_CLUBS:
                fetchClubs();
                break;
            case SUCCESS_LOGIN:
                logRegistrationEvent("LoginComplete", "Regular");
                callback.onLoginComplete();
                break;
            case ERROR_UPDATE_USER:
                showSignInError(event.getErrorCode());
                break;
            case ERROR_GET_USER:
                showConnectionError();
                break;
            case ERROR_PUT_CREDENTIALS:
                showSignInError(event.getErrorCode());
                break;
        }
    }

    private void performSignIn()
    {
        User user = new User();
        user.setFirstName(mEmailEditText.getText().toString());
        user.setEmail(mPasswordEditText.getText().toString());

        authenticationFlowResolver.resolveUser(user);
    }

    private void showSignInError(int errorCode)
    {
        // Closes the progress dialog opened in onSignInClicked before the alert is shown.
        ActivityUtil.dismissDialog(getActivity());

        // Any code other than -1 means account not found. For example, an errorCode of -1 shows
        // the connection-error text, and 3 shows account-not-found.
        int message = R.string.message_accountNotFound;

        if (errorCode == -1)
        {
            message = R.string.message_connectionError;
        }

        new AlertDialog.Builder(getActivity()).setMessage(message)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener()
                {
                    // The OK button only closes the dialog.
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }).create().show();
    }

    /**
     * Contract the host activity must implement; onAttach enforces it.
     */
    public interface SignInViewCallback
    {
        public void onRegisterRequested();

        public void onForgotPasswordRequested();
    }
}
