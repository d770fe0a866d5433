/*
 * Lets the user find stores by zip code, by a "city, state" string or by the device's location,
 * with an optional slider that sets the search radius in steps of five. Searches go to the
 * StoreManager singleton with this fragment as delegate, and results come back through
 * onStoresCountLoaded, onError, onLocationReceived and onLocationFailed, which close progress
 * dialogs, reopen the moving bar or show errors. Lifecycle order matters: onCreate injects and
 * attaches the location module, onViewCreated binds views, restores a retained error dialog and
 * builds the slider and two-page pager, and onResume starts a search. The searchingByLocation flag
 * decides whether an empty result widens the radius and retries or is reported.
 */
package com.altario.s2g.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.Optional;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.common.MWGApp;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.activities.AuthenticationActivity;
import com.altario.p2g.business.StoreManager;
import com.altario.p2g.business.callbacks.StoresRetrieveDelegate;
import com.altario.p2g.fragments.RetainedFragment;
import com.altario.p2g.gui.misc.MovingBar;
import com.altario.p2g.misc.LocationModule;
import com.altario.p2g.misc.LocationModule$GetLocationListener;
import com.altario.p2g.misc.LocationModule$ProviderDisabledDialogListener;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.DisplayUtils;

import icepick.Icepick;

import java.util.HashMap;
import java.util.Locale;

