/*
 * Shows a screen where a user who signed in through a social provider links that identity to an
 * existing account by entering an email and password. newInstance packs the link action and the
 * social user into the arguments. onCreate reads them back, picks the matching sign-on plugin and
 * signs it out, and onViewCreated fills in the instructions, the email field and the profile
 * picture. The continue button validates input, asks the authentication resolver to link the
 * accounts and shows a progress dialog, and the result arrives later as a SignInFlowEvent on the
 * bus, which is registered only between onStart and onStop. The host activity must implement both
 * callback interfaces, and onAttach checks this.
 */
package com.altario.p2g.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnFocusChange;
import butterknife.Optional;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.SocialUser;
import com.altario.common.MWGApp;
import com.altario.common.activities.NavigationActivity;
import com.altario.common.fragments.BaseFragment;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.AuthenticationFlowResolver;
import com.altario.p2g.gui.misc.SignInFlowEvent;
import com.altario.p2g.gui.misc.SocialSignOnActionEnum;
import com.altario.p2g.gui.misc.SocialSignOnPlugin;
import com.altario.p2g.gui.misc.SocialSignOnPlugin$ProfilePictureListener;
import com.altario.p2g.misc.SingleSignOnPlugins;
import com.altario.util.ActivityUtil;
import com.altario.util.Bus;
import com.altario.util.DataUtils;
import com.altario.util.DisplayUtils;
import com.altario.util.TintUtils;

import com.squareup.picasso.Picasso;

import icepick.Icepick;

import java.util.HashMap;

public class SingleSignOnLinkAccountsFragment extends BaseFragment {

    /**
     * True for the emails-match action, and it chooses the instructions text, whether the email
     * field is locked, and whether continue links with the password alone or with the typed email
     * as well.
     */
    private boolean emailsMatch;
    /**
     * The plugin whose button text equals the social user's id, ignoring case; onCreate sets it,
     * and it supplies the permission text, the sign-out, the profile picture and the error message
     * wording.
     */
    private SocialSignOnPlugin ssoPlugin;
    /**
     * These are filled by the member injector when onCreate calls inject, together with
     * configurationManager, bus and authenticationFlowResolver; package visibility lets the
     * injector assign them directly.
     */
    SingleSignOnPlugins singleSignOnPlugins;
    /**
     * Read with action from the fragment arguments in onCreate, and both stay null when either
     * argument key is missing.
     */
    SocialUser socialUser;
    SocialSignOnActionEnum action;
    ConfigurationManager configurationManager;
    Bus bus;
    AuthenticationFlowResolver authenticationFlowResolver;
    /**
     * Bound by the view injector in onViewCreated and set back to null by its reset.
     */
    @InjectView(R.id.sso_link_accounts_profile_picture) ImageView mProfilePicture;
    @InjectView(R.id.sso_link_accounts_question_text) TextView mInstructionsTextView;
    @InjectView(R.id.sso_link_accounts_email) EditText mEmailEditText;
    @InjectView(R.id.sso_link_accounts_password) EditText mPasswordEditText;
    @InjectView(R.id.sso_link_accounts_forgotPassword) TextView mForgotPasswordTextView;
    /**
     * Both callbacks are cast from the host activity in onAttach, which throws if the activity
     * lacks either interface, so they are non-null once attached.
     */
    private SingleSignOnLoginCallback loginCallback;
    private SignInFragment.SignInViewCallback signInViewCallback;

    /**
     * Implemented by the host activity, and onEvent calls onSignInSuccess when the bus reports a
     * successful login.
     */
    public interface SingleSignOnLoginCallback {

        void onSignInSuccess();
    }

