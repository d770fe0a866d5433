/*
 * Shows a social account's picture and email and asks whether to sign in and link accounts or to
 * register instead, then hands that choice to the host activity. newInstance packs the action and
 * SocialUser into arguments. onCreate reads them back after dependency injection fills ssoPlugins,
 * picks the plugin matching the user's id, signs it out and sets the title. onViewCreated binds
 * the views and fills the welcome text and picture. Radio changes log analytics and enable
 * Continue, and Continue reports through the callback captured in onAttach. onStart and onStop
 * hide and restore two toolbar buttons under a NavigationActivity host.
 */
package com.altario.p2g.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.SocialUser;
import com.altario.common.MWGApp;
import com.altario.common.activities.NavigationActivity;
import com.altario.common.fragments.BaseFragment;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.gui.misc.SocialSignOnActionEnum;
import com.altario.p2g.gui.misc.SocialSignOnPlugin;
import com.altario.p2g.gui.misc.SocialSignOnPlugin$ProfilePictureListener;
import com.altario.p2g.misc.SingleSignOnPlugins;
import com.altario.util.TintUtils;

import com.squareup.picasso.Picasso;

import icepick.Icepick;

import java.util.HashMap;

import javax.inject.Inject;

public class SingleSignOnLinkOptionsFragment extends BaseFragment {

    /**
     * Host activity, captured in onAttach. Every callback call relies on onAttach having run
     * first.
     */
    private SingleSignOnLinkOptionsFragment$SingleSignOnOptionsCallback callback;

    @Inject
    SingleSignOnPlugins ssoPlugins;

    @InjectView(R.id.sso_link_options_profile_picture)
    ImageView profilePicture;

    @InjectView(R.id.sso_link_options_welcome_text)
    TextView welcomeTextView;

    @InjectView(R.id.sso_link_accountPrompt_radiogroup)
    RadioGroup selectionRadioGroup;

    @InjectView(R.id.sso_link_options_continue_button)
    Button continueButton;

    /**
     * Chosen in onCreate. The title text and loadProfilePicture both read it, so it must be set
     * before the view is created.
     */
    SocialSignOnPlugin selectedPlugin;

    /**
     * Read from the arguments in onCreate. Here it is only logged in onViewCreated.
     */
    SocialSignOnActionEnum action;

    /**
     * Taken from the arguments. Its id selects the plugin and its email fills the welcome text.
     */
    SocialUser socialUser;

    /**
     * Tints the generic contact icon with the brand colour to use as a placeholder. It then asks
     * the plugin for the picture URI through a listener and has Picasso load that URI into
     * profilePicture, showing the placeholder while the download runs.
     */
    private void loadProfilePicture() {
        final Drawable drawable = TintUtils.tint(ResourcesCompat.getDrawable(getResources(), R.drawable.brandable_email_contact_icon, getActivity().getTheme()),
                R.color.branded_color_primary);
        selectedPlugin.fetchProfilePicture(this.getActivity(), new SocialSignOnPlugin$ProfilePictureListener() {
            @Override
            public void onProfilePictureReady(Uri uri) {
                Picasso.with(getActivity()).load(uri).placeholder(drawable).into(profilePicture);
            }
        });
    }

