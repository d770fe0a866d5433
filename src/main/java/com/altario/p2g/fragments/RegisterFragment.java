/*
 * Runs the sign-up form: it builds the registration fields through RegisterEditTextBuilder, lays
 * them out in sorted order, and can add email campaigns, a clubs section, a store picker and a
 * social-account banner. onCreate injects dependencies and reads an optional prefilled social
 * user, onCreateView builds the form, and onResume refreshes the store field and logs the page.
 * Submit validates clubs and fields, requires a current store when a store field exists, and hands
 * the user to the authentication resolver. Results come back through delegate callbacks and
 * onEvent, which show errors, widen store searches or finish registration.
 */
package com.altario.p2g.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.EmailCampaign;
import com.altario.CircularData.p2g.data.SocialUser;
import com.altario.CircularData.p2g.data.Store;
import com.altario.CircularData.p2g.data.User;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.common.MWGApp;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.activities.callback.ScanNavigationCallback;
import com.altario.p2g.business.AuthenticationFlowResolver;
import com.altario.p2g.business.StoreManager;
import com.altario.p2g.business.UserManager;
import com.altario.p2g.business.callbacks.EmailCampaignsDelegate;
import com.altario.p2g.business.callbacks.StoresRetrieveDelegate;
import com.altario.p2g.fragments.dialogs.RegisterStoreDialogFragment;
import com.altario.p2g.gui.misc.EmailCampaignView;
import com.altario.p2g.gui.misc.RegisterEditText;
import com.altario.p2g.gui.misc.RegistrationPopup;
import com.altario.p2g.gui.misc.SignInFlowEvent;
import com.altario.p2g.gui.misc.SocialSignOnPlugin;
import com.altario.p2g.gui.misc.SocialSignOnPlugin$ProfilePictureListener;
import com.altario.p2g.misc.LocationModule;
import com.altario.p2g.misc.LocationModule$GetLocationListener;
import com.altario.p2g.misc.LocationModule$ProviderDisabledDialogListener;
import com.altario.p2g.misc.SingleSignOnPlugins;
import com.altario.s2g.activities.StoreLocatorModalActivity;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.DisplayUtils;
import com.altario.util.RegisterEditTextBuilder;
import com.altario.util.TintUtils;
import com.altario.util.collections.ViewComparator;

import com.squareup.picasso.Picasso;

import icepick.Icepick;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

