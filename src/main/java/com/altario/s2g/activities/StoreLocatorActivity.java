/*
 * Hosts the full-screen store locator inside the app's sliding main layout. onCreate binds the
 * navigation bar buttons, hides the unrelated toolbar buttons and puts the locator fragment into
 * stub_fragment. The list and map buttons then switch the fragment's tab, and the gas button opens
 * a browser page or URL and logs analytics. Picking a store records it in StoreManager and shows
 * its information fragment, whose address link opens directions. Confirming a store launches
 * either the class held in StoreManager or the home screen.
 */
package com.altario.s2g.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Store;
import com.altario.CircularData.p2g.data.enums.BrowserEnum;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.activities.BrowserActivity;
import com.altario.p2g.activities.HomeActivity;
import com.altario.p2g.activities.P2GSlideMainActivity;
import com.altario.p2g.business.StoreManager;
import com.altario.p2g.fragments.DirectionsFragment;
import com.altario.s2g.fragments.StoreInformationFragment;
import com.altario.s2g.fragments.StoreLocatorFragment;
import com.altario.s2g.fragments.StoreLocatorListingFragment;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.DisplayUtils;
import com.altario.util.FragmentUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity for displaying first fragment in the store locator screens.
 */
public class StoreLocatorActivity extends P2GSlideMainActivity implements StoreInformationFragment.StoreAddressButtonCallback, StoreLocatorListingFragment.OnStoreSelectedListener {

    @InjectView(R.id.storeLocator_list_button)
    Button navBarStoreLocatorListButton;
    @InjectView(R.id.storeLocator_map_button)
    Button navBarStoreLocatorMapButton;
    @InjectView(R.id.store_locator_gas_station_button)
    ImageButton navBarStoreLocatorGasButton;
    @InjectView(R.id.nav_bar_store_locator_btn_layout)
    LinearLayout navBarStoreLocatorButtonsLayout;

    /**
     * Used by the list and map button handlers. onCreate sets it either from the fragment manager
     * or from a new instance.
     */
    private StoreLocatorFragment locatorFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the four annotated fields and their click handlers by id from the activity's
        // views, so it must run before any of those fields is used below.
        ButterKnife.inject(this);

        // Disable the list button as the list tab is shown first
        navBarStoreLocatorListButton.setEnabled(false);

        // Set Nav bar buttons background images for S2G.
        if (DataUtils.getAppPreferences().getBoolean("OnShop2Grow", false)) {
            navBarStoreLocatorListButton.setBackgroundResource(R.drawable.brandable_store_locator_nav_list_s2g_selector);
            navBarStoreLocatorMapButton.setBackgroundResource(R.drawable.brandable_store_locator_nav_map_s2g_selector);
        }

        // Hide unnecessary views from base navigation toolbar
        searchButton.setVisibility(View.GONE);
        cartButtonLayout.setVisibility(View.GONE);
        scanButton.setVisibility(View.GONE);
        addToListButton.setVisibility(View.GONE);
        shoppingListButton.setVisibility(View.GONE);

        // Show store locator layout on nav bar
        navBarStoreLocatorButtonsLayout.setVisibility(View.VISIBLE);
        // The gas button is made visible only when a gas URL is configured; otherwise it keeps the
        // visibility the layout gives it.
        if (ConfigurationManager.getInstance().isAppSettingNonBlank("StoreLocatorGasUrl")){
            navBarStoreLocatorGasButton.setVisibility(View.VISIBLE);
        }

        // Hides the default fragment title bar
        findViewById(R.id.title_bar).setVisibility(View.GONE);

        // Looking the fragment up by its class-name tag lets a re-created activity reuse the
        // restored instance. On a fresh start nothing is found, and a new fragment is committed
        // under that same tag so the lookup matches it next time.
        locatorFragment = (StoreLocatorFragment) getSupportFragmentManager().findFragmentByTag(StoreLocatorFragment.class.getSimpleName());
        if (savedInstanceState == null) {
            locatorFragment = StoreLocatorFragment.newInstance();
            FragmentUtil.commitFragment(getSupportFragmentManager(), locatorFragment, R.id.stub_fragment, locatorFragment.getClass().getSimpleName(),
                    false, false);
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Dismiss the soft keyboard.
        DisplayUtils.hideSoftKeyboard(findViewById(android.R.id.content), getApplicationContext());
    }

