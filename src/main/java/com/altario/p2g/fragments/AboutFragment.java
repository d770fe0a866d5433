/*
 * Shows the about screen: onCreateView inflates the layout into the inherited stub, binds views
 * through ButterKnife, fills in app name and version, and hides link buttons whose configuration
 * flag is off or whose setting is blank. The click handlers log an analytics map and then either
 * open a configured URL or start BrowserActivity with a page enum in its bundle. Choosing a
 * language is a three-step path: loadLanguageSelection finds the stored or device language and
 * builds the adapter, showLanguageDialog offers it, and a pick sets, saves and relaunches the home
 * screen. onDestroyView resets the bound views, and onResume logs the page view.
 */
package com.altario.p2g.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.enums.BrowserEnum;
import com.altario.CircularData.p2g.data.enums.LanguageEnum;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.activities.AboutActivity;
import com.altario.p2g.activities.BrowserActivity;
import com.altario.p2g.activities.HomeActivity;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.DisplayUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * This class implements the about screen for the application.
 */
public class AboutFragment extends AdvertisedFragment {
	
	
	
	/**
	 * Bound by ButterKnife.inject in onCreateView and nulled by ButterKnife.reset in
	 * onDestroyView, so these view fields hold views only between those two calls.
	 */
	@InjectView (R.id.about_retailerName_textView)
	TextView mAappNameTextView;
    
    @InjectView (R.id.about_version_textView)
    TextView mVersionTextView;
    
    @InjectView (R.id.about_screen_mwg_website_button)
    Button mOpenMWGWebsiteButton;

    @InjectView (R.id.about_retailerPrivacy_button)
    Button mRetailerPrivacyPolicyButton;

    
    
    @InjectView (R.id.about_mwgPrivacy_button)
    Button mPrivacyPolicyButton;

    @InjectView (R.id.about_coupons_privacy_policy)
    Button mCouponsPrivacyPolicyButton;
    
    @InjectView (R.id.about_changeLanguage_button)
    Button mLanguageButton;
    
    @InjectView (R.id.about_license_information_button)
    Button licenceInformationButton;
    