public class RegisterFragment extends AuthenticationBaseFragment implements
        View.OnClickListener, View.OnFocusChangeListener,
        EmailCampaignView.EmailCampaignDelegate,
        EmailCampaignsDelegate, StoresRetrieveDelegate,
        RegisterStoreDialogFragment.StoreDialogNavigationCallback, LocationModule$ProviderDisabledDialogListener, LocationModule$GetLocationListener {

    /**
     * Bundle key under which newInstance stores the prefilled social user and onCreate reads it
     * back.
     */
    private static final String ARG_PREFILLED_USER = "ARG_PREFILLED_USER";

    /**
     * With a null user no arguments are set, so onCreate finds getArguments() null and socialUser
     * stays null, which hides the single-sign-on section.
     */
    public static RegisterFragment newInstance(SocialUser bundleUser) {
        RegisterFragment fragment = new RegisterFragment();
        if (bundleUser != null) {
            Bundle args = new Bundle();
            args.putParcelable(ARG_PREFILLED_USER, bundleUser);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @InjectView(R.id.registration_email_campaign_layout)
    LinearLayout mEmailCampaignsLayout;

    @InjectView(R.id.registration_email_campaigns_header)
    TextView mEmailHeaderTextView;

    @InjectView(R.id.register_submitRegister_button)
    Button mSubmitButton;

    @InjectView(R.id.delimiter2)
    View mDelimiter2;

    @InjectView(R.id.delimiter3)
    View mDelimiter3;

    @InjectView(R.id.registration_sso_layout)
    LinearLayout mSSOLayout;

    @InjectView(R.id.delimiter_sso)
    View mSsoDelimiter;

    /**
     * Recreated in each onCreateView and passed to the field builder, the link resolver and
     * saveUserPreferences.
     */
    private User user;
    /**
     * Non-null only when the fragment was created with a prefilled social user; it decides whether
     * the SSO section shows and which label the registration-complete event carries.
     */
    SocialUser socialUser;
    EditText storeField;
    RegisterStoreDialogFragment storeDialogFragment;

    private RegistrationPopup popup;

    @Inject LocationModule locationModule;
    @Inject SingleSignOnPlugins singleSignOnPlugins;

    @Inject AuthenticationFlowResolver authenticationFlowResolver;

    //region Fields
    private RegisterEditText firstNameField;
    private RegisterEditText lastNameField;
    private RegisterEditText zipCodeField;
    private RegisterEditText emailField;
    private RegisterEditText confirmEmailField;
    private RegisterEditText addressField;
    private RegisterEditText cityField;
    RegisterEditText stateField;
    private RegisterEditText passwordField;
    private RegisterEditText phoneField;
    private RegisterEditText fsnField;
    private RegisterEditText birthdayField;
    private ScanNavigationCallback scanNavigationCallback;
    private ClubsFragment clubsFragment;
    private AlertDialog alertDialog;
    /**
     * Index of the state last chosen in the picker; -1 means none, which the single-choice dialog
     * shows as nothing checked.
     */
    int selectedIndex;
    SocialSignOnPlugin socialSignOnPlugin;
    //endregion

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            openStoreLocator();
        }
    };

    /**
     * Assumes StoreManager already holds at least one store result, since get(0) throws on an
     * empty list. commitAllowingStateLoss lets the dialog be added even after the activity saved
     * its state, where commit would throw.
     */
    private void showStoreDialog() {
        ActivityUtil.dismissDialog(getActivity());

        Store store = (Store) StoreManager.getInstance().getStoreResults().get(0);
        storeDialogFragment.setStore(store);
        final FragmentManager sfm = getActivity().getSupportFragmentManager();
        final FragmentTransaction sft = sfm.beginTransaction();
        sft.add(storeDialogFragment, storeDialogFragment.getClass().getSimpleName());
        sft.commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must be set before inflateForm, because the builder created there receives this user.
        user = new User();
        final View view = inflateForm(inflater, container);

        selectedIndex = -1;
        initDialogFragments();

        return view;
    }

    /**
     * Creates the store dialog once per fragment instance; setting this fragment as target gives
     * the dialog a way back to it.
     */
    private void initDialogFragments() {
        if (storeDialogFragment == null) {
            storeDialogFragment = new RegisterStoreDialogFragment();
            storeDialogFragment.setTargetFragment(this, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Scan requests from the FSN field go through this activity, so attaching to any other
        // activity fails at once with IllegalStateException.
        if (activity instanceof ScanNavigationCallback) {
            scanNavigationCallback = (ScanNavigationCallback) activity;
        } else {
            throw new IllegalStateException("you must implement ScanNavigationCallback to attach this Fragment to your Activity.");
        }
    }

    // ================================================================================
    // Private Helpers
    // ================================================================================

    private View inflateForm(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = paramLayoutInflater.inflate(R.layout.common_registration,
                paramViewGroup, false);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.registration_layout);
        mDelimiter2 = view.findViewById(R.id.delimiter2);
        mDelimiter3 = view.findViewById(R.id.delimiter3);
        ScrollView scrollView;
        // Fills every @InjectView field and the info-button click from the inflated view, so
        // nothing below may use those fields before this call.
        ButterKnife.inject(this, view);

        RelativeLayout registration_relative_layout = (RelativeLayout) view.findViewById(R.id.registration_relative_layout);
        // The relative layout's parent is cast to ScrollView; a parent of another type would throw
        // ClassCastException here.
        scrollView = (ScrollView) registration_relative_layout.getParent();
        RegisterEditTextBuilder builder = new RegisterEditTextBuilder(linearLayout, this.user, this.socialUser);

        // Letting the scroll view take focus before its children means a tap on empty space pulls
        // focus off the current field, and the listener also closes any hint popup. Returning
        // false leaves the touch to normal scrolling.
        if (scrollView != null) {
            scrollView.setDescendantFocusability(
                    ScrollView.FOCUS_BEFORE_DESCENDANTS);
            scrollView.setFocusable(true);
            scrollView.setFocusableInTouchMode(true);
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    v.requestFocusFromTouch();
                    dismissPopup();
                    return false;
                }
            });
        }

        // The redundant title view is hidden when its string resource is blank.
        if (DataUtils.isBlank(getString(R.string.register_title_redundant))) {
            view.findViewById(R.id.register_text_redundant).setVisibility(View.GONE);
        }

        bindFields(builder);

        // Fields are sorted with ViewComparator before being added, so their order on screen comes
        // from that comparator, not from the build order in bindFields.
        List<View> localList = builder.getFields();
        Collections.sort(localList, new ViewComparator());
        addFieldsToLayout(linearLayout, localList);
        hideMyMixxImage(view);
        setupEmailCampaigns(view);

        setupSsoLayout(view);


        //bind submit button
        mSubmitButton.setOnClickListener(this);

        // The scan button exists only with an FSN field; Boolean.parseBoolean treats any value
        // other than a case-insensitive "true", including a missing one, as false, which hides the
        // button.
        if (fsnField != null) {

            RelativeLayout registration_relative_layout1 = (RelativeLayout) linearLayout.findViewById(R.id.registration_btn_scan);
            Boolean availability = Boolean.parseBoolean(ConfigurationManager.getInstance().getRetailerSetting("RegisterFSNScanButtonAvailable"));
            if (availability) {
                registration_relative_layout1.setOnClickListener(this);
            } else {
                registration_relative_layout1.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * Without a social user the SSO section and its divider are hidden. With one, the plugin for
     * the user's provider id fetches a profile picture asynchronously, and Picasso shows the
     * tinted contact icon until the image loads; the caption is formatted with the user's email.
     */
    private void setupSsoLayout(View view) {
        if( socialUser == null) {
            mSSOLayout.setVisibility(View.GONE);
            mSsoDelimiter.setVisibility(View.GONE);
        } else {
            mSSOLayout.setVisibility(View.VISIBLE);
            mSsoDelimiter.setVisibility(View.VISIBLE);
            socialSignOnPlugin = singleSignOnPlugins.findPlugin(socialUser.getId());
            final ImageView profileImage = (ImageView) ButterKnife.findById(view, R.id.registration_sso_profile_picture);

            Resources resources = getResources();
            Resources.Theme theme = getActivity().getTheme();
            final Drawable drawable = TintUtils.tint(ResourcesCompat.getDrawable(resources, R.drawable.brandable_email_contact_icon, theme), R.color.branded_color_primary);

            socialSignOnPlugin.fetchProfilePicture(getActivity(), new SocialSignOnPlugin$ProfilePictureListener() {
                @Override
                public void onProfilePictureReady(Uri uri) {
                    Picasso
                        .with(getActivity())
                        .load(uri)
                        .placeholder(drawable)
                        .into(profileImage);
                }
            });

            TextView text = (TextView) ButterKnife.findById(view, R.id.registration_sso_text);
            text.setText(getString(R.string.registration_sso_text, new Object[]{socialUser.getEmail()}));
        }
    }

    /**
     * Runs when a field gains focus. A field with a log key is logged first; the state field then
     * opens its picker through performClick, the phone field shows a hint popup when the
     * P2G_MyMixxPosition setting is non-blank and logs whether it is a mobile number, and the
     * confirm-email field logs its own event.
     */
    private void handleFieldFocus(View paramView, RegisterEditText paramEditText) {
        if (paramEditText.getLogKeyAction() != null) {
            logSimpleEvent(paramEditText.getLogKeyAction());
        }

        // Fields are matched by view id, with null checks because a field may not exist in this
        // form.
        if (this.stateField != null && paramView.getId() == this.stateField.getId()) {
            paramView.performClick();
        } else if (this.phoneField != null && paramView.getId() == this.phoneField.getId()) {
            if (!DataUtils.isBlank(ConfigurationManager.getInstance().getRetailerSetting("P2G_MyMixxPosition"))) {
                showPopup(paramView, getString(R.string.register_phonePopupMessage));
            }

            if (this.phoneField.getMobilePhone())
                logKeyEvent("Phone Number", "Mobile");
            else {
                logKeyEvent("Phone Number", "Home Phone");
            }
        } else if (paramView == this.confirmEmailField) {
            logSimpleEvent("Confirm Email");
        }
    }

    /**
     * Only one popup is kept: the previous one is dismissed before the new one is stored. The text
     * goes through Html.fromHtml and back to a plain string, so markup is stripped rather than
     * styled.
     */
    private void showPopup(View paramView, String paramString) {
        dismissPopup();

        RelativeLayout mRegistrationLayout = (RelativeLayout) getActivity().findViewById(R.id.registration_relative_layout);
        paramString = Html.fromHtml(paramString).toString();
        this.popup = new RegistrationPopup(this.getActivity(), paramView, mRegistrationLayout, paramString);
        this.popup.showBelow(paramView);
    }

    /**
     * Choosing item "which" records it as selectedIndex, so the picker reopens with it checked,
     * and writes the first two characters of the item text into the state field; each item must
     * therefore be at least two characters long.
     */
    private void showStatePicker(final ArrayAdapter today) {
        new AlertDialog.Builder(getActivity()).setSingleChoiceItems(today, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = which;
                stateField.setText(((CharSequence) today.getItem(which)).toString().substring(0, 2));
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Adds the views in list order and hides the separator line inside whichever view is the
     * layout's first child, so the form does not open with a line. A view without
     * registration_field_line is left as is.
     */
    private void addFieldsToLayout(LinearLayout paramLinearLayout, List<View> paramList) {
        Iterator<View> iterator = paramList.iterator();
        while (iterator.hasNext()) {
            View localView = (View) iterator.next();
            paramLinearLayout.addView(localView);
            // Checked against the layout's child at index 0 after adding, which is the view just
            // added only when the layout started empty.
            if (localView != paramLinearLayout.getChildAt(0))
                continue;

            localView = localView.findViewById(R.id.registration_field_line);
            if (localView == null)
                continue;

            localView.setVisibility(View.GONE);
        }
    }

    /**
     * One EmailCampaignView per campaign, in list order, each reporting checks and info taps to
     * the given delegate.
     */
    private void addEmailCampaigns(EmailCampaignView.EmailCampaignDelegate paramEmailCampaignDelegate, ViewGroup paramViewGroup, List<EmailCampaign> campaigns) {
        for (EmailCampaign campaign : campaigns) {
            EmailCampaignView view = new EmailCampaignView(this.getActivity());
            view.bindCampaign(campaign, paramEmailCampaignDelegate);
            paramViewGroup.addView(view);
        }
    }

    /**
     * Each build call receives the field's current value, which is null on first inflation; fields
     * are null-checked elsewhere, so a null here means the form has no such field.
     */
    private void bindFields(RegisterEditTextBuilder registrationField) {
        this.firstNameField = registrationField.buildFirstNameField(this.getActivity(), this.firstNameField, this);
        this.lastNameField = registrationField.buildLastNameField(this.getActivity(), this.lastNameField, this);
        this.zipCodeField = registrationField.buildZipCodeField(this.getActivity(), this.zipCodeField, this);
        this.emailField = registrationField.buildEmailField(this.getActivity(), this.emailField, this);
        this.passwordField = registrationField.buildPasswordField(this.getActivity(), this.passwordField, this);
        this.stateField = registrationField.buildStateField(this.getActivity(), this.stateField, this);
        this.addressField = registrationField.buildAddressField(this.getActivity(), this.addressField, this);
        this.storeField = registrationField.buildStoreField(this.getActivity(), this.storeField);
        this.phoneField = registrationField.buildPhoneField(this.getActivity(), this.phoneField, this);
        this.fsnField = registrationField.buildFsnField(this.getActivity(), this.fsnField);
        this.cityField = registrationField.buildCityField(this.getActivity(), this.cityField, this);
        this.birthdayField = registrationField.buildBirthdayField(this.getActivity(), this.birthdayField, this);
        this.confirmEmailField = registrationField.buildConfirmEmailField(this.getActivity(), this.confirmEmailField, this);

        // The picker is wired only when a state field exists.
        if (this.stateField != null) {
            setupStatePicker();
        }
    }

    /**
     * A server message takes precedence and goes to handleSubmitError; otherwise code 409 reports
     * an existing account and any other code shows a connection error.
     */
    private void handleRegisterError(String errorMessage, int errorCode) {
        if (errorMessage != null) {
            handleSubmitError(errorMessage);
        } else {
            switch (errorCode) {
                case 409: {
                    showAccountExistsError();
                    break;
                }
                default: {
                    showConnectionError2();
                }
            }
        }
    }

    private void showAccountExistsError() {
        ActivityUtil.dismissDialog(this.getActivity());

        // Fills the chain name into the account-exists template; the OK button goes back to the
        // previous screen.
        String message = String.format(getString(R.string.message_accountAlreadyExists),
                getString(R.string.retailerConfig_chainName));

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().onBackPressed();
            }
        };

        DisplayUtils.showAlert(this.getActivity(), message, positiveListener);
    }

    private void showConnectionError2() {
        ActivityUtil.dismissDialog(this.getActivity());
        DisplayUtils.showAlert(this.getActivity(), R.string.message_connectionError);
    }

    /**
     * Used when campaigns fail to load: hides the campaign header and dividers, then continues
     * with the clubs fetch just as a successful load would.
     */
    private void resetAndLoadCampaigns() {
        hideEmailCampaignViews();
        fetchClubs2();
    }

    // ================================================================================
    // Action Methods
    // ================================================================================

    private void setupStatePicker() {
        // Items come from UserManager's local list; the dialog shows them with the single-choice
        // row layout.
        final ArrayAdapter<CharSequence> localArrayAdapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.select_dialog_singlechoice, UserManager.getInstance().getLocalItems());
        localArrayAdapter.setDropDownViewResource(R.layout.p2g_spinner_dropdown_item);

        this.stateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatePicker(localArrayAdapter);
            }
        });
        // Logs "State" on each touch-down and returns false so the touch still reaches the click
        // listener that opens the picker.
        this.stateField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
                if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    logSimpleEvent("State");
                }

                return false;
            }
        });
    }

    private void submitRegistration() {
        // Links the form user with the social user, which may be null; the outcome arrives later
        // as a SignInFlowEvent in onEvent.
        authenticationFlowResolver.resolveUserLink(user, socialUser);
    }

    // ================================================================================
    // Helpers
    // ================================================================================

    private void loadEmailCampaigns() {
        // The progress dialog stays up across the campaign request and the clubs fetch that
        // follows; it is dismissed in fetchClubs2 when no clubs position is configured and in
        // handleGetClubsError.
        ActivityUtil.showProgressDialog(getActivity());
        UserManager.getInstance().getEmailCampaigns((EmailCampaignsDelegate) this);
    }

    private void validateAndSubmit() {
        if (validateFields())
            checkStoreAndSubmit();

        user.setLoggedIn(true);

    }

    /**
     * The array lists all twelve text fields; absent ones are null and skipped. validate() runs on
     * every present field even after a failure, and only the first failing field in this order
     * receives focus. Example: if zip code and email both fail, zip code is focused and the result
     * is false.
     */
    private boolean validateFields() {
        List<RegisterEditText> localList =
                Arrays.asList(new RegisterEditText[]{this.firstNameField, this.lastNameField,
                        this.zipCodeField, this.emailField, this.passwordField,
                        this.stateField, this.addressField, this.phoneField,
                        this.fsnField, this.cityField, this.birthdayField, this.confirmEmailField});

        RegisterEditText localEditText = null;
        Iterator<RegisterEditText> iterator = localList.iterator();
        for (; iterator.hasNext(); ) {
            RegisterEditText registerEditField = iterator.next();

            if ((registerEditField != null)
                    && (!registerEditField.validate())
                    && (localEditText == null))
                localEditText = registerEditField;
        }

        if (localEditText != null) {
            localEditText.requestFocus();
        }
        return localEditText == null;
    }

    private void checkStoreAndSubmit() {
        // With a store field present and no current store, submission stops and an alert asks for
        // a store, its OK button moving focus to the store field; otherwise a progress dialog is
        // shown and the link request starts.
        if (this.storeField != null && StoreManager.getInstance().getCurrentStore() == null) {
            DialogInterface.OnClickListener local7 = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    // Focusability is switched on only long enough for requestFocus to succeed,
                    // then turned off again.
                    storeField.setFocusable(true);
                    storeField.setFocusableInTouchMode(true);
                    storeField.requestFocus();
                    storeField.setFocusable(false);
                }
            };
            DisplayUtils.showAlert(this.getActivity(), this.getString(R.string.register_store_alert_storeRequired), local7);
            return;
        }

        ActivityUtil.showProgressDialog(this.getActivity());
        submitRegistration();
    }

    final void dismissPopup() {
        // Does nothing when no popup has been shown yet.
        if (this.popup != null) {
            this.popup.dismiss();
        }
    }

    private void loadClubsOrSkip() {
        // With clubs off, registration completes at once; otherwise the clubs chosen in the form are
        // saved and completion waits for that.
        if (ConfigurationManager.getInstance().getAppFlag("ClubsEnabled")) {
            UserManager.getInstance().putClubs(clubsFragment);
        } else {
            this.callback.onRegistrationComplete();
        }
    }

    private void onSubmitClicked() {
        logSimpleEvent("Submit Registration");

        // A clubs section, when present, must validate before the form fields are checked; without
        // one the form goes straight to validation.
        if (clubsFragment == null || clubsFragment.validateFields()) {
            validateAndSubmit();
        }
    }

    private void hideEmailCampaignViews() {
        // Leaves mEmailCampaignsLayout visible, unlike hideEmailCampaignsLayout.
        mEmailHeaderTextView.setVisibility(View.GONE);
        mDelimiter2.setVisibility(View.GONE);
        mDelimiter3.setVisibility(View.GONE);
    }

    // ================================================================================
    // Logging
    // ================================================================================
    private void logPageLoad() {
        // Logs the page view, a data record with the browse event id, the screen path and the
        // retailer's ChainID setting, and a PAGE_LOAD event carrying the class name inside Name
        // tags.
        Logger.getInstance().logPageView("/general/register/");

        // Double-brace initialisation: an anonymous HashMap subclass filled in its instance
        // initialiser.
        Logger.getInstance().logData(new HashMap<String, Object>() {{
            put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
            put("KeyLotameScreenName", "/general/register/");
            put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        }});
        Logger.getInstance().logEvent(LoggerEventId.PAGE_LOAD, "<Name>" + this.getClass().getSimpleName() + "</Name>");
    }

    // ================================================================================
    // Backend Calls
    // ================================================================================
    private void fetchClubs2() {

        // Clubs are fetched only when the retailer defines a clubs position; otherwise the
        // progress dialog from loadEmailCampaigns is closed here because no further request
        // follows.
        if (ConfigurationManager.getInstance().hasRetailerNumber("RegisterClubsPosition")) {
            UserManager.getInstance().fetchStoreClubs(this, false);
        } else {
            ActivityUtil.dismissDialog(this.getActivity());
        }
    }

    // ================================================================================
    // Store Methods
    // ================================================================================
    private void updateStoreField() {
        // Runs only when a store position is configured, and then expects the store field to
        // exist.
        if (ConfigurationManager.getInstance().hasRetailerNumber("RegisterStorePosition")) {

            String storeText;
            View.OnClickListener storeFieldClickListener;

            Store currentStore = StoreManager.getInstance().getCurrentStore();

            // With a current store the field shows its state and phone, for example "TX,
            // 555-0100", and a tap opens the store dialog; with none it shows the default prompt
            // and a tap opens the store locator.
            if (currentStore != null) {
                storeText = currentStore.getState() + ", " + currentStore.getPhone();
                storeFieldClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        storeDialogFragment.show(getActivity().getSupportFragmentManager(), storeDialogFragment.getClass().getSimpleName());
                    }
                };
            } else {
                storeText = this.getString(R.string.register_store_defaultInfoText);

                storeFieldClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openStoreLocator();
                    }
                };
            }

            this.storeField.setText(storeText);
            this.storeField.setOnClickListener(storeFieldClickListener);
        }
    }

    // ================================================================================
    // Navigation
    // ================================================================================

    final void openStoreLocator() {
        // Started with startActivity, so no result comes back; onResume calls updateStoreField to
        // show whatever store is current on return.
        Intent localIntent = new Intent(getActivity(), StoreLocatorModalActivity.class);
        startActivity(localIntent);
    }

    // ================================================================================
    // Error Methods
    // ================================================================================
    private void handleStoreError(int paramInt) {
        // Receives the store count from a search. -1 means the request failed. A 404 with the
        // radius below 6400 doubles the radius, capped at 6400, and searches again around the
        // current location; any other case offers the store locator. Example: 2000 becomes 4000,
        // 4000 becomes 6400 rather than 8000, and at 6400 the next 404 shows the redirect alert.
        int maxRadius = 6400;
        // The stored radius must be a decimal integer string, or parseInt throws
        // NumberFormatException.
        int paramInt2 = Integer.parseInt(StoreManager.getInstance().getRadius());

        if (paramInt == -1) {
            showAlertDialog(R.string.message_connectionError);

        } else if ((paramInt == 404) && (paramInt2 < maxRadius)) {
            int value;
            if (paramInt2 * 2 < maxRadius) {
                value = paramInt2 * 2;
            } else {
                value = maxRadius;
            }
            StoreManager.getInstance().setRadius(String.valueOf(value));
            // The retry reports back through onStoresCountLoaded and so re-enters this method.
            StoreManager.getInstance().searchStoresByLocation(
                    locationModule.getLocation().getLatitude(), locationModule.getLocation().getLongitude(),
                    this);
        } else {
            showErrorDialog(R.string.register_store_alert_redirect_storeLocator);
        }
    }

    private void hideMyMixxImage(View paramView) {
        // Hides the image when the P2G_MyMixxPosition retailer setting is blank; the same setting
        // gates the phone-field popup.
        ImageView localImageView = (ImageView) paramView.findViewById(R.id.my_mixx_image);
        if (DataUtils.isBlank(ConfigurationManager.getInstance().getRetailerSetting("P2G_MyMixxPosition")))
            localImageView.setVisibility(View.GONE);
    }

    private void logKeyEvent(final String action, final String label) {
        // Category is always "Register" and value -1; the raw HashMap is filled by double-brace
        // initialisation.
        Logger.getInstance().logAnalytics(new HashMap() {
            {
                put("KeyEventCategory", "Register");
                put("KeyEventAction", action);
                put("KeyEventLabel", label);
                put("KeyEventValue", -1);
            }
        });
    }

    private void handleSubmitError(String paramString) {
        // Maps a server field name to an alert: "Zip" and "FsnNumber" get their own messages, a
        // blank string gets the connection error, and any other text is shown as is. When the name
        // equals the EmailProgramName app setting, or the input is null, no alert is shown and the
        // user's preferences are saved instead.
        int flag = 0;
        final String message = "";

        if (paramString != null) {
            flag = 1;
            ActivityUtil.dismissDialog(this.getActivity());

            if (paramString.equals("Zip")) {
                paramString = getString(R.string.message_zipCodeInvalid);
            } else if (paramString.equals("FsnNumber")) {
                paramString = getString(R.string.message_invalidFSN);
            } else if (paramString.equals(ConfigurationManager.getInstance().getAppSetting("EmailProgramName"))) {
                paramString = message;
                flag = 0;
            } else {
                if (DataUtils.isBlank(paramString))
                    paramString = getString(R.string.message_connectionError);
            }
        }


        if (flag != 0) {
            ActivityUtil.dismissDialog(getActivity());
            DisplayUtils.showAlert(getActivity(), paramString);
        } else {
            UserManager.getInstance().saveUserPreferences(user);
        }
    }

    private void showErrorDialog(int title) {
        DisplayUtils.showAlert(getActivity(), title, dialogClickListener);
    }

    private void showAlertDialog(int title) {
        ActivityUtil.dismissDialog(getActivity());

        // Shows at most one alert at a time: while an earlier one is still showing, the new
        // request is dropped.
        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog = DisplayUtils.createAlert(getActivity(), title);
            alertDialog.show();
        }

    }

    private void setupEmailCampaigns(View view) {
        // With the retailer flag off the campaign section is hidden and nothing is loaded, so the
        // clubs fetch that follows a campaign load is not started from here.
        if (!ConfigurationManager.getInstance().getRetailerFlag("RegisterShowEmailCampaigns")) {
            hideEmailCampaignsLayout(view);
        } else {
            loadEmailCampaigns();
        }
    }

    private void logSimpleEvent(String paramString) {
        logKeyEvent(paramString, "");
    }

    private void hideEmailCampaignsLayout(View view) {
		// Unlike hideEmailCampaignViews this also hides the campaign container and delimiter4, but
		// leaves mDelimiter2 visible.
		mEmailHeaderTextView.setVisibility(View.GONE);
		mEmailCampaignsLayout.setVisibility(View.GONE);
		mDelimiter3.setVisibility(View.GONE);
        view.findViewById(R.id.delimiter4).setVisibility(View.GONE);
    }

    private void onEmailCampaignsLoaded(List<EmailCampaign> emailCampaigns) {
        // Clubs are requested before the campaigns are stored on the user and their views added.
        fetchClubs2();
        user.setEmailCampaigns(emailCampaigns);
        addEmailCampaigns(this, this.mEmailCampaignsLayout, emailCampaigns);
    }

    @Override
    public void onStoreRegistered() {
        updateStoreField();
    }

    @Override
    public void onChangeStoreRequested() {
        openStoreLocator();
    }

    @Override
    public void onOpenLocationSettings() {
        logSimpleEvent("Allow");
    }

    @Override
    public void onLocationRequestDeclined() {
        logSimpleEvent("Geolocation Don't allow");
        openStoreLocator();
    }

    @Override
    public void onStoresCountLoaded(int count) {
        // Store counts are routed to handleStoreError, which treats -1 and 404 specially.
        handleStoreError(count);
    }

    @Override
    public void onLocationReceived(Location location) {
        // searchStoresByLocation reports back to this fragment as its StoresRetrieveDelegate.
        StoreManager.getInstance().searchStoresByLocation(location.getLatitude(), location.getLongitude(), this);
    }

    @Override
    public void onCampaignCheckedChanged(EmailCampaign paramRegisterCampaign, boolean paramBoolean) {
        paramRegisterCampaign.setSent(paramBoolean);
    }

    @Override
    public void onCampaignInfoRequested(EmailCampaignView paramFrameLayout, EmailCampaign paramRegisterCampaign) {
        showPopup(paramFrameLayout, paramRegisterCampaign.getName());
    }

    @Override
    public void onCampaignsLoaded(List emailCampaigns) {
        // The raw List from the delegate is passed on unchecked as a list of EmailCampaign.
        onEmailCampaignsLoaded(emailCampaigns);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dependencies must be injected before locationModule is used on the next line. The social
        // user is read here, before onCreateView, because the field builder and the SSO section
        // need it.
        MWGApp.getComponent().inject(this);
        locationModule.attach(this);
        locationModule.setDialogListener(this);

        if (getArguments() != null) {
            socialUser = (SocialUser) getArguments().getParcelable(ARG_PREFILLED_USER);
        }

        Icepick.restoreInstanceState(this, savedInstanceState);

        setTitle2(getString(R.string.register_title_text));
    }

    @Override
    public void onLocationFailed() {
        // A failed location lookup closes progress and offers the store locator through the shared
        // listener.
        ActivityUtil.dismissDialog(this.getActivity());
        DisplayUtils.showAlert(this.getActivity(), R.string.register_store_alert_location_failed, dialogClickListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void handleGetClubsError(ErrorMessage error) {
        // Closes progress and shows a non-cancelable alert whose OK pops the fragment back stack,
        // leaving the form.
        ActivityUtil.dismissDialog(this.getActivity());
        new AlertDialog.Builder(this.getActivity()).setMessage(this.getString(R.string.clubs_get_register_connection_error)).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getFragmentManager().popBackStack();
            }
        }).setCancelable(false).create().show();
    }

    @Override
    public void handleGetClubsSuccess() {
        // The clubs section is added as a child fragment into its container;
        // commitAllowingStateLoss avoids an exception if success arrives after state was saved.
        this.clubsFragment = ClubsFragment.newInstance();
        FragmentManager localFragmentManager = this.getChildFragmentManager();
        FragmentTransaction localFragmentTransaction1 = localFragmentManager.beginTransaction();
        localFragmentTransaction1.add(R.id.registration_clubs_fragment_container, this.clubsFragment, RegisterFragment.class.getName());
        localFragmentTransaction1.commitAllowingStateLoss();
    }

    @Override
    public void onCampaignsError() {
        resetAndLoadCampaigns();
    }

    @Override
    public void onError() {
        // A store retrieval error shows the store dialog, which reads the first stored result.
        showStoreDialog();
    }

    @Override
    public void onClick(View view) {
        dismissPopup();

        int id = view.getId();
        if (id == mSubmitButton.getId()) {
            onSubmitClicked();
        } else if (view.getId() == R.id.registration_btn_scan) {
            // The scan row passes request code 1 to the activity's scan callback.
            scanNavigationCallback.onScanRequested(1);
        }
    }

    @SuppressWarnings({"unused", "ConstantConditions"})
    @OnClick(R.id.registration_sso_more_info_button)
    void onClickInfoButton() {
        // socialSignOnPlugin is assigned only when a social user is present, so this dialog relies
        // on that case; the plugin's permissions fill both the title and message templates.
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.sso_link_accounts_info_text, new Object[]{socialSignOnPlugin.getPermissions()}))
                .setPositiveButton(R.string.alert_ok, null)
                .setTitle(getString(R.string.sso_link_accounts_info_title, new Object[]{socialSignOnPlugin.getPermissions()}))
            .create().show();
    }

    /**
     * Credential errors go to handleRegisterError; a login or club-check success logs a completion
     * event labelled "Regular" or with the stored social provider, then finishes or saves clubs; a
     * user fetch error shows a connection error. Other event types are ignored.
     */
    public void onEvent(SignInFlowEvent event) {
        switch (event.getType()) {
            case ERROR_PUT_CREDENTIALS:
                handleRegisterError(event.getMessage(), event.getErrorCode());
                break;

            case SUCCESS_CHECK_CLUBS:
            case SUCCESS_LOGIN:
                if (socialUser == null) {
                    logRegistrationEvent("fb_mobile_complete_registration", "Regular");
                } else {
                    logRegistrationEvent("fb_mobile_complete_registration",
                            DataUtils.getAppPreferences().getString("SocialSignInProvider", ""));
                }
                loadClubsOrSkip();
                break;

            case ERROR_GET_USER:
                showConnectionError();
                break;

        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        dismissPopup();

        if (view instanceof EditText) {
            // Assumes every EditText reporting focus here is a RegisterEditText; any other
            // EditText would throw ClassCastException.
            RegisterEditText paramEditText = (RegisterEditText) view;

            if (hasFocus) {
                handleFieldFocus(view, paramEditText);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Notifications are turned off while this screen is in front, and updateStoreField picks
        // up a store chosen in the locator.
        DataUtils.setNotificationEnabled(false);
        updateStoreField();
        logPageLoad();
    }

}