    @Override
    protected int setupAdView() {
        // Supplies the empty stub layout as this screen's ad view layout.
        return R.layout.common_empty_stub;
    }

    @Override
    public void onStoreSelected(Store store) {
        // The store is saved as the selected store before its information fragment is shown, so
        // StoreManager holds the choice even if the user backs out.
        StoreManager.getInstance().setSelectedStore(store);
        FragmentUtil.commitFragment(getSupportFragmentManager(), StoreInformationFragment.newInstance(store),
                R.id.stub_fragment, StoreInformationFragment.class.getSimpleName(), true, true);
    }

    @Override
    public void onStoreAddressClicked(Store store) {
        FragmentUtil.commitFragment(getSupportFragmentManager(), DirectionsFragment.newInstance(store),
                R.id.stub_fragment, DirectionsFragment.class.getSimpleName(), true, true);
    }

    @Override
    public void onStoreConfirmed() {
        // The delegate class is cleared after use, so a later confirmation falls back to
        // HomeActivity instead of reopening the same class.
        if (StoreManager.getInstance().getDelegateClass() != null) {
			ActivityUtil.launchActivityWithAnimationAndFlags(this, StoreManager.getInstance().getDelegateClass(),
					true, R.anim.slide_out_right, R.anim.slide_in_left, true);
            StoreManager.getInstance().setDelegateClass(null);
         } else {
            ActivityUtil.launchActivityWithAnimationAndFlags(this, HomeActivity.class, true,
                    R.anim.slide_out_right, R.anim.slide_in_left, true);
        }
    }

    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();
        // While the back stack holds one or more entries, the navigation toolbar is taken off.
        // When the count returns to zero it is added back for the list and map buttons.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            toolbar.removeView(navigationToolbarView);
        } else {
            toolbar.addView(navigationToolbarView);
        }
    }

    @OnClick(R.id.storeLocator_list_button)
    public void onClickStoreLocatorListButton() {
        // The disabled button marks the active tab, matching onCreate, where the list button
        // starts disabled; after each click the two buttons are in opposite states.
        navBarStoreLocatorMapButton.setEnabled(true);
        navBarStoreLocatorListButton.setEnabled(false);
        locatorFragment.showListTab();
    }

    @OnClick(R.id.storeLocator_map_button)
    void onClickStoreLocatorMapButton() {
        navBarStoreLocatorListButton.setEnabled(true);
        navBarStoreLocatorMapButton.setEnabled(false);
        locatorFragment.showMapTab();
    }

	@OnClick(R.id.store_locator_gas_station_button)
	public void onClickStoreLocatorGasButton() {
		// The flag chooses between showing the gas page inside BrowserActivity and passing the
		// configured gas URL to ActivityUtil.openUrlIfHandled. Either way the tap is tracked
		// afterwards.
		if (ConfigurationManager.getInstance().getAppFlag("StoreLocatorGasWebView")){
			Bundle bundle = new Bundle();
			bundle.putSerializable("browser.Page", BrowserEnum.STORE_LOCATOR_GAS_STATION);
			ActivityUtil.launchActivityWithBundleAnimationAndFlags(this, BrowserActivity.class, false, bundle, R.anim.slide_in_right, R.anim.slide_out_left, true);
		} else {

			ActivityUtil.openUrlIfHandled(this,
					ConfigurationManager.getInstance().getAppSetting("StoreLocatorGasUrl"));
		}
		// Tracking
		trackGasStationSelection();
	}

	private void trackGasStationSelection() {
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("KeyEventCategory", "Store Locator");
		eventParams.put("KeyEventAction", "Gas Pump Icon Selected");
		// The city label is added only when a current store exists; without one, the analytics
		// event carries only its category and action.
		if (StoreManager.getInstance().getCurrentStore() != null) {
			eventParams.put("KeyEventLabel", StoreManager.getInstance().getCurrentStore().getCity());
		}
		Logger.getInstance().logAnalytics(eventParams);
		
		Logger.getInstance().logEvent(LoggerEventId.STORE_LOCATOR_GAS_ICON_SELECTED, null);
	}
	
}
