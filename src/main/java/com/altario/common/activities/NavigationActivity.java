package com.altario.common.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.p2g.activities.AddTextItemActivity;
import com.altario.p2g.activities.ProductScanActivity;
import com.altario.p2g.activities.ShoppingListActivity;
import com.altario.p2g.activities.callback.ScanNavigationCallback;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.StoreManager;
import com.altario.p2g.fragments.PlanningMenuFragment;
import com.altario.p2g.fragments.RegisterFragment;
import com.altario.s2g.activities.ScanActivity;
import com.altario.s2g.fragments.ShoppingMenuFragment;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.FragmentUtil;
import com.altario.util.TintUtils;

import java.util.Timer;

/**
 * Abstract base class which knows how to build the navigation bar UI components like the "shopping list" button,
 * "search" button, and "scan" button, as well as a navigation drawer with various pages the user can open.
 */
public abstract class NavigationActivity extends BaseActivity implements DrawerLayout.DrawerListener, View.OnClickListener, ScanNavigationCallback
{
    /**
     * Assigned only when registerReceivers() returns true. The drawer methods below and the
     * drawer listener callbacks assume it was.
     */
    private DrawerLayout mDrawer;
    protected View navigationToolbarView;
    protected Toolbar toolbar;
    protected TextView cartText;

    private ActionBarDrawerToggle drawerToggle;

    protected RelativeLayout cartButtonLayout;
    protected ImageButton searchButton;
    protected ImageButton shoppingListButton;
    protected ImageButton scanButton;
    protected ImageButton addToListButton;

    public RelativeLayout navBarCartBtnProgress;

    /**
     * Never assigned in this class. It is cancelled on any drawer touch, on any navigation click
     * and in onPause, so a subclass that schedules work on it loses it at those points.
     */
    protected Timer timer;

    /**
     * These double as request codes for startActivityForResult and as scan types for
     * onScanRequested. onActivityResult matches on them to find the fragment that gets the result.
     */
    public static final int SCAN_PRODUCTS_SKU = 0;
    public static final int SCAN_FSN = 1;

    /**
     * Layout id to inflate into the stub, or 0 for none. It is called twice in onCreate, so it
     * must return the same value both times.
     */
    protected abstract int setupAdView();

    /**
     * Shared functionality that sets up the content view for all navigation activities. The content view contains
     * one custom view which is placed after (below) the Navigation Bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before the stub lookup and startLogging, which find their views in this
        // layout.
        setContentView(R.layout.common_main_layout);

        if (setupAdView() != 0)
        {
            ViewStub stub = (ViewStub) findViewById(R.id.stub);
            stub.setLayoutResource(setupAdView());
            stub.inflate();
        }

        // Builds the toolbar, drawer and navigation buttons. It has to run after the content view
        // and optional stub are in place.
        startLogging();
    }

    /**
     * Adds the navigation toolbar view, installs the toolbar as the support action bar and sets up
     * the drawer if registerReceivers() allows. It then wires and tints the nav buttons and
     * colours the toolbar by mode.
     */
    protected void startLogging()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The view is inflated against the toolbar for its layout params but not attached, so it
        // can be added explicitly on the next line.
        navigationToolbarView = getLayoutInflater().inflate(R.layout.navigation_toolbar, toolbar, false);
        toolbar.addView(navigationToolbarView);
        setSupportActionBar(toolbar);