    /**
     * State goes into arguments rather than fields because arguments survive fragment recreation.
     * The keys "actionToTake" and "mSocialUser" must match the ones onCreate reads.
     */
    public static SingleSignOnLinkOptionsFragment newInstance(SocialSignOnActionEnum action, SocialUser user) {
        SingleSignOnLinkOptionsFragment frag = new SingleSignOnLinkOptionsFragment();
        Bundle args = new Bundle();
        args.putSerializable("actionToTake", action);
        args.putParcelable("mSocialUser", user);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Double-brace initialization builds an anonymous HashMap subclass whose initializer puts the
     * category and action entries.
     */
    private void logEvent(final String category, final String action) {
        Logger.getInstance().logAnalytics(new HashMap<String, String>() {
            {
                put("KeyEventCategory", category);
                put("KeyEventAction", action);
            }
        });
    }

    private void updateActionBarTitle() {
        // Sets no title itself: it reports the link-accounts action to the host, with a title
        // formatted from the plugin's permissions value.
        callback.onSignOnOptionSelected(SocialSignOnActionEnum.ACTION_LINK_ACCOUNTS_NO_MATCH, socialUser, getString(R.string.sso_link_title, selectedPlugin.getPermissions()));
    }

    private void onRegisterSelected() {
        callback.onSignOnOptionSelected(SocialSignOnActionEnum.ACTION_REGISTER, socialUser, getString(R.string.register_title_text));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.p2g_single_sign_on_link_options_fragment, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast when the host cannot receive the choice, so later callback calls need no null
        // check.
        if (!(activity instanceof SingleSignOnLinkOptionsFragment$SingleSignOnOptionsCallback)) {
            throw new IllegalStateException("Must be attached to an Activity that implements SingleSignOnLoginCallback");
        } else {
            callback = (SingleSignOnLinkOptionsFragment$SingleSignOnOptionsCallback) activity;
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound here, before welcomeTextView and profilePicture are used below.
        ButterKnife.inject(this, view);
        Log.d("facebook", "Link fragment received mAction " + this.action.name());
        Log.d("facebook", "Link fragment received user email " + this.socialUser.getName());
        // The user's email fills the format argument of the welcome string.
        this.welcomeTextView.setText(this.getString(R.string.sso_link_welcome_text, this.socialUser.getEmail()));
        loadProfilePicture();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before the loop below, which reads ssoPlugins.
        MWGApp.getComponent().inject(this);

        Logger.getInstance().logPageView("general/LinkAccounts/Options/");

        // Both keys are required. Without them socialUser stays null and the plugin loop below
        // throws NullPointerException.
        if (this.getArguments() != null && this.getArguments().containsKey("actionToTake") && this.getArguments().containsKey("mSocialUser")) {
            Bundle args = this.getArguments();
            this.action = (SocialSignOnActionEnum) args.getSerializable("actionToTake");
            this.socialUser = (SocialUser) args.getParcelable("mSocialUser");
        }

        // Use the plugin that matches the social user's account
        for (SocialSignOnPlugin plugin : ssoPlugins.getPlugins()) {
            // The comparison ignores case, so an id of "abc" matches button text "ABC". The loop
            // doesn't break, so with several matches the last one wins.
            if (plugin.getButtonText().equalsIgnoreCase(socialUser.getId())) {
                selectedPlugin = plugin;
            }
        }

        // With no match selectedPlugin is null, and creation fails here rather than later in
        // loadProfilePicture.
        if (selectedPlugin == null) {
            throw new NullPointerException("No SSO plugin found!");
        }

        // The matched plugin is signed out on every onCreate, including when the fragment is
        // recreated.
        selectedPlugin.signOut();

        // Uses the same string and permissions argument as the title passed with the link action.
        setTitle2(getString(R.string.sso_link_title, selectedPlugin.getPermissions()));
    }


    @Override
    public void onStart() {
        super.onStart();
        // Only a NavigationActivity host has this toolbar. The two list buttons stay hidden while
        // this screen is started.
        if (getActivity() instanceof NavigationActivity) {
            Toolbar toolbar = ((NavigationActivity) getActivity()).getToolbar();
            toolbar.findViewById(R.id.nav_bar_btn_add_to_list).setVisibility(View.GONE);
            toolbar.findViewById(R.id.nav_bar_btn_shopping_list).setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Icepick writes any of this fragment's fields annotated for it into outState.
        Icepick.saveInstanceState(this, outState);
    }


    @Override
    public void onStop() {
        super.onStop();
        // Shows the two buttons hidden in onStart again, so the toolbar is back to normal once
        // this screen stops.
        if (getActivity() instanceof NavigationActivity) {
            Toolbar toolbar = ((NavigationActivity) getActivity()).getToolbar();
            toolbar.findViewById(R.id.nav_bar_btn_add_to_list).setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.nav_bar_btn_shopping_list).setVisibility(View.VISIBLE);

        }
    }

    @OnClick(R.id.sso_link_options_continue_button)
    public void onClickContinue() {
        // With nothing checked this returns -1, and the default case does nothing.
        final int selectedId = selectionRadioGroup.getCheckedRadioButtonId();
        switch (selectedId) {
            case R.id.sso_link_options_radioGroup_yes:
                updateActionBarTitle();
                break;
            case R.id.sso_link_options_radioGroup_no:
                onRegisterSelected();
                break;
            default:
                break;
        }
    }

    @OnCheckedChanged({
            R.id.sso_link_options_radioGroup_yes,
            R.id.sso_link_options_radioGroup_no
    })
    public void onSelectOption() {
        // Reads the group's checked id rather than the button that changed. It runs for unchecks
        // as well as checks.
        final int selectedId = selectionRadioGroup.getCheckedRadioButtonId();
        switch (selectedId) {
            case R.id.sso_link_options_radioGroup_yes:
                logEvent("Link Accounts Options", "Sign in");
                break;
            case R.id.sso_link_options_radioGroup_no:
                logEvent("Link Accounts Options", "Register");
                break;
            default:
                break;
        }
        // Any change enables Continue, even when the group reports no selection.
        continueButton.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The page name is wrapped in tags, giving "<Name>SingleSignOnLinkOptionsFragment</Name>".
        Logger.getInstance().logEvent(LoggerEventId.PAGE_LOAD, "<Name>" + SingleSignOnLinkOptionsFragment.class.getSimpleName() + "</Name>");
    }
}