    /**
     * Position of the current language in LanguageEnum.values(), used as the checked row in the
     * dialog; it keeps its old value (0 at first) when no language code matches.
     */
    private int selectedLanguageIndex;
    /**
     * Built in loadLanguageSelection and null until then, so showLanguageDialog depends on that
     * load having run.
     */
    public ArrayAdapter languageAdapter;

	
	
    
    /**
     * Saves the language locally to the phone.
     * @param languageCode The language to save
     */
    private void saveLanguage(String languageCode)
    {
        // The same preferences file name and key are read by loadLanguageSelection, so the two
        // methods must stay in step.
        SharedPreferences preferences = getActivity().getSharedPreferences("languageSharedPrefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("languageCode", languageCode);

        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
    
    
    /**
     * Load the saved language from share preferences.
     * If there is no saved language it will default to the language of the device.
     */
    private void loadLanguageSelection()
    {
        SharedPreferences preferences = getActivity().getSharedPreferences("languageSharedPrefs", Context.MODE_PRIVATE);

        String deviceLanguageCode = Locale.getDefault().getLanguage();

        // The device language is the fallback, so with nothing saved and a device set to "en", the
        // loop looks for the enum entry whose code is "en".
        String savedLanguageCode = preferences.getString("languageCode", deviceLanguageCode);


        // Stays empty when no enum entry has the saved code, in which case the button shows no
        // text.
        String savedLanguageString = "";

        for(int i = 0; i < LanguageEnum.values().length; i++)
        {
            if(LanguageEnum.values()[i].getLanguageCode().equals(savedLanguageCode))
            {
                selectedLanguageIndex = i;

                savedLanguageString = LanguageEnum.values()[i].getDisplayName();
                break;
            }
        }


        // Built from the same values() order the loop indexed, so selectedLanguageIndex points at
        // the matching row.
        languageAdapter = new ArrayAdapter<LanguageEnum>(this.getActivity(), android.R.layout.select_dialog_singlechoice, LanguageEnum.values());
        languageAdapter.setDropDownViewResource(R.layout.p2g_spinner_dropdown_item);

        mLanguageButton.setText(savedLanguageString);
        // The language button is made visible only here.
        mLanguageButton.setVisibility(View.VISIBLE);
    }
    
    
	/**
	 * Creates a new instance of the {@link AboutFragment}
	 */
	public static AboutFragment newInstance()
	{
		return new AboutFragment();
	}
	   /**
     * Shows a dialog with the options of currently supported languages.
     */
    private void showLanguageDialog()
    {
        // Uses languageAdapter and selectedLanguageIndex set by loadLanguageSelection; tapping a
        // row applies the language at once, with no confirm button.
        new AlertDialog.Builder(this.getActivity())
                .setSingleChoiceItems(languageAdapter, selectedLanguageIndex, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The position id indexes the adapter, whose items are LanguageEnum values
                        // in values() order.
                        String languageCode = ((LanguageEnum)languageAdapter.getItem(id)).getLanguageCode();

                        // The language is applied, then persisted so loadLanguageSelection finds
                        // it next time, then the home screen is relaunched.
                        DisplayUtils.setLanguage(languageCode);

                        saveLanguage(languageCode);

                        // Restart the home screen to reflect the language change
                        ActivityUtil.launchActivityWithAnimationAndFlags(getActivity(), HomeActivity.class, true, R.anim.slide_in_right, R.anim.slide_out_left, true);
                    }
                })
                .setCancelable(true)
                .create().show();
    }
    
    
	/**
	 * {@inheritDoc}
	 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        // The about layout must be inflated into the stub before ButterKnife.inject, otherwise the
        // required views are not found under contentView.
        mainContainerStub.setLayoutResource(R.layout.p2g_about_screen);
        mainContainerStub.inflate();
        
		ButterKnife.inject(this, contentView);
        
        mAappNameTextView.setText(R.string.retailerConfig_appDisplayName);
        String versionName = DataUtils.getVersionName();
        // Appends to whatever text the layout gives the version view, so "Version" with
        // versionName "2.1" becomes "Version 2.1".
        mVersionTextView.setText(new StringBuilder(mVersionTextView.getText()).append(" ").append(versionName));
        
        // Buttons are hidden from configuration: the vendor link by a retailer flag, the others
        // when their link setting is blank.
        ConfigurationManager config = ConfigurationManager.getInstance();
        
        // hide the vendor link if flag is set to off
        if(!config.getRetailerFlag("FeatureShowMwgLink"))
        	mOpenMWGWebsiteButton.setVisibility(View.GONE);
        
        // Hide the retailer privacy policy button if no link is configured
        if(DataUtils.isBlank(config.getAppSetting("RetailerPolicyLink")))
        	mRetailerPrivacyPolicyButton.setVisibility(View.GONE);
        
        
        // Hide the privacy policy button if no link is configured
        if(DataUtils.isBlank(config.getAppSetting("PrivacyPolicyLink")))
        	mPrivacyPolicyButton.setVisibility(View.GONE);

        if(DataUtils.isBlank(config.getAppSetting("CouponPolicyLink"))){
            mCouponsPrivacyPolicyButton.setVisibility(View.GONE);
        }
        
        // The language button's text and adapter are set only when this feature flag is on.
        if(ConfigurationManager.getInstance().getFeatureFlag("MultiLanguageEnabled")){
            loadLanguageSelection();
        }
        
        if(DataUtils.isBlank(config.getAppSetting("LicenseInformationLink")))
        	licenceInformationButton.setVisibility(View.GONE);
        else {
        	licenceInformationButton.setText(ConfigurationManager.getInstance().getAppSetting("LicenseInformationText"));
        	// OR-ing in the underline flag keeps any paint flags already set.
        	licenceInformationButton.setPaintFlags(licenceInformationButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        
        return contentView;
    }   

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getAdType() {
		return 14;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields after the view is torn down, matching the inject in
        // onCreateView.
        ButterKnife.reset(this);
    }
    
    @OnClick(R.id.about_retailerWebsite_relativeLayout)
    void onOpenChainWebsiteClicked(){
        // Log analytics
        Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
            // The double-brace map is an anonymous HashMap subclass filled in its initializer;
            // these about events send an empty label and a value of -1.
            put("KeyEventCategory", "About");
            put("KeyEventAction", "Retailer website");
            put("KeyEventLabel", "");
            put("KeyEventValue", -1);
        }});
        
        String chainUrl = ConfigurationManager.getInstance().getAppSetting("ChainWebSiteLink");
        // The chain website row is never hidden in onCreateView, so this runs whatever the
        // ChainWebSiteLink setting holds.
        ActivityUtil.openUrlIfHandled(getActivity(), chainUrl);
    }
    
    @OnClick(R.id.about_screen_mwg_website_button)
    void onOpenMWGWebsiteClicked(){
        // Log analytics
        Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
            put("KeyEventCategory", "About");
            put("KeyEventAction", "Vendor Link");
            put("KeyEventLabel", "");
            put("KeyEventValue", -1);
        }});
        
        String mwgUrl = ConfigurationManager.getInstance().getAppSetting("MWGWebSiteLink");
        // Reachable only when FeatureShowMwgLink is on, since the button is hidden otherwise.
        ActivityUtil.openUrlIfHandled(getActivity(), mwgUrl);
    }

    
    @OnClick(R.id.about_coupons_privacy_policy)
    void onCouponsPrivacyPolicyClicked(){
        // Log analytics
        Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
            put("KeyEventCategory", "About");
            put("KeyEventAction", "Coupon Policy");
            put("KeyEventLabel", "");
            put("KeyEventValue", -1);
        }});

        // Reads the CouponPolicyLink setting, the same one whose blank value hides this button.
        String retailerPrivacyPolicylink = ConfigurationManager.getInstance().getAppSetting("CouponPolicyLink");
        ActivityUtil.openUrlIfHandled(getActivity(), retailerPrivacyPolicylink);
    }

    
    
    @OnClick(R.id.about_retailerPrivacy_button)
    void onRetailerPrivacyPolicyClicked(){
        // Log analytics
        Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
            put("KeyEventCategory", "About");
            put("KeyEventAction", "retailer privacy policy");
            put("KeyEventLabel", "");
            put("KeyEventValue", -1);
        }});
        
    	Bundle bundle = new Bundle();
    	// BrowserActivity gets no URL here, only the page enum under "browser.Page", in this case
    	// PRIVACY_POLICY.
    	bundle.putSerializable("browser.Page", BrowserEnum.PRIVACY_POLICY);
    	ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), BrowserActivity.class, false, bundle, R.anim.slide_in_right, R.anim.slide_out_left, true);
    }

    @OnClick(R.id.about_mwgPrivacy_button)
    void onPrivacyPolicyClicked(){
        // Log analytics
        Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
            put("KeyEventCategory", "About");
            put("KeyEventAction", "privacy policy");
            put("KeyEventLabel", "");
            put("KeyEventValue", -1);
        }});
        
    	Bundle bundle = new Bundle();
    	// Same launch as the retailer policy handler but with MWG_PRIVACY_POLICY as the page.
    	bundle.putSerializable("browser.Page", BrowserEnum.MWG_PRIVACY_POLICY);
    	ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), BrowserActivity.class, false, bundle, R.anim.slide_in_right, R.anim.slide_out_left, true);
    }

    @OnClick(R.id.about_changeLanguage_button)
    void onLanguageButtonClicked(){
        showLanguageDialog();
    }
    
    @OnClick(R.id.about_license_information_button)
    void onLicenseInformationButtonClicked(){
    	// Logs an event as well as an analytics map, unlike the other handlers, which log only
    	// analytics.
    	Logger.getInstance().logEvent(LoggerEventId.LICENSE_INFORMATION_SELECTED, null);
    	
    	HashMap<String, Object> gaParams = new HashMap<String, Object>();
		gaParams.put("KeyEventCategory", "About");
		gaParams.put("KeyEventAction", "License Information Selected");
		Logger.getInstance().logAnalytics(gaParams);
    	
    	// The app flag picks an in-app BrowserActivity page or an open of LicenseInformationLink;
    	// the button is shown only when that link is set.
    	if(ConfigurationManager.getInstance().getAppFlag("LicenseInformationWebView")) {
    		Bundle bundle = new Bundle();
    		bundle.putSerializable("browser.Page", BrowserEnum.LICENSE_INFORMATION);
    		ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), BrowserActivity.class, false, bundle, R.anim.slide_in_right, R.anim.slide_out_left, true);
    	} else  {
    		// Open in external browser
    		String licenseInformationUrl = ConfigurationManager.getInstance().getAppSetting("LicenseInformationLink");
    		ActivityUtil.openUrlIfHandled(getActivity(), licenseInformationUrl);
    	}
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // The screen path is logged on each resume, so returning to this screen counts again.
        Logger.getInstance().logPageView("/general/about/");

        Logger.getInstance().logData(new HashMap<String, Object>() {{
            put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
            put("KeyLotameScreenName", "/general/about/");
            // The chain id is read from the retailer settings at resume time.
            put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        }});

        // The page load event is skipped when the activity is finishing; the message wraps the
        // activity's simple name, giving "<Name>AboutActivity</Name>".
        if(!getActivity().isFinishing()){
            String logPageLoad = "<Name>" + AboutActivity.class.getSimpleName() + "</Name>";
            Logger.getInstance().logEvent(LoggerEventId.PAGE_LOAD, logPageLoad);
        }
    }    
}