public class StoreLocatorFragment extends Fragment implements
        StoresRetrieveDelegate, LocationModule$GetLocationListener, LocationModule$ProviderDisabledDialogListener
{
    /**
     * Tag of the retained fragment that carries the error dialog across recreation; alertDialogKey
     * names the dialog stored inside it.
     */
    private static final String retainedFragmentTag = StoreLocatorFragment.class.getSimpleName() +
            "_RETAINED_FRAG";
    private static final String alertDialogKey = retainedFragmentTag + "_ALERT_DIALOG";

    @InjectView(R.id.storeLocator_enterZip_editText)
    EditText searchEditText;

    @InjectView(R.id.storeLocator_dragRadiusLayout_linearLayout)
    MovingBar storeLocatorBar;

    /**
     * Optional binding: stays null when the layout has no seek bar, so every use below is guarded
     * by a null check.
     */
    @InjectView(R.id.storeLocator_changeRadius_seekBar)
    @Optional
    SeekBar rangeSeekBar;

    /**
     * Set by the component injection in onCreate, so nothing may use it before then.
     */
    LocationModule locationModule;

    /**
     * True while the current search started from the device location; onStoresCountLoaded reads it
     * to choose between widening the radius and reporting failure, and searchByEnteredText clears
     * it.
     */
    boolean searchingByLocation;
    /**
     * Last error dialog built by showErrorDialog, saved and restored through the retained fragment
     * so a rotated screen does not stack a second copy.
     */
    private AlertDialog alertDialog;

    @InjectView(R.id.store_locator_view_pager)
    ViewPager viewPager;
    private StoreLocatorTabsAdapter tabsAdapter;

    @OnEditorAction(R.id.storeLocator_enterZip_editText)
    public boolean onSearchFieldEditorAction(int actionId,KeyEvent event)
    {
        // Soft keyboard actions arrive with a null event; for hardware keys only the key-down half
        // passes, so a single Enter press searches once rather than on both down and up.
        if(event == null || event.getAction() == KeyEvent.ACTION_DOWN)
        {
            // Any null-event action triggers a search, not only GO, and the method reports the
            // action as handled in every case.
            if(actionId == EditorInfo.IME_ACTION_GO ||
                    event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
            {
                searchByEnteredText();
            }
        }
        return true;
    }

    /**
     * Performs a search of stores by the text in the input field.
     */
    final void searchByEnteredText()
    {

        // The trimmed text is saved as a preference before it is validated, so even invalid input
        // is remembered.
        String enteredText = searchEditText.getText().toString().trim();
        DataUtils.putUserPreferenceSync(enteredText, "delivery.range.zipcode");
        // Slider progress counts steps of five, e.g. progress 4 stores a radius of "20".
        if(rangeSeekBar != null)
            StoreManager.getInstance().setRadius(String.valueOf(rangeSeekBar.getProgress()*5));

        /** Zip code was submitted */
        if(DisplayUtils.isZipCode(enteredText)) {
            DisplayUtils.hideKeyboard(searchEditText,getActivity());
            ActivityUtil.showProgressDialog( getActivity());
            StoreManager.getInstance().searchStoresByTerm(enteredText,this);
        }
        else if(DisplayUtils.isCityState(enteredText.toUpperCase(Locale.getDefault()))){
            DisplayUtils.hideKeyboard(searchEditText,getActivity());
            ActivityUtil.showProgressDialog(getActivity());
            // Splits on the first comma only, so "Springfield, IL" gives city "Springfield" and
            // state "IL"; the city is URL-encoded, the state is not.
            String[] parts = enteredText.split(",", 2);
            StoreManager.getInstance().searchStoresInRegion(DataUtils.urlEncode(parts[0].trim()), parts[1].trim(),this);
        }
        else
        {
            // Neither format matched: only an alert is shown and no search is started.
            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
            ad.setMessage(R.string.message_storesSearchTermInvalid);
            ad.setPositiveButton(R.string.alert_ok, null);
            ad.create().show();
        }

        // Cleared even for invalid input, so a later empty result is reported rather than retried
        // with a wider radius.
        searchingByLocation = false;
    }

    /**
     * Method to search for stores within the current location
     */
    final void searchByCurrentLocation()
    {
        DisplayUtils.hideKeyboard(searchEditText,getActivity());
        // The cancelable progress dialog appears only when no location search is already running,
        // but the module is started in either case.
        if(!searchingByLocation)
        {
            searchingByLocation = true;
            ActivityUtil.showCancelableProgressDialog(
                getActivity(),
                getResources().getString(R.string.message_30),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancelling stops location updates and closes dialogs;
                        // searchingByLocation stays true.
                        locationModule.stop();
                        if(getActivity() != null)
                            ActivityUtil.dismissDialog(getActivity());
                    }
                });
        }
        locationModule.start();
    }

    /**
     * Unlike searchByCurrentLocation, the keyboard, flag and progress dialog are touched only when
     * locationModule.start() reports success.
     */
    private void startLocationSearch()
    {
        if(locationModule.start())
        {
            DisplayUtils.hideKeyboard(searchEditText,getActivity());
            searchingByLocation = true;

            ActivityUtil.showCancelableProgressDialog(
                    getActivity(),
                    getString(R.string.message_30),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            locationModule.stop();
                            if(getActivity() != null)
                                ActivityUtil.dismissDialog(getActivity());
                        }
                    }
            );
        }
    }

    public static StoreLocatorFragment newInstance()
    {
        return new StoreLocatorFragment();
    }

    /**
     * Maps the slider to five-unit steps, seeds it from the current radius and keeps the label
     * beside it showing the radius value.
     */
    private void setupRadiusSlider(View view)
    {
        final TextView radiusView = (TextView)ButterKnife.findById(view, R.id.storeLocator_radiusValue_textView);

        String maxRadiusString = ConfigurationManager.getInstance().getAppSetting("StoreLocatorMaxRadius");

        try{
            // A setting of "50" gives a maximum of 10 steps; a non-numeric or null setting makes
            // parseInt throw NumberFormatException, which falls back to 10 steps, i.e. a radius of
            // 50.
            rangeSeekBar.setMax(Integer.parseInt(maxRadiusString)/5);
        } catch(NumberFormatException ex) {
            rangeSeekBar.setMax(10);
        }

        // The starting step comes from StoreManager's radius, e.g. "25" gives progress 5 and the
        // label "25".
        rangeSeekBar.setProgress(Integer.parseInt(StoreManager.getInstance().getRadius())/5);
        radiusView.setText(""+(rangeSeekBar.getProgress()*5));

        rangeSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Step 0 is pushed back to 1, so the radius never drops below 5; setProgress calls
                // this listener again with progress 1.
                if(progress < 1)
                {
                    seekBar.setProgress(1);
                    radiusView.setText("5");
                }
                else
                    radiusView.setText(""+(progress*5));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Runs once when the drag ends, so the radius is logged, stored in StoreManager
                // and persisted under "StoreRadius" only at release, not on every step.
                final int radius = seekBar.getProgress()*5;
                Logger.getInstance().logAnalytics(new HashMap<String,String>()
                {{
                        put("KeyEventCategory","Store Locator");
                        put("KeyEventAction","set search radius");
                        put("KeyEventLabel",Integer.toString(radius));
                    }});

                StoreManager.getInstance().setRadius(Integer.toString(seekBar.getProgress()*5));
                DataUtils.getAppPreferences().edit().putString("StoreRadius",
                    Integer.toString(seekBar.getProgress()*5)).apply();

                // An empty search box reruns the search from the current location; otherwise the
                // entered text is searched again with the new radius.
                if(DataUtils.isBlank(searchEditText.getText().toString()))
                    searchByCurrentLocation();
                else searchByEnteredText();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The error dialog is parked in the retained fragment under alertDialogKey so
        // onViewCreated can read the reference back after recreation.
        Icepick.saveInstanceState(this, outState);
        if(alertDialog != null)
            RetainedFragment.getOrCreateRetainedFragment(
                    getFragmentManager(), retainedFragmentTag)
                    .putObject(alertDialogKey, alertDialog);
    }

    private void showErrorDialog(String message)
    {
        // A new dialog is built only when none is showing, so repeated failures do not stack
        // dialogs.
        if(alertDialog == null ||
        !alertDialog.isShowing())
        {
            alertDialog = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The OK button also calls ActivityUtil.dismissDialog on the host
                        // activity, guarded because the fragment may have detached by then.
                        if(getActivity() != null)
                            ActivityUtil.dismissDialog(getActivity());
                    }
                })
                .setMessage(message)
                .setCancelable(false)
                .create();
            alertDialog.show();
        }
    }

    private StoreLocatorListingFragment getListingFragment()
    {
        // Pager pages are found by the tags captured in instantiateItem; if that page was never
        // created, a fresh instance not held by the pager is returned instead.
        StoreLocatorListingFragment listingFragment = (StoreLocatorListingFragment)getChildFragmentManager().findFragmentByTag(
                tabsAdapter.getListingTitle());
        return listingFragment == null ? StoreLocatorListingFragment.newInstance() : listingFragment;
    }

    private MapFragment getMapFragment()
    {
        MapFragment mapFragment = (MapFragment)getChildFragmentManager().findFragmentByTag(
                tabsAdapter.getMapTitle());
        return mapFragment == null ? MapFragment.newInstance() : mapFragment;
    }



    // <editor-fold desc="OnClick Handlers">
    @OnClick(R.id.storeLocator_locationButton_imageView)
    void onClickSearchStoresByCurrentLocation()
    {
        // Analytics event for the location button; -1 is sent as the event value.
        Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
            put("KeyEventCategory", "Store Locator");
            put("KeyEventAction", "Current Location Button");
            put("KeyEventLabel", "");
            put("KeyEventValue", -1);
        }});
        // Goes through startLocationSearch, so the progress dialog appears only if the location
        // module starts.
        startLocationSearch();
    }
    // </editor-fold>

    public class StoreLocatorTabsAdapter extends FragmentPagerAdapter
    {

        /**
         * Outer fragment whose child fragment manager hosts the pages and whose moving bar sets
         * the list header height.
         */
        private final StoreLocatorFragment fragment;

        /**
         * Tags recorded when the pager instantiates each page; each stays null until that page has
         * been created.
         */
        private String mapTitle;

        private String listingTitle;

        public StoreLocatorTabsAdapter(StoreLocatorFragment fragment)
        {
            super(fragment.getChildFragmentManager());
            this.fragment = fragment;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The superclass reuses an existing fragment or calls getItem; its tag is recorded so
            // the outer fragment can look the page up later.
            Fragment liveFragment = (Fragment)super.instantiateItem(container, position);
            switch(position)
            {
                case 0:
                    listingTitle = liveFragment.getTag();
                    break;
                // Falls through into default, which only breaks.
                case 1:
                    mapTitle = liveFragment.getTag();
                default:
                    break;
            }
            return liveFragment;
        }

        @Override
        public Fragment getItem(int position)
        {
            switch(position)
            {
                case 0:
                    StoreLocatorListingFragment listingFragment = null;
                    listingFragment = StoreLocatorListingFragment.newInstance();
                    // Needs storeLocatorBar already bound, which holds because onViewCreated
                    // creates the adapter after ButterKnife.inject.
                    listingFragment.setHeaderHeight(fragment.storeLocatorBar.getOffset());
                    return listingFragment;
                case 1:
                    return MapFragment.newInstance();
                default:
                    return null;
            }
        }

        @Override
        public int getCount()
        {
            // Two pages: the list at position 0 and the map at 1, matching showListTab and
            // showMapTab.
            return 2;
        }

        public String getListingTitle()
        {return listingTitle;}

        public String getMapTitle()
        {return mapTitle;}
    }

    /**
     * Logs the list page view and browse event, then jumps to page 0 without animation.
     */
    public void showListTab()
    {
        Logger.getInstance().logPageView("/general/locator/list/");
        Logger.getInstance().logData(new HashMap<String, Object>(){{
            put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
            put("KeyLotameScreenName", "/general/locator/list/");
            put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        }});

        viewPager.setCurrentItem(0, false);
    }

    /**
     * Logs the map page view, browse event and analytics, then jumps to page 1 without animation.
     */
    public void showMapTab()
    {
        Logger.getInstance().logPageView("/general/locator/map/");
        Logger.getInstance().logData(new HashMap<String, Object>(){{
            put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
            put("KeyLotameScreenName", "/general/locator/map/");
            put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        }});
        Logger.getInstance().logAnalytics(new HashMap<String, Object>(){{
            put("KeyEventCategory", "Store Locator");
            put("KeyEventAction", "map view");
            put("KeyEventLabel", "");
            put("KeyEventValue", -1);
        }});
        viewPager.setCurrentItem(1, false);
    }

    /**
     * Called when the location prompt is declined: only the progress dialog is closed and
     * searchingByLocation is left as it was.
     */
    @Override
    public void onLocationRequestDeclined()
    {
        ActivityUtil.dismissProgressDialog(getActivity());
        Logger.getInstance().logAnalytics(
                new HashMap<String,Object>()
                {{
                        put("KeyEventCategory", "Store Locator");
                        put("KeyEventAction", "Geolocation Don't allow");
                        put("KeyEventLabel", "");
                        put("KeyEventValue", -1);
                    }});
    }

    @Override
    public void onOpenLocationSettings()
    {
        // Logged when the user opens location settings; no search is started here.
        Logger.getInstance().logAnalytics(
            new HashMap<String,Object>()
            {{
                put("KeyEventCategory", "Store Locator");
                put("KeyEventAction", "Allow");
                put("KeyEventLabel", "");
                put("KeyEventValue", -1);
            }});
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.common_store_locator,
            container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Skips the automatic location search when the search delegate is the authentication
        // screen and no location is known yet; the blank-text branch below calls
        // startLocationSearch on its own.
        if(StoreManager.getInstance().getDelegateClass()
                != AuthenticationActivity.class)
            if(locationModule.getLocation() == null)
                startLocationSearch();

        Logger.getInstance().logPageView("/general/locator/list/");
        Logger.getInstance().logData(new HashMap<String, Object>(){{
            put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
            put("KeyLotameScreenName", "/general/locator/list/");
            put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        }});
        Logger.getInstance().logEvent(LoggerEventId.PAGE_LOAD, "<Name>"+
            StoreLocatorFragment.class.getSimpleName()+"</Name>");

        // Resuming repeats a search: entered text is searched again, otherwise a location search
        // is started.
        if(DataUtils.isBlank(searchEditText.getText().toString()))
        {
            startLocationSearch();
        }
        else
        {
            searchByEnteredText();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before attach, since this injection is what sets locationModule.
        MWGApp.getComponent().inject(StoreLocatorFragment.this);
        locationModule.attach(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound first so everything below, including the adapter, can use them.
        ButterKnife.inject(this, view);
        Icepick.restoreInstanceState(this, savedInstanceState);

        locationModule.setDialogListener(this);

        // Restores the error dialog saved in onSaveInstanceState so showErrorDialog can tell
        // whether it is still showing.
        if(RetainedFragment.hasRetainedFragment(getFragmentManager(), retainedFragmentTag))
        {
            alertDialog =
                    (AlertDialog) RetainedFragment.findRetainedFragment(
                            getFragmentManager(), retainedFragmentTag)
                            .getObject(alertDialogKey);
        }

        // Only layouts that contain the optional seek bar get the radius slider.
        if(rangeSeekBar != null)
            setupRadiusSlider(view);

        // Built after binding because the adapter's getItem reads storeLocatorBar.
        tabsAdapter = new StoreLocatorTabsAdapter(this);
        viewPager.setAdapter(tabsAdapter);
    }

    @Override
    public void onLocationReceived(Location loc)
    {
        if(getActivity() != null)
        {
            ActivityUtil.dismissProgressDialog(getActivity());
            // Coordinates are read back from the location module, not from the loc argument.
            StoreManager.getInstance().searchStoresByLocation(
                    locationModule.getLocation().getLatitude(),
                    locationModule.getLocation().getLongitude(),
                    this);
        }
    }


    public void setBarEnabled(boolean enabled)
    {
        storeLocatorBar.setOpen(enabled);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Closes the moving bar while paused; onStoresCountLoaded and onError reopen it.
        setBarEnabled(false);
    }

    @Override
    public void onStoresCountLoaded(final int result)
    {
        if(getActivity() != null)
        {
            setBarEnabled(true);
            String message = "";
            // result is read as a status code: 204 and 404 mean no stores, 400 shows the
            // service-failed message, and any other value shows the connection-error message.
            switch(result)
            {
                case 204: //fall through
                case 404:
                    /**
                     * If the search is not by location then display error.
                     * If search is by location then increase the radius twice and search again
                     * If radius increased too much, display error.
                     */
                    int searchRadius = -1;
                    // Text searches report failure at once, without retrying.
                    if(!searchingByLocation)
                        message = getResources().getString(
                                R.string.message_getStoresServiceFailed);
                    else
                    {
                        final int MAX_RADIUS = 6400;
                        searchRadius = Integer.parseInt(
                                StoreManager.getInstance().getRadius());

                        if(searchRadius < MAX_RADIUS)
                        {
                            // Doubles and caps at 6400: starting from 25 the retries go 50, 100,
                            // 200, 400, 800, 1600, 3200, 6400, and one more empty result then
                            // shows the not-found message.
                            searchRadius = (searchRadius*2 < MAX_RADIUS) ?
                                    searchRadius*2 : MAX_RADIUS;
                            StoreManager.getInstance().setRadius(String.valueOf(searchRadius));

                            StoreManager.getInstance()
                                    .searchStoresByLocation(
                                            locationModule.getLocation().getLatitude(),
                                            locationModule.getLocation().getLongitude(),
                                            this);
                        }
                        else
                        {
                            message = getString(R.string
                                    .message_storesNotFoundByCurrentLocation);
                        }
                    }
                    // The message stays empty when a retry was launched, so the progress dialog
                    // stays up for that retry.
                    if(!DataUtils.isBlank(message))
                    {
                        ActivityUtil.dismissDialog(getActivity());
                        showErrorDialog(message);
                    }
                    break;
                case 400:
                    showErrorDialog(DataUtils.getContext().getString(R.string.message_getStoresServiceFailed));
                    break;
                default:
                    showErrorDialog(DataUtils.getContext().getString(R.string.message_connectionError));
                    break;
            }
        }
    }

    @Override
    public void onLocationFailed()
    {
        // Guarded because the callback can arrive after the fragment has detached.
        if(getActivity() != null)
        {
            ActivityUtil.dismissProgressDialog(getActivity());
            ActivityUtil.dismissDialog(getActivity());
            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
            ad.setMessage(R.string.message_28);
            ad.setPositiveButton(R.string.alert_ok, null);
            ad.setCancelable(false);
            ad.create().show();
        }
    }

    @Override
    public void onError()
    {
        // Both pages are asked to reload their data before dialogs are closed and the bar is
        // reopened.
        if(getListingFragment() != null)
        {
            getListingFragment().reloadStores();
        }
        if(getMapFragment() != null)
            getMapFragment().refresh();
        if(getActivity() != null)
            ActivityUtil.dismissDialog(getActivity());
        setBarEnabled(true);
    }


}
