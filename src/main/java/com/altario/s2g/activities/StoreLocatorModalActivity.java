/*
 * Shows the store locator as a modal screen that reports back to its caller. onCreate builds its
 * own navigation bar, binds the list and map buttons from it and puts the locator fragment into
 * fragment_container. Store selection and address clicks stack the information and directions
 * fragments on top. Confirming a store ends the activity with RESULT_OK, and the navigation bar is
 * removed from the toolbar container while the back stack has entries.
 */
package com.altario.s2g.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Store;
import com.altario.common.activities.ModalActivity;
import com.altario.p2g.business.StoreManager;
import com.altario.p2g.fragments.DirectionsFragment;
import com.altario.s2g.fragments.StoreInformationFragment;
import com.altario.s2g.fragments.StoreLocatorFragment;
import com.altario.s2g.fragments.StoreLocatorListingFragment;
import com.altario.util.FragmentUtil;

/**
 * Activity that displays the store locator in a modal manner.
 */
public class StoreLocatorModalActivity extends ModalActivity implements StoreInformationFragment.StoreAddressButtonCallback, StoreLocatorListingFragment.OnStoreSelectedListener {

    @InjectView(R.id.storeLocator_list_button)
    Button mNavBarStoreLocatorListButton;
    @InjectView(R.id.storeLocator_map_button)
    Button mNavBarStoreLocatorMapButton;

	/**
	 * Kept so that onBackStackChanged removes and re-adds this same bar.
	 */
	private View navBarView;
	private StoreLocatorFragment locatorFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Initialize the modal store locator navigation bar with the list and map buttons.
		navBarView = getLayoutInflater().inflate(R.layout.navigation_toolbar, toolbarContainer, false);
		navBarView.findViewById(R.id.nav_bar_btn_shopping_list).setVisibility(View.GONE);
		navBarView.findViewById(R.id.nav_bar_btn_add_to_list).setVisibility(View.GONE);
		navBarView.findViewById(R.id.nav_bar_store_locator_btn_layout).setVisibility(View.VISIBLE);
		// The bar is inflated without attaching and then added explicitly, which leaves navBarView
		// holding the bar itself rather than the container.
		toolbarContainer.addView(navBarView);

        // Binding against navBarView instead of the activity's content means this must follow the
        // inflation above.
        ButterKnife.inject(this, navBarView);

        // Disable the list button as the list tab is shown first
        mNavBarStoreLocatorListButton.setEnabled(false);

		if (savedInstanceState == null) {
			locatorFragment = StoreLocatorFragment.newInstance();
			FragmentUtil.commitFragment(getSupportFragmentManager(), locatorFragment, R.id.fragment_container, locatorFragment.getClass().getSimpleName(),
					false, false);
		} else {
			// On re-creation, the restored fragment is found by the tag it was committed under, so
			// the button handlers act on the live instance.
			locatorFragment = (StoreLocatorFragment) getSupportFragmentManager()
					.findFragmentByTag(StoreLocatorFragment.class.getSimpleName());
		}
    }

    @Override
    public void onStoreSelected(Store store) {
        StoreManager.getInstance().setSelectedStore(store);
        FragmentUtil.commitFragment(getSupportFragmentManager(), StoreInformationFragment.newInstance(store),
                R.id.fragment_container, StoreInformationFragment.class.getSimpleName(), true, true);
    }

    @Override
    public void onStoreAddressClicked(Store store) {
        FragmentUtil.commitFragment(getSupportFragmentManager(), DirectionsFragment.newInstance(store),
                R.id.fragment_container, DirectionsFragment.class.getSimpleName(), true, true);
    }

    @Override
    public void onStoreConfirmed() {
		// The caller receives RESULT_OK with no data; the chosen store is already in StoreManager
		// from onStoreSelected.
		setResult(RESULT_OK);
		finish();
    }
	
	@Override
	public void onBackPressed() {
    	super.onBackPressed();
		// A later onStoreConfirmed replaces this with RESULT_OK, so a back press that only pops a
		// fragment does not fix the outcome.
		setResult(RESULT_CANCELED);
	}

    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            toolbarContainer.removeView(navBarView);
        } else {
            toolbarContainer.addView(navBarView);
        }
    }

    @OnClick(R.id.storeLocator_list_button)
    void onClickStoreLocatorListButton() {
        mNavBarStoreLocatorMapButton.setEnabled(true);
        mNavBarStoreLocatorListButton.setEnabled(false);
        locatorFragment.showListTab();
    }

    @OnClick(R.id.storeLocator_map_button)
    void onClickStoreLocatorMapButton() {
        mNavBarStoreLocatorListButton.setEnabled(true);
        mNavBarStoreLocatorMapButton.setEnabled(false);
        locatorFragment.showMapTab();
    }
}