        if (registerReceivers())
        {
            mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawer.setDrawerListener(this);
            // The listener returns false so the touch is not consumed and the drawer still handles
            // drags and taps.
            mDrawer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    DataUtils.cancelTimer(timer);
                    return false;
                }
            });

            // The saved "OnShop2Grow" flag picks which menu fills the drawer, unless a menu was
            // restored from saved state. When the flag is missing, the planning menu is used.
            if (getSupportFragmentManager().findFragmentById(R.id.menu_container) == null)
            {
                if (!DataUtils.getAppPreferences().getBoolean("OnShop2Grow", false))
                {
                    FragmentUtil.commitFragment(getSupportFragmentManager(), new PlanningMenuFragment(), R.id.menu_container, PlanningMenuFragment.class.getSimpleName(), false, false);
                }
                else
                {
                    FragmentUtil.commitFragment(getSupportFragmentManager(), new ShoppingMenuFragment(), R.id.menu_container, ShoppingMenuFragment.class.getSimpleName(), false, false);
                }
            }
            // The toggle is not registered as the drawer listener. This activity is the listener
            // and forwards every drawer event to it below.
            drawerToggle = new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.app_name, R.string.app_name);
        }

        shoppingListButton = (ImageButton) findViewById(R.id.nav_bar_btn_shopping_list);
        shoppingListButton.setOnClickListener(this);
        shoppingListButton.setColorFilter(getResources().getColor(R.color.branded_toolbar_icon));

        searchButton = (ImageButton) findViewById(R.id.nav_bar_btn_search);
        searchButton.setOnClickListener(this);
        searchButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

        cartButtonLayout = (RelativeLayout) findViewById(R.id.nav_bar_btn_shopping_cart);
        cartButtonLayout.setOnClickListener(this);
        cartText = (TextView) findViewById(R.id.nav_bar_shopping_cart_text);
        navBarCartBtnProgress = (RelativeLayout) findViewById(R.id.nav_bar_btn_shopping_cart_progress_layout);

        ImageView shopingCartImage = (ImageView) findViewById(R.id.nav_bar_shopping_cart_icon);
        shopingCartImage.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

        scanButton = (ImageButton) findViewById(R.id.nav_bar_btn_scan);
        scanButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        // The scan button is always tinted, but it only gets a click listener when this flag is
        // set.
        if (ConfigurationManager.getInstance().getAppFlag("FeatureScanToListEnabled"))
        {
            scanButton.setOnClickListener(this);
        }

        addToListButton = (ImageButton) findViewById(R.id.nav_bar_btn_add_to_list);
        addToListButton.setImageDrawable(TintUtils.tint(addToListButton.getDrawable(), getResources().getColor(R.color.branded_toolbar_icon)));
        addToListButton.setOnClickListener(this);

        // In Shop2Grow mode the toolbar uses the tertiary colour, and the shopping list and
        // add-to-list buttons are hidden.
        if (super.isShop2Grow())
        {
            toolbar.setBackgroundColor(getResources().getColor(R.color.branded_color_tertiary));

            shoppingListButton.setVisibility(View.GONE);
            addToListButton.setVisibility(View.GONE);
        }
        else
        {
            toolbar.setBackgroundColor(getResources().getColor(R.color.branded_color_primary));
        }
    }

    /**
     * @return true if the navigation drawer should be set up; subclasses may override
     */
    protected boolean registerReceivers()
    {
        return true;
    }

    /**
     * @return true if the navigation drawer is open
     */
    protected boolean showSplashIfNeeded()
    {
        boolean show = false;
        if (mDrawer.isDrawerOpen(Gravity.LEFT))
        {
            show = true;
        }

        return show;
    }

    /**
     * Launches the given activity, or closes the drawer if that activity is already the current one.
     */
    public void launchActivityFromDrawer(Class activity)
    {
        // Compares exact runtime classes. A subclass of the destination counts as different and is
        // launched.
        if (getClass() != activity)
        {
            ActivityUtil.launchActivityWithAnimationAndFlags(this, activity, false, R.anim.slide_in_right, R.anim.slide_out_left, true);
        }
        else
        {
            //if the activity is the same, close the drawer if it is visible
            if (showSplashIfNeeded())
            {
                closeDrawer();
            }
        }
    }

    /**
     * Closes the drawer from the navigation bar if one is open.
     */
    public void closeDrawer()
    {
        if (mDrawer.isDrawerOpen(Gravity.LEFT))
        {
            mDrawer.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Toggles the drawer from the navigation bar
     */
    public void toggleDrawer()
    {
        if (mDrawer.isDrawerOpen(Gravity.LEFT))
        {
            mDrawer.closeDrawer(Gravity.LEFT);
        }
        else
        {
            mDrawer.openDrawer(Gravity.LEFT);
        }
    }

    public DrawerLayout getDrawer()
    {
        return mDrawer;
    }

    public Toolbar getToolbar()
    {
        return toolbar;
    }

    /**
     * The scan type is passed as the request code, so onActivityResult can route the result. On a
     * device without a camera nothing is launched and no result ever arrives.
     */
    private void onCountLoaded(int requestCode)
    {
        // only launch the scanner when the device has a camera
        if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
        {
            Intent scanIntent = new Intent(this, ScanActivity.class);
            startActivityForResult(scanIntent, requestCode);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Clears the store's delegate class, then opens the product scan screen with the same slide
     * animation used for drawer launches.
     */
    private void onSuccess()
    {
        //reset the delegate class of the store manager.
        StoreManager.getInstance().setDelegateClass(null);
        ActivityUtil.launchActivityWithAnimationAndFlags(
                this,
                ProductScanActivity.class,
                false,
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                true);
    }

    /**
     * The four branches cover every store/sign-in combination. Only "store selected and signed in"
     * launches now. Otherwise the destination is saved on StoreManager when the store is missing
     * and on SignInManager when sign-in is missing.
     */
    public void checkShoppingListAvailability(Class destination)
    {
        /*
         Launches the destination when a store is selected and the user is signed in.
         Otherwise remembers the destination and prompts for the missing store and/or sign in.
         */
        if (StoreManager.getInstance().getCurrentStore() == null
                && SignInManager.getInstance().hasUserEmail())
        {       // no store, signed in
            StoreManager.getInstance().setDelegateClass(destination);
            showPleaseSelectStoreAlert();
        }
        else if (StoreManager.getInstance().getCurrentStore() == null
                && !SignInManager.getInstance().hasUserEmail())
        {  // no store, not signed in
            StoreManager.getInstance().setDelegateClass(destination);
            SignInManager.getInstance().setTargetClass(destination);
            showSignInMessageAlert(false, getString(R.string.signInAlert_shoppingList_noStore), true);
        }
        else if (StoreManager.getInstance().getCurrentStore() != null
                && !SignInManager.getInstance().hasUserEmail())
        {
            SignInManager.getInstance().setTargetClass(destination);
            showSignInMessageAlert(false, getString(R.string.signInAlert_shoppingList_withStore), false);
        }
        else if (StoreManager.getInstance().getCurrentStore() != null
                && SignInManager.getInstance().hasUserEmail())
        {
            launchActivityFromDrawer(destination);
        }
    }

    /**
     *  Determines which btn was clicked and then performs the btn action
     */
    @Override
    public void onClick(View clickedView)
    {
        // Any navigation click cancels the timer first, including clicks on views that have no
        // branch below.
        DataUtils.cancelTimer(timer);

        if (clickedView == shoppingListButton)
        {
            logCategoryHeaderGAEvent("Shopping List");
            //shopping list or add to list item
            checkShoppingListAvailability(ShoppingListActivity.class);
        }
        else if (clickedView == addToListButton)
        {
            logCategoryHeaderGAEvent("Add UDF Item");
            checkShoppingListAvailability(AddTextItemActivity.class);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i)
    {
        super.onActivityResult(requestCode, resultCode, i);
        // Stays null for request codes other than the two scan types, so those results only reach
        // super.
        Fragment frag = null;

        switch (requestCode) {

            case SCAN_PRODUCTS_SKU:
                // Fragments are found by their simple class name, so they must have been added
                // with that tag to receive the result.
                frag = getSupportFragmentManager().findFragmentByTag(ShoppingMenuFragment.class.getSimpleName());
                break;
            case SCAN_FSN:
                frag = getSupportFragmentManager().findFragmentByTag(RegisterFragment.class.getSimpleName());
            default:
                break;
        }

        if( frag != null ){
            frag.onActivityResult( requestCode, resultCode, i );
        }
    }

    /*---------- Drawer listener relevant methods ----------*/
    /**
     * Keep track of any open/close events with the drawer via the drawer listener
     */
    @Override
    public void onDrawerClosed(View currentDrawer)
    {
        drawerToggle.onDrawerClosed(currentDrawer);
    }

    @Override
    public void onDrawerOpened(View currentDrawer)
    {
        // The planning menu is refreshed each time the drawer finishes opening, before the toggle
        // is told.
        refreshPlanningMenu();
        //be sure to pass the message on to the toggle
        drawerToggle.onDrawerOpened(currentDrawer);
        logCategoryHeaderGAEvent("Menu");
    }

    @Override
    public void onDrawerSlide(View currentDrawer, float slideOffset)
    {
        drawerToggle.onDrawerSlide(currentDrawer, slideOffset);
    }

    @Override
    public void onDrawerStateChanged(int newState)
    {
        drawerToggle.onDrawerStateChanged(newState);
    }

    @Override
    protected void onPause()
    {
        DataUtils.cancelTimer(timer);
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle icon with the drawer's restored open or closed state once the activity
        // is set up.
        if (drawerToggle != null)
        {
            drawerToggle.syncState();
        }
    }

    /*
     *  Configuration changes and menu selections are passed on to the drawer toggle.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button to open or close the drawer. Other items fall through
        // to super.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStop() {
        // Closing the drawer on stop means the activity comes back with it shut.
        if (mDrawer != null && showSplashIfNeeded()) {
            closeDrawer();
        }

        super.onStop();
    }

    @Override
    public void onScanRequested(int scanType)
    {
        // Only the two scan types start the camera scanner. Any other value skips scanning and
        // opens the product scan screen.
        if( scanType == SCAN_FSN || scanType == SCAN_PRODUCTS_SKU)
        {
            onCountLoaded( scanType );
        }
        else
        {
            onSuccess();
        }
    }
}