    /**
     * Accepts only the two link-account actions and throws IllegalArgumentException for any other,
     * including null; the action and the user go under the keys that onCreate reads back.
     */
    public static SingleSignOnLinkAccountsFragment newInstance(SocialSignOnActionEnum ssoAction, SocialUser socialUser) {
        if(ssoAction != SocialSignOnActionEnum.ACTION_LINK_ACCOUNTS_EMAILS_MATCH &&
                ssoAction != SocialSignOnActionEnum.ACTION_LINK_ACCOUNTS_NO_MATCH){
            throw new IllegalArgumentException("mAction must be one of ACTION_LINK_ACCOUNTS_EMAILS_MATCH or ACTION_LINK_ACCOUNTS_NO_MATCH");
        }
        SingleSignOnLinkAccountsFragment f = new SingleSignOnLinkAccountsFragment();
        Bundle args = new Bundle();
        args.putSerializable("actionToTake", ssoAction);
        args.putParcelable("mSocialUser", socialUser);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.p2g_single_sign_on_link_accounts_fragment, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if(activity instanceof SingleSignOnLoginCallback) {
            loginCallback = (SingleSignOnLoginCallback) activity;
        } else {
            throw new IllegalStateException("Must be attached to an Activity that implements SingleSignOnLoginCallback");
        }

        // Both checks run on every attach, so an activity that implements only one of the
        // interfaces still fails with IllegalStateException.
        if(activity instanceof SignInFragment.SignInViewCallback){
            signInViewCallback = (SignInFragment.SignInViewCallback) activity;
        } else {
            throw new IllegalStateException("Must be attached to an Activity that implements SignInViewCallback");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come first because the lines below use the bound widget fields.
        ButterKnife.inject(this, view);
        Icepick.restoreInstanceState(this, savedInstanceState);
        // In the match case the instructions show the email, the name and the permission text, and
        // the field is pre-filled with the user's name and disabled; otherwise only the permission
        // text is used and the field stays editable.
        if(emailsMatch) {
            mInstructionsTextView.setText(getString(R.string.sso_link_accounts_query_registered_found_match_text,
                    socialUser.getEmail(), socialUser.getName(), ssoPlugin.getPermissions()));
            mEmailEditText.setText(socialUser.getName());
            mEmailEditText.setEnabled(false);
        } else {
            mInstructionsTextView.setText(getString(R.string.sso_link_accounts_query_registered_no_match_text,
                    ssoPlugin.getPermissions()));
        }
        // The string is parsed as HTML, so markup in the resource shows as styled text.
        mForgotPasswordTextView.setText(Html.fromHtml(getString(R.string.sso_link_accounts_forgot_password)));
        loadProfilePicture();
     }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.getInstance().logPageView("/general/LinkAccounts/");
        // Injection must come before the plugin lookup below, which reads singleSignOnPlugins.
        MWGApp.getComponent().inject(this);

        if (getArguments()!=null &&
                getArguments().containsKey("actionToTake") &&
                getArguments().containsKey("mSocialUser")) {
            Bundle args = getArguments();
            action = (SocialSignOnActionEnum) args.getSerializable("actionToTake");
            socialUser = args.getParcelable("mSocialUser");
        }

        // When the arguments were missing, action is null, so this yields false and selects the
        // no-match path.
        emailsMatch = action == SocialSignOnActionEnum.ACTION_LINK_ACCOUNTS_EMAILS_MATCH;

        // The loop checks every plugin without stopping early, so when several match, the last one
        // wins.
        for(SocialSignOnPlugin p : singleSignOnPlugins.getPlugins()){
            if(p.getButtonText().equalsIgnoreCase(socialUser.getId())){
                ssoPlugin = p;
            }
        }

        // Throwing here stops setup before any later step dereferences ssoPlugin.
        if(ssoPlugin == null) throw new NullPointerException("No SSO plugin found!");

        ssoPlugin.signOut();
        setTitle2(getString(R.string.sso_link_title, ssoPlugin.getPermissions()));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop lets onEvent receive sign-in results
        // only while the fragment is started.
        bus.register(this);
        hideNavbarIcons();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onStop() {
        // Unregistering mirrors the registration in onStart, and the toolbar icons hidden there
        // are restored here.
        bus.unregister(this);
        super.onStop();
        showNavbarIcons();
    }

    /**
     * Acts only when the host is a NavigationActivity, and otherwise the toolbar is left alone.
     */
    private void hideNavbarIcons() {
        if (getActivity() instanceof NavigationActivity) {
            Toolbar toolbar = ((NavigationActivity) getActivity()).getToolbar();
            toolbar.findViewById(R.id.nav_bar_btn_add_to_list).setVisibility(View.GONE);
            toolbar.findViewById(R.id.nav_bar_btn_shopping_list).setVisibility(View.GONE);
        }
    }

    private void showNavbarIcons() {
        if (getActivity() instanceof NavigationActivity) {
            Toolbar toolbar = ((NavigationActivity) getActivity()).getToolbar();
            toolbar.findViewById(R.id.nav_bar_btn_add_to_list).setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.nav_bar_btn_shopping_list).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The binding is optional, so a layout without this id is tolerated; the handler does the same
     * as onClickForgotPassword.
     */
    @OnClick(R.id.signin_forgotPassword_button)
    @Optional
    void forgotPasswordClicked(){
        signInViewCallback.onForgotPasswordRequested();
    }

    @OnFocusChange(R.id.sso_link_accounts_email)
    @Optional
    void onEmailEditTextFocusChanged(boolean hasFocus) {
        // The error is shown only when focus leaves a field holding an invalid email. In every
        // other case, including gaining focus or leaving with a valid address, the email analytics
        // event is logged instead.
        if (!hasFocus && mEmailEditText != null && !DisplayUtils.isValidEmail(mEmailEditText.getText().toString())) {
            mEmailEditText.setError(getString(R.string.message_emailInvalid));
        } else {
            trackLinkAccountsEmail();
        }
    }

    private void trackLinkAccountsEmail() {
        // Double-brace initialization builds an anonymous HashMap subclass that is filled in its
        // initializer.
        Logger.getInstance().logAnalytics(new HashMap<String, String>() {{
            put("KeyEventCategory", "Link Accounts");
            put("KeyEventAction", "Email");
        }});
    }

    @OnFocusChange(R.id.sso_link_accounts_password)
    @Optional
    void onPasswordEditTextFocusChanged(boolean hasFocus) {
        // Mirrors the email handler: an error appears only when focus leaves an invalid password,
        // and otherwise the password event is logged.
        if (!hasFocus && mPasswordEditText != null && !DisplayUtils.isValidPassword(mPasswordEditText.getText().toString())) {
            mPasswordEditText.setError(getString(R.string.message_passwordInvalid));
        } else {
            trackLinkAccountsPassword();
        }
    }

    private void trackLinkAccountsPassword() {
        Logger.getInstance().logAnalytics(new HashMap<String, String>() {{
            put("KeyEventCategory", "Link Accounts");
            put("KeyEventAction", "Password");
        }});
    }

    @OnClick(R.id.sso_link_accounts_forgotPassword)
    void onClickForgotPassword() {
        signInViewCallback.onForgotPasswordRequested();
    }

    @OnClick(R.id.sso_link_accounts_continue_button)
    void onClickContinueButton() {
        // The analytics event is logged on every press, even when validation then fails.
        trackLinkAccountsLink();
        String sPassword = mPasswordEditText.getText().toString();
        String sEmail = mEmailEditText.getText().toString();
        if (updateActionBarTitle()) {
            // In the match case only the password is sent with the social user; otherwise the
            // typed email is sent too.
            if (emailsMatch) {
                authenticationFlowResolver.resolveSocialUserWithToken(socialUser, sPassword);
            } else {
                authenticationFlowResolver.resolveSocialUserWithCredentials(socialUser, sEmail, sPassword);
            }

            // The progress dialog appears only after a request was made, and onEvent dismisses it
            // when the result arrives.
            ActivityUtil.showProgressDialog(getActivity());
        }
    }

    private void trackLinkAccountsLink() {
        Logger.getInstance().logAnalytics(new HashMap<String, String>() {{
            put("KeyEventCategory", "Link Accounts");
            put("KeyEventAction", "Link Accounts");
        }});
    }

    /**
     * Validates the two fields and changes no title. It returns true only when both pass;
     * otherwise it marks the first invalid field, checking the email first, and returns false, so
     * with a bad email the password is not checked.
     */
    private boolean updateActionBarTitle() {
        boolean validLogin = false;
        if (!DisplayUtils.isValidEmail(mEmailEditText.getText().toString())) {
            mEmailEditText.setError(getString(R.string.message_emailInvalid));
        } else if (!DisplayUtils.isValidPassword(mPasswordEditText.getText().toString())) {
            mPasswordEditText.setError(getString(R.string.message_passwordInvalid));
        } else {
            validLogin = true;
        }
        return validLogin;
    }

    @OnClick(R.id.sso_link_accounts_info)
    void onClickInfoButton() {
        // The permission text fills both the title and the message, and OK has no listener, so it
        // only closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.sso_link_accounts_info_text, ssoPlugin.getPermissions()))
                .setPositiveButton(R.string.alert_ok, null)
                .setTitle(getString(R.string.sso_link_accounts_info_title, ssoPlugin.getPermissions()))
                .create()
                .show();
    }

    public void onEvent(final SignInFlowEvent signInFlowEvent) {
        // Events are ignored when the fragment has no activity, since the dialogs need one;
        // otherwise the progress dialog is dismissed first for every event type.
        if(getActivity() != null) {
            ActivityUtil.dismissDialog(getActivity());

            switch (signInFlowEvent.getType()) {
                case SUCCESS_LOGIN:
                    // The stored provider is added to the login event only when it is non-empty,
                    // so when the preference is absent no registration-method parameter is sent.
                    String provider = DataUtils.getAppPreferences().getString("SocialSignInProvider", "");
                    Bundle params = new Bundle();
                    if (!TextUtils.isEmpty(provider)) {
                        params.putString("fb_registration_method", provider);
                    }
                    Logger.getInstance().getFacebookLogger().logEvent(getActivity(), "LoginComplete", params);
                    loginCallback.onSignInSuccess();
                    break;
                case ERROR_BAD_TOKEN:
                    showErrorDialog(getString(R.string.sso_provider_error_text, ssoPlugin.getPermissions(), getString(R.string.aboutScreen_chainButton_text)));
                    break;
                case ERROR_PUT_CREDENTIALS:
                    showErrorDialog(getString(R.string.message_accountNotFound));
                    break;
                case ERROR_DIFFERENT_ACCOUNT:
                    // The support number defaults to an empty string when the setting is absent,
                    // which leaves that slot blank in the message.
                    String retailerPhone = configurationManager.getAppSettingOrDefault("RetailerCustomerSupportNumber", "");
                    showErrorDialog(getString(R.string.sso_link_accounts_different_account_error_text, ssoPlugin.getPermissions(), retailerPhone));
                    break;
                default:
                    // A null message makes showErrorDialog fall back to the connection-error text.
                    showErrorDialog((String) null);
                    break;
            }
        }
    }

    private void showErrorDialog(String message) {
        // Blank messages, including the null from the default event case, fall back to the generic
        // connection-error string.
        if(DataUtils.isBlank(message)) message = getString(R.string.message_connectionError);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.alert_ok, null)
                .setCancelable(false)
                .create();
        dialog.show();
        // Linkify runs after show() so the dialog's message view exists. Web addresses and phone
        // numbers in the message, such as the support number, become tappable; because the dialog
        // is not cancelable, only OK closes it.
        Linkify.addLinks((TextView) dialog.findViewById(android.R.id.message), Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
    }

    private void loadProfilePicture() {
        // Picasso loads the uri that the plugin reports into the profile image and shows the
        // tinted contact icon until it arrives.
        final Drawable drawable = TintUtils.tint(ResourcesCompat.getDrawable(getResources(), R.drawable.brandable_email_contact_icon, getActivity().getTheme()), R.color.branded_color_primary);
        ssoPlugin.fetchProfilePicture(getActivity(), new SocialSignOnPlugin$ProfilePictureListener() {
            @Override
            public void onProfilePictureReady(Uri uri) {
                Picasso.with(getActivity())
                        .load(uri)
                        .placeholder(drawable)
                        .into(mProfilePicture);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page-load event carries the class's simple name wrapped in Name tags.
        Logger.getInstance().logEvent(LoggerEventId.PAGE_LOAD, "<Name>"+ SingleSignOnLinkAccountsFragment.class.getSimpleName() + "</Name>");
    }
}
