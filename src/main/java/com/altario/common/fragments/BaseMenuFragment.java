/*
 * Builds a navigation menu from configuration and sends each tap to the screen or prompt it stands
 * for. setMenuItems turns each configuration entry and its retailer setting string into a
 * GenericMenuItem through buildMenuItem, and createMenuItemView inflates a row for an item and
 * tags the row with that item. onClick resets shared manager state, then handleMenuClick picks the
 * private open helper for the item's MenuEnum; each helper either launches an activity or records
 * a destination with SignInManager or StoreManager and shows a sign-in or store alert. onResume
 * uses that recorded menu and the "OnShop2Grow" preference to relabel the sign-in row and to
 * replay a pending S2G tap. onAttach must run first, because it caches resources and the scan
 * callback that later methods use without null checks.
 */
package com.altario.common.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.GenericMenuItem;
import com.altario.CircularData.p2g.data.GenericMenuItemConfiguration;
import com.altario.CircularData.p2g.data.enums.BrowserEnum;
import com.altario.CircularData.p2g.data.enums.MenuEnum;
import com.altario.CircularData.s2g.data.Category;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.common.activities.BaseActivity;
import com.altario.common.activities.NavigationActivity;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.activities.AboutActivity;
import com.altario.p2g.activities.BrowserActivity;
import com.altario.p2g.activities.CircularPageViewActivity;
import com.altario.p2g.activities.ClippedCouponsActivity;
import com.altario.p2g.activities.CouponListingActivity;
import com.altario.p2g.activities.FsnBarcodeActivity;
import com.altario.p2g.activities.HomeActivity;
import com.altario.p2g.activities.MyMixxActivity;
import com.altario.p2g.activities.ReceiptListingActivity;
import com.altario.p2g.activities.RecipesCategoriesActivity;
import com.altario.p2g.activities.RewardsPointsActivity;
import com.altario.p2g.activities.ShoppingListActivity;
import com.altario.p2g.activities.callback.ScanNavigationCallback;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.StoreManager;
import com.altario.p2g.business.UserManager;
import com.altario.s2g.activities.Cart;
import com.altario.s2g.activities.CategoriesBrowse;
import com.altario.s2g.activities.Lists;
import com.altario.s2g.activities.OrderListing;
import com.altario.s2g.activities.ProductListing;
import com.altario.s2g.activities.ProductSearch;
import com.altario.s2g.activities.S2GFeaturedActivity;
import com.altario.s2g.activities.StoreLocatorActivity;
import com.altario.s2g.activities.StoreLocatorModalActivity;
import com.altario.s2g.activities.UserDefined;
import com.altario.s2g.business.CategoryManager;
import com.altario.s2g.business.ProductManager;
import com.altario.s2g.business.ServicesApiEntryManager;
import com.altario.util.ActivityUtil;
import com.altario.util.BrowserUtils;
import com.altario.util.DataUtils;
import com.altario.util.TintUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The fragment that displays the listing of menu options
 */
public class BaseMenuFragment
        extends Fragment
        implements View.OnClickListener
{
    /**
     * Shared configuration singleton; setMenuItems reads retailer settings from it and onResume
     * reads the "SignOutEnabled" flag.
     */
    protected         ConfigurationManager configManager        = ConfigurationManager.getInstance();
    /**
     * Rebuilt from scratch by setMenuItems, one entry per configuration entry and in the same
     * order.
     */
    protected         List<GenericMenuItem> menuItems;
    /**
     * Created empty in onCreate; onResume walks these views and casts each tag to GenericMenuItem,
     * so every view added here needs a GenericMenuItem tag.
     */
    protected         List<View>           menuViews;
    /**
     * Passed as the category argument of the analytics event that onClick sends after each tap.
     */
    protected         String               categoryName         = "";
    /**
     * Holds the URL sent with the analytics event; onClick sets it from the "GroceryDeliveryURL"
     * app setting for grocery delivery and to an empty string for categories handled by the
     * default branch.
     */
    protected         String               menuUrl              = "";
    /**
     * Section name passed with the BI events for rewards and the mixx item in onClick.
     */
    protected         String               logSection           = "";
    /**
     * Cached in onAttach; openS2G, showS2GEntryAlert and createMenuItemView read it, so they need
     * the fragment to be attached.
     */
    protected         Resources            resources;
    /**
     * Used by createHeaderView; it is not assigned in this class, so it has to be set before
     * headers are created.
     */
    protected         LayoutInflater       layoutInflater;
    protected         View                 view;
    /**
     * App-wide preferences, fetched once when the fragment is constructed; they hold
     * "OnShop2Grow", "S2GAlertMessageCounter", "UserFSN", "PseudoStoreId" and "StoreId".
     */
    final             SharedPreferences    preferences          = DataUtils.getAppPreferences();
    /**
     * Menu entry of the host activity, read in onCreate from the intent extra that handleMenuClick
     * writes; onClick compares taps against it to close the drawer instead of reopening the
     * current screen.
     */
    private           MenuEnum             currentMenuItem;
    /**
     * Set in onAttach from the host activity; openScan calls it without a null check.
     */
    public            ScanNavigationCallback scanCallback;

    /**
     * Tags the bundle with a screen id of 1 before launching the recipe categories screen.
     */
    private void openRecipesCategories(Bundle arguments)
    {
        arguments.putInt("SCREEN_ID", 1);
        ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), RecipesCategoriesActivity.class, false, arguments, R.anim.slide_in_right, R.anim.slide_out_left, true);
    }

    /**
     * Opens the specials section in the app.
     *
     * @param args the bundle with the state data
     */
    private void openSpecials(Bundle args)
    {
        if (noStoreSelected())
        {
            StoreManager.getInstance().setDelegateClass(CircularPageViewActivity.class);
            ((BaseActivity) getActivity()).showPleaseSelectStoreAlert();
        }
        else
        {
            ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), CircularPageViewActivity.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
        }
    }

    /**
     * Rewards points need a signed-in user, detected by SignInManager holding an email. Without
     * one, RewardsPointsActivity is recorded with StoreManager before the sign-in alert is shown,
     * and the alert reuses the shopping-list message text.
     */
    private void openRewardsPoints(Bundle arguments)
    {
        if (!SignInManager.getInstance().hasUserEmail())
        {
            StoreManager.getInstance().setDelegateClass(RewardsPointsActivity.class);
            ((BaseActivity) getActivity()).showSignInMessageAlert(false, getString(R.string.signInAlert_shoppingList_noStore), true);
        }
        else
        {
            ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), RewardsPointsActivity.class, false, arguments, R.anim.slide_in_right, R.anim.slide_out_left, true);
        }
    }

    /**
     * Shares the app through an email intent, and first checks that some installed activity can
     * handle it.
     */
    private void tellFriend()
    {
        Intent intent = buildShareIntent();

        PackageManager packName = getActivity().getPackageManager();
        // queryIntentActivities lists the activities that can handle the intent; an empty list
        // means startActivity would fail with ActivityNotFoundException, so the else branch shows
        // a message dialog instead.
        List resolvedIntentActivities = packName.queryIntentActivities(intent, 0);

        if (!resolvedIntentActivities.isEmpty())
        {
            startActivity(intent);
        }
        else
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage(R.string.message_131);
            alert.setPositiveButton(R.string.alert_ok, null);
            alert.show();
        }
    }

    /**
     * Builds an ACTION_SEND intent whose "message/rfc822" type limits handlers to email clients.
     */
    private Intent buildShareIntent()
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("message/rfc822");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.more_friendEmail_title), getString(R.string.retailerConfig_chainName)));
        // The body template gets the chain name three times and the "AppStoreLink" app setting, in
        // that order, and Html.fromHtml turns the formatted HTML into styled text for the extra.
        shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(String.format(getString(R.string.more_friendEmail_body), getString(R.string.retailerConfig_chainName), getString(R.string.retailerConfig_chainName), ConfigurationManager.getInstance().getAppSetting("AppStoreLink"), getString(R.string.retailerConfig_chainName))));
        return shareIntent;
    }

    /**
     * Opens the user's list of receipts. If the user has not signed in, show list of reasons why signed in is required,
     * and allow them to sign in now if they wish.
     */
    private void openReceipts()
    {
        // A signed-in user goes straight to the receipts through the drawer. Otherwise
        // ReceiptListingActivity is recorded as SignInManager's target class before the sign-in
        // alert opens.
        if (SignInManager.getInstance().hasUserEmail())
        {
            ((NavigationActivity) getActivity()).launchActivityFromDrawer(ReceiptListingActivity.class);
        }
        else
        {
            SignInManager.getInstance().setTargetClass(ReceiptListingActivity.class);
            ((BaseActivity) getActivity()).showSignInMessageAlert(true, getString(R.string.signInAlert_receipts), false);
        }
    }

    /**
     * Opens a pharmacy activity.
     */
    private void openPharmacy()
    {
        // Logs the page view and then a data event; the screen name in the map matches the
        // page-view path, and the map also carries the retailer's "ChainID" setting.
        Logger.getInstance().logPageView("/general/RX/");

        Logger.getInstance().logData(new HashMap()
        {{
                put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
                put("KeyLotameScreenName", "/general/RX/");
                put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
            }});

        // getLaunchIntentForPackage returns null when no app with that package is installed, and
        // the store page for the same package is opened instead.
        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(ConfigurationManager.getInstance().getAppSetting("PharmacyIntentName"));

        if (intent == null)
        {
            BrowserUtils.openAppStorePage(getActivity(), ConfigurationManager.getInstance().getAppSetting("PharmacyIntentName"));
        }
        else
        {
            try
            {
                startActivity(intent);
            }
            catch (ActivityNotFoundException exception)
            {
                // A launch failure is only printed; the menu stays where it is and the user sees
                // no message.
                exception.printStackTrace();
            }
        }
    }

    /**
     * Opens the Sign In | Sign Out section in the app.
     */
    private void signInOrOut()
    {
        // With no signed-in user, HomeActivity is recorded as the target class and SIGN_IN_ITEM as
        // the menu before sign-in starts. A signed-in user is asked to confirm signing out in a
        // dialog that cannot be dismissed without choosing a button.
        if (!SignInManager.getInstance().hasUserEmail())
        {
            SignInManager.getInstance().setTargetClass(HomeActivity.class);
            SignInManager.getInstance().setMenu(MenuEnum.SIGN_IN_ITEM);
            ((BaseActivity) getActivity()).launchSignIn(null);
        }
        else
        {
            new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.message_signOut, getString(R.string.retailerConfig_appDisplayName)))
                                        .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                // Logs out first, so HomeActivity opens in the
                                                // signed-out state.
                                                UserManager.getInstance().logout();
                                                ActivityUtil.launchActivityWithAnimationAndFlags(getActivity(), HomeActivity.class, false, R.anim.slide_in_right, R.anim.slide_out_left, true);
                                            }
                                        })
                                        .setNegativeButton(R.string.alert_cancel, null)
                                        .setCancelable(false)
                                        .create()
                                        .show();
        }
    }

    /**
     * Opens the write a review section in the app.
     */
    private void writeReview()
    {
        Logger.getInstance().logPageView("/general/WriteaReview/");


        Logger.getInstance().logData(new HashMap()
        {{
                put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
                put("KeyLotameScreenName", "/general/WriteaReview/");
                put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
            }});

        // Opens the store page for this app's own package name.
        BrowserUtils.openAppStorePage(getActivity(), getActivity().getPackageName());
    }

    /**
     * Loads the menu icon from resources. If the menu item has a valid tint color,
     * the icon is tinted with it; a missing color is acceptable behavior.
     *
     * @param menuItem the menu item
     *
     * @return the drawable to display in the menu item
     */
    private Drawable loadMenuIcon(GenericMenuItem menuItem)
    {
        final Resources resources = getResources();
        final Drawable drawable = ResourcesCompat.getDrawable(resources, menuItem.getPrice(), getActivity().getTheme());

        if (TintUtils.hasTint(resources, menuItem.getPriority()))
        {
            return TintUtils.tint(drawable, resources.getColor(menuItem.getPriority()));
        }
        else
        {
            return drawable;
        }
    }

    /**
     * Shows the alert that fits entering the S2G section, or opens the S2G section directly.
     * @param args The bundle of data
     * @param builder The AlertDialog builder to use for constructing the alert dialog
     */
    private void showS2GEntryAlert(final Bundle args, final AlertDialog.Builder builder)
    {
        // This branch has to come before the isS2GEnabled check below: a store with a sister store
        // also fails isS2GEnabled, and it would otherwise get the "store doesn't support S2G"
        // alert instead of the sister store offer.
        if (isSisterStoreChange())
        {
            String message = String.format(getString(R.string.message_sisterStoreChange),
                    StoreManager.getInstance().getStoredCurrentStore().getName(),
                    StoreManager.getInstance().getStoredCurrentStore().getName());

            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Accepting the sister store offer sets the S2G flag and writes the current
                    // store's pseudo store id and store id to preferences before entering the
                    // section.
                    final SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("OnShop2Grow", true);
                    editor.putString("PseudoStoreId", StoreManager.getInstance().getCurrentStore().getPseudoStoreId());
                    editor.putString("StoreId", StoreManager.getInstance().getCurrentStore().getStoreId());
                    editor.apply();
                    // A new bundle is built here, so only "menuVisible" reaches
                    // S2GFeaturedActivity, not the clicked-menu extra from the caller's bundle.
                    Bundle args = new Bundle();
                    args.putBoolean("menuVisible", true);
                    ActivityUtil.launchActivityWithBundleAnimationAndFlags(
                            getActivity(), S2GFeaturedActivity.class, false,
                            args, R.anim.slide_in_right, R.anim.slide_out_left, true);
                }
            };

            builder.setMessage(message)
                    .setPositiveButton(resources.getString(R.string.alert_yes), positiveListener)
                    .setNegativeButton(resources.getString(R.string.alert_no), null);
            builder.show();
        }
        else if (!StoreManager.getInstance().getCurrentStore().isS2GEnabled())
        {
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    // S2G_ITEM is recorded as the menu before the modal store locator opens;
                    // onResume replays an S2G tap on HomeActivity while that value stays set.
                    SignInManager.getInstance().setMenu(MenuEnum.S2G_ITEM);
                    ActivityUtil.launchActivityWithAnimationAndFlags(getActivity(),
                            StoreLocatorModalActivity.class, false,
                            R.anim.slide_in_right, R.anim.slide_out_left, true);
                }
            };

            builder.setMessage(getString(R.string.message_storeDoesntSupportS2G))
                    .setPositiveButton(getString(R.string.alert_storeLocator), positiveListener)
                    .setNegativeButton(getString(R.string.alert_cancel), null);
            builder.show();
        }
        else if (shouldShowS2GAlert())
        {
            // The counter goes up each time the entry alert is shown, before the user answers.
            // Starting from 0, the alert shows at counts 0 through 4, five times in all; after
            // that shouldShowS2GAlert is false and the last branch enters directly.
            int alertMessageCount = preferences.getInt("S2GAlertMessageCounter", 0);
            preferences.edit().putInt("S2GAlertMessageCounter", alertMessageCount + 1).apply();
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    preferences.edit().putBoolean("OnShop2Grow", true).apply();
                    Bundle args = new Bundle();
                    args.putBoolean("menuVisible", true);
                    ActivityUtil.launchActivityWithBundleAnimationAndFlags(
                            getActivity(), S2GFeaturedActivity.class, false,
                            args, R.anim.slide_in_right, R.anim.slide_out_left, true);
                }
            };

            builder.setMessage(getString(R.string.message_enterS2GSection))
                    .setPositiveButton(resources.getString(R.string.alert_yes), positiveListener)
                    .setNegativeButton(resources.getString(R.string.alert_no), null);
            builder.show();
        }
        else
        {
            // No alert is needed: the flag is set and the caller's bundle, including the
            // clicked-menu extra, is passed on with "menuVisible" added.
            preferences.edit().putBoolean("OnShop2Grow", true).apply();
            args.putBoolean("menuVisible", true);
            ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(),
                    S2GFeaturedActivity.class, false,
            args, R.anim.slide_in_right, R.anim.slide_out_left, true);
        }
    }

    /**
     * Whether to show the S2G entry alert to the user - the stored counter of previous showings must not
     * exceed 4 for it to be shown.
     * @return flag determining whether to show the S2G entry alert to the user
     */
    private boolean shouldShowS2GAlert()
    {
        // Example: a stored count of 4 returns true and the alert raises it to 5; the next call
        // reads 5 and returns false.
        return preferences.getInt("S2GAlertMessageCounter", 0) <= 4;
    }

    /**
     * Opens the Foursquare section in the app.
     */
    private void openFoursquare()
    {
        // Same logging pattern as the pharmacy item, then the fixed package is launched if
        // installed, or its store page is opened when getLaunchIntentForPackage returns null.
        Logger.getInstance().logPageView("/general/foursquare/");

        Logger.getInstance().logData(new HashMap()
        {{
            put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
            put("KeyLotameScreenName", "/general/foursquare/");
            put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        }});

        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.joelapenna.foursquared");

        if (intent == null)
        {
            BrowserUtils.openAppStorePage(getActivity(), "com.joelapenna.foursquared");
        }
        else
        {
            startActivity(intent);
        }
    }
    /**
     * Returns true when the current store does not support S2G itself but has a sister store.
     * @return true if the S2G section has to be entered through the sister store
     */
    private boolean isSisterStoreChange()
    {
        // Dereferences the current store, so callers must have ruled out a null store; openS2G
        // does this before showS2GEntryAlert calls here.
        return !StoreManager.getInstance().getCurrentStore().isS2GEnabled()
                && StoreManager.getInstance().getCurrentStore().hasSisterStore();
    }

    /**
     * A null current store from StoreManager counts as no store selected.
     */
    private boolean noStoreSelected()
    {
        return StoreManager.getInstance().getCurrentStore() == null;
    }

    /**
     * True only when there is neither a store nor a signed-in email, so openS2G can show the
     * combined prompt before the two single checks.
     */
    private boolean notSignedInAndNoStore()
    {
        return noStoreSelected() && !SignInManager.getInstance().hasUserEmail();
    }

    /**
     * Opens the Twitter section in the app.
     *
     * @param args the bundle with the state data
     */
    private void openTwitter(Bundle args)
    {
        // The BrowserEnum under "browser.Page" is what tells the launched BrowserActivity bundle
        // which page this is; the other browser helpers follow the same pattern.
        args.putSerializable("browser.Page", BrowserEnum.TWITTER_ITEM);

        ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), BrowserActivity.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
    }

    /**
     * Opens the Facebook section in the app.
     *
     * @param args the bundle with the state data
     */
    private void openFacebook(Bundle args)
    {
        args.putSerializable("browser.Page", BrowserEnum.FACEBOOK_ITEM);

        ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), BrowserActivity.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
    }

    private void openBlog(Bundle args)
    {
        Logger.getInstance().logPageView("/general/blog/");

        args.putSerializable("browser.Page", BrowserEnum.MARKET_MIXX);

        // Uses the launch variant without the trailing flag argument that most other entries pass.
        ActivityUtil.launchActivityWithBundleAnimation(getActivity(), BrowserActivity.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openPastPurchases(Bundle args)
    {
        // An empty Category goes to CategoryManager before the listing opens; the bundle carries
        // the service URL for the "list.past-purchases" key and the content type "PastPurchases".
        CategoryManager.getInstance().setCategory(new Category());

        args.putString("Url", DataUtils.getServiceUrl("list.past-purchases"));
        args.putString("ActivityContent", "PastPurchases");

        ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), ProductListing.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
    }

    private void openCategories(Bundle args)
    {
        // CategoriesBrowse serves two menu entries, told apart by the "ActivityContent" value:
        // "Categories" here and "CategoriesSpecials" below.
        args.putString("ActivityContent", "Categories");
        ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), CategoriesBrowse.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
    }

    private void openCategoriesSpecials(Bundle args)
    {
        args.putString("ActivityContent", "CategoriesSpecials");
        ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), CategoriesBrowse.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
    }

    private void openCart(Bundle args)
    {
        // Marks the cart as opened from the slide menu through "ActivityStartMode".
        args.putString("ActivityStartMode", "FromSlideMenu");
        ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), Cart.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
    }

    private void openS2G(final Bundle args)
    {
        // HomeActivity is recorded as the delegate class before any of the checks below, so it is
        // set whichever branch runs.
        StoreManager.getInstance().setDelegateClass(HomeActivity.class);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The builder is created non-cancelable and handed to showS2GEntryAlert, so any alert it
        // builds needs a button press to close.
        builder.setCancelable(false);

        if (notSignedInAndNoStore())
        {
            // S2G_ITEM is recorded before the sign-in prompt; after sign-in, onResume on
            // HomeActivity replays the S2G tap so the user lands back in this flow.
            SignInManager.getInstance().setMenu(MenuEnum.S2G_ITEM);
            ((BaseActivity) getActivity()).showSignInMessageAlert(false, resources.getString(R.string.signInAlert_shoppingList_noStore), true);
        }
        else if (!SignInManager.getInstance().hasUserEmail())
        {
            SignInManager.getInstance().setMenu(MenuEnum.S2G_ITEM);
            ((BaseActivity) getActivity()).showSignInMessageAlert(false, resources.getString(R.string.signInAlert_shoppingList_withStore), false);
        }
        else if (noStoreSelected())
        {
            ((BaseActivity) getActivity()).showPleaseSelectStoreAlert();
        }
        else
        {
            // Reached only with a signed-in user and a non-null store, which showS2GEntryAlert
            // relies on.
            showS2GEntryAlert(args, builder);
        }
    }

    private void openYoutube(Bundle args)
    {
        Logger.getInstance().logPageView("/general/youtube/");

        Logger.getInstance().logData(new HashMap()
        {{
                put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
                put("KeyLotameScreenName", "/general/youtube/");
                put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
            }});

        args.putSerializable("browser.Page", BrowserEnum.YOUTUBE_ITEM);

        ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), BrowserActivity.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
    }

    private void openPinterest(Bundle args)
    {
        Logger.getInstance().logPageView("/general/pinterest/");

        Logger.getInstance().logData(new HashMap()
        {{
                put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
                put("KeyLotameScreenName", "/general/pinterest/");
                put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
            }});

        args.putSerializable("browser.Page", BrowserEnum.PINTEREST_ITEM);

        ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), BrowserActivity.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
    }

    private void openScan(Bundle args)
    {
        // The bundle is ignored; the request goes to the host activity's ScanNavigationCallback
        // with -1.
        scanCallback.onScanRequested(-1);
    }

    private void openInstagram(Bundle args)
    {
        Logger.getInstance().logPageView("/general/Instagram/");

        Logger.getInstance().logData(new HashMap()
        {{
                put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
                put("KeyLotameScreenName", "/general/Instagram/");
                put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
            }});

        args.putSerializable("browser.Page", BrowserEnum.INSTAGRAM_ITEM);

        ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), BrowserActivity.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
    }

    private void openCalendarOfEvents(Bundle args)
    {
        args.putSerializable("browser.Page", BrowserEnum.CALENDAR_OF_EVENTS_ITEM);

        ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), BrowserActivity.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
    }

    private void openFsnBarcode(final Bundle args)
    {
        // A non-blank "UserFSN" preference opens the barcode screen. Without one,
        // FsnBarcodeActivity is recorded as the sign-in target and the card sign-in alert is
        // shown.
        String fsn = preferences.getString("UserFSN", "");
        if (!DataUtils.isBlank(fsn))
        {
            ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), FsnBarcodeActivity.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
        }
        else
        {
            SignInManager.getInstance().setTargetClass(FsnBarcodeActivity.class);
            ((BaseActivity) getActivity()).showSignInMessageAlert(false, getString(R.string.signInAlert_card), false);
        }
    }

    /**
     * Creates the view for this menu entry.
     *
     * @param menuItem the menu item associated with this view
     * @param inflater the inflater
     * @param color    the text color of the entry
     *
     * @return the view for this menu entry
     */
    protected View createMenuItemView(final GenericMenuItem menuItem, final LayoutInflater inflater, int color)
    {
        View menuItemView;

        // The scan-and-search entry gets its own row layout; both the scan button and the search
        // field send clicks to this fragment's onClick, and the item's icon is set on the scan
        // button.
        if (menuItem.getCategory() == MenuEnum.SCAN_AND_SEARCH_BUTTON)
        {
            menuItemView = inflater.inflate(R.layout.s2g_slide_scan_and_search_row, null);

            final ImageButton scanButton = (ImageButton) menuItemView.findViewById(R.id.slide_home_btn_scan);
            final EditText searchEditText = (EditText) menuItemView.findViewById(R.id.slide_home_row_search_btn);

            scanButton.setOnClickListener(this);
            searchEditText.setOnClickListener(this);

            scanButton.setImageDrawable(loadMenuIcon(menuItem));
        }
        else
        {
            menuItemView = inflater.inflate(R.layout.common_item_drawer, null);

            final ImageView image = (ImageView) menuItemView.findViewById(R.id.slide_menu_entry_image);
            image.setImageDrawable(loadMenuIcon(menuItem));

            final TextView text = (TextView) menuItemView.findViewById(R.id.slide_menu_entry_text);
            // Labels are parsed as HTML, so markup in the configured label is rendered rather than
            // shown as text.
            text.setText(Html.fromHtml(menuItem.getLabel()));
            text.setTextColor(color);

            // Indent the icon of enabled menu items.
            if (menuItem.isEnabled())
            {
                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
                params.leftMargin = resources.getDimensionPixelSize(R.dimen.menu_row_divider_marginLeft);
                image.setLayoutParams(params);
            }
        }

        // The tag carries the item to onClick and onResume, which read it back with getTag; the
        // view id is the configured position.
        menuItemView.setTag(menuItem);
        menuItemView.setId(menuItem.getPosition());

        return menuItemView;
    }

    /**
     * Creates the header view for the respective section of the menu.
     *
     * @param name the name of the section
     *
     * @return the header view for the respective section
     */
    protected TextView createHeaderView(String name)
    {
        // The header layout's root must be a TextView for this cast to work.
        TextView textView = (TextView) layoutInflater.inflate(R.layout.common_menu_header_section, null);
        textView.setText(name);

        return textView;
    }

    /**
     * This text property is a semicolon delimited list of four items.
     * Each item corresponds to one of the GenericMenuItem properties (in the listed order):
     * <ol>
     * <li>id</li>
     * <li>count</li>
     * <li>selected</li>
     * <li>enabled (controls whether there is an indentation of the slide menu icon)</li>
     * </ol>
     *
     * @param rawPreferences the semicolon delimited text
     * @param configItem     the generic menu item configuration
     *
     * @return one of the menu items to add to the slide menu
     */
    protected GenericMenuItem buildMenuItem(String rawPreferences, GenericMenuItemConfiguration configItem)
    {
        // The five copied configuration values are set whatever the preference text holds; when
        // DataUtils.isBlank reports it blank, id, count, selected and enabled stay at their
        // defaults.
        GenericMenuItem result = new GenericMenuItem();
        result.setCategory(configItem.getCategory());
        result.setPrice(configItem.getPrice());
        result.setLabel(configItem.getLabel());
        result.setPosition(configItem.getPosition());
        result.setPriority(configItem.getPriority());

        if (!DataUtils.isBlank(rawPreferences))
        {
            StringTokenizer preferencesReader = new StringTokenizer(rawPreferences, ";");
            String          token;
            int             tokenPosition = 0;

            while (preferencesReader.hasMoreTokens())
            {
                token = preferencesReader.nextToken();

                switch (tokenPosition)
                {
                    case 0:
                        result.setId(Integer.parseInt(token));
                        break;

                    case 1:
                        result.setCount(Integer.parseInt(token));
                        break;

                    case 2:
                        // Only the exact value 1 turns the flag on; 0 or any other number leaves
                        // the default.
                        if (Integer.parseInt(token) == 1)
                        {
                            result.setSelected(true);
                        }

                        break;

                    case 3:
                        if (Integer.parseInt(token) == 1)
                        {
                            result.setEnabled(true);
                        }

                        break;
                }

                tokenPosition++;
            }
        }

        return result;
    }

    @Override public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Resources are cached here, before any menu code that reads the resources field runs.
        resources = getResources();

        if (activity instanceof ScanNavigationCallback)
        {
            scanCallback = (ScanNavigationCallback) activity;
        }
        else
        {
            // Failing here at attach time lets openScan call scanCallback without checking for
            // null.
            throw new IllegalStateException("you must implement ScanNavigationCallback to attach this Fragment to your Activity.");
        }
    }

    /**
     * Each call builds a new bundle with the category under "Menu Item Clicked", the same key
     * onCreate reads from the host intent, so the launched screen can tell which entry opened it.
     * Categories with no case fall to the default and do nothing.
     */
    public void handleMenuClick(MenuEnum category)
    {
        final Bundle args = new Bundle();
        args.putSerializable("Menu Item Clicked", category);
        switch (category)
        {
            case S2G_ITEM:
                openS2G(args);
                break;

            case SIGN_IN_ITEM:
                signInOrOut();
                break;
            case GROCERY_DELIVERY:
                openGroceryDelivery(args);
                break;
            // REWARDS_ITEM and MY_MIXX both go to MyMixxActivity through the host's shopping-list
            // availability check.
            case REWARDS_ITEM:
                ((NavigationActivity) getActivity()).checkShoppingListAvailability(MyMixxActivity.class);
                break;
            case MY_MIXX:
                ((NavigationActivity) getActivity()).checkShoppingListAvailability(MyMixxActivity.class);
                break;
            case HOME_ITEM:
                ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), HomeActivity.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
                break;
            case SHOPPING_LIST_ITEM:
                ((NavigationActivity) getActivity()).checkShoppingListAvailability(ShoppingListActivity.class);
                break;
            case YOUR_POINTS_ITEM:
                openRewardsPoints(args);
                break;
            case COUPONS_ITEM:
                ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), CouponListingActivity.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
                break;
            case SPECIAL_ITEM:
                openSpecials(args);
                break;
            case RECIPES_ITEM:
                openRecipesCategories(args);
                break;
            case FOURSQUARE_ITEM:
                openFoursquare();
                break;
            case WRITE_A_REVIEW:
                writeReview();
                break;
            case TY_CARD_ITEM:
                openFsnBarcode(args);
                break;
            case FACEBOOK_LIKE_ITEM:
                openFacebook(args);
                break;
            case TWITTER_ITEM:
                openTwitter(args);
                break;
            case LOCATOR_ITEM:
                ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), StoreLocatorActivity.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
                break;
            case ABOUT_ITEM:
                ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), AboutActivity.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
                break;
            case PHARMACY_ITEM:
                openPharmacy();
                break;
            case EDIT_PREFERENCES_ITEM:
                Logger.getInstance().logPageView("/general/EditPreferences/");
                // When Facebook sign-in is enabled, the "EditPreferencesURL" setting is handed to
                // openUrlIfHandled; otherwise the preferences page opens in BrowserActivity.
                if (UserManager.getInstance().isFacebookSignInEnabled())
                {
                    ActivityUtil.openUrlIfHandled((Context) getActivity(), ConfigurationManager.getInstance().getAppSetting("EditPreferencesURL"));
                }
                else
                {
                    args.putSerializable("browser.Page", BrowserEnum.EDIT_PREFERENCES_ITEM);
                    ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), BrowserActivity.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
                }
                break;
            case CIRCULAR_PAGE_VIEW_ITEM:
                // Unlike the other launches here, this one passes true as the third argument.
                ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), CircularPageViewActivity.class, true, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
                break;
            case RECEIPT_ITEM:
                openReceipts();
                break;
            case CLIPPED_COUPONS:
                ((NavigationActivity) getActivity()).checkShoppingListAvailability(ClippedCouponsActivity.class);
                break;
            case INSTAGRAM_ITEM:
                openInstagram(args);
                break;
            // The scan-to-list and QR reader entries both go through openScan, so the host
            // callback gets the same request for either.
            case SCAN_TO_LIST_ITEM:
                openScan(args);
                break;
            case CALENDAR_OF_EVENTS_ITEM:
                openCalendarOfEvents(args);
                break;
            case QR_CODE_READER_ITEM:
                openScan(args);
                break;
            case PINTEREST_ITEM:
                openPinterest(args);
                break;
            case YOUTUBE_ITEM:
                openYoutube(args);
                break;
            case TELL_FRIEND:
                Logger.getInstance().logPageView("/general/TellAFriend/");
                tellFriend();
                break;
            case MAIN_MENU:
                ((BaseActivity) getActivity()).showP2GNavigationAlert();
                break;
            case CART:
                openCart(args);
                break;
            case BROWSE_SPECIALS:
                openCategoriesSpecials(args);
                break;
            case MY_LISTS:
                ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), Lists.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
                break;
            case BROWSE_CATEGORIES:
                openCategories(args);
                break;
            case CANT_FIND_IT:
                ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), UserDefined.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
                break;
            case PAST_PURCHASES:
                openPastPurchases(args);
                break;
            case ORDERS:
                ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), OrderListing.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
                break;
            case S2G_HOME_ITEM:
                ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), S2GFeaturedActivity.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
                break;
            case BLOG_ITEM:
                openBlog(args);
                break;
            case SEARCH:
                ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), ProductSearch.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
                break;
            case GIFT_CARDS_ITEM:
                openGiftCards(args);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds menuItems in the order given: for each configuration entry, the retailer setting
     * stored under its setting key is parsed by buildMenuItem. Every element must be a
     * GenericMenuItemConfiguration, or the cast throws ClassCastException. No sorting happens
     * here.
     */
    public void setMenuItems(ArrayList menuItemsToUse)
    {
        String              preferenceValue;
        GenericMenuItem     menuItem;

        menuItems = new ArrayList();

        Iterator   buttonIterator   = menuItemsToUse.iterator();
        GenericMenuItemConfiguration readItem;

        while(buttonIterator.hasNext())
        {
            readItem       = (GenericMenuItemConfiguration) buttonIterator.next();
            preferenceValue = configManager.getRetailerSetting(readItem.getSettingKey());
            menuItem        = buildMenuItem(preferenceValue, readItem);

            menuItems.add(menuItem);
        }
    }

    /**
     * Orders the items by ascending count, the second token of the preference string.
     */
    protected void sortByPriority(List items)
    {
        Collections.sort(items, new java.util.Comparator()
                         {
                             public int compare(Object lhs, Object rhs)
                             {
                                 return ((GenericMenuItem) lhs).getCount() < ((GenericMenuItem) rhs).getCount() ? -1 : 1;
                             }
                         }
        );
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // menuViews has to exist before onResume walks it.
        menuViews = new ArrayList();
        final Intent receivedIntent = getActivity().getIntent();
        // The host activity's own "Menu Item Clicked" extra marks which entry this screen belongs
        // to; it is null when the intent has no such extra.
        currentMenuItem = (MenuEnum) receivedIntent.getSerializableExtra("Menu Item Clicked");
    }

    /**
     * Orders the items by ascending id, the first token of the preference string.
     */
    protected void sortByIndex(List items)
    {
        Collections.sort(items, new java.util.Comparator()
                         {
                             public int compare(Object lhs, Object rhs)
                             {
                                 return ((GenericMenuItem) lhs).getId() < ((GenericMenuItem) rhs).getId() ? -1 : 1;
                             }
                         }
        );
    }

    protected void openGroceryDelivery(Bundle args)
    {
        args.putSerializable("browser.Page", BrowserEnum.GROCERY_LINK);

        ActivityUtil.launchActivityWithBundleAnimation(getActivity(), BrowserActivity.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Opens the gift cards section in the app.
     *
     */
    public void openGiftCards(Bundle args)
    {
        args.putSerializable("browser.Page", BrowserEnum.GIFT_CARD_ITEM);

        ActivityUtil.launchActivityWithBundleAnimationAndFlags(getActivity(), BrowserActivity.class, false, args, R.anim.slide_in_right, R.anim.slide_out_left, true);
    }

    @Override public void onClick(View v)  // click listener for menu items
    {
        // These resets run before handleMenuClick, so the target class, delegate class and menu
        // values that the open helpers record survive this tap. The logged-in flag, product data,
        // pending API calls and last web request are cleared on every tap, even when the tag turns
        // out to be null.
        SignInManager.getInstance().setTargetClass(null);
        StoreManager.getInstance().setDelegateClass(null);
        ProductManager.getInstance().clearAll();
        SignInManager.getInstance().setLoggedIn(false);
        ServicesApiEntryManager.getInstance().clearPendingCalls();
        VolleyWebServiceManager.getInstance().setLastRequest(null);
        GenericMenuItem clickedMenuItem = (GenericMenuItem) v.getTag();

        if (clickedMenuItem != null)
        {
            MenuEnum category = clickedMenuItem.getCategory();
            // Tapping the entry of the current screen only closes the drawer; no screen opens and
            // no analytics event is logged.
            if (currentMenuItem == category)
            {
                // close the drawer if they clicked a menu item for the activity they are currently on.
                ((NavigationActivity) getActivity()).closeDrawer();
            }
            else
            {
                handleMenuClick(category);
                String                               label              = null;

                // After routing, the analytics label and URL are chosen. Grocery delivery gets a
                // fixed label and its configured URL, the default branch clears the URL and uses
                // the label as plain text, and rewards and the mixx item also log a BI event with
                // logSection.
                switch (category)
                {
                    case GROCERY_DELIVERY:
                        menuUrl = ConfigurationManager.getInstance().getAppSetting("GroceryDeliveryURL");
                        label   = "GroceryDelivery";

                        break;
                    case REWARDS_ITEM:
                        ((BaseActivity) getActivity()).logMenuBIEvent(LoggerEventId.REWARDS_SELECTED, logSection);
                        label = Html.fromHtml(clickedMenuItem.getLabel()).toString();
                        break;
                    case MY_MIXX:
                        ((BaseActivity) getActivity()).logMenuBIEvent(LoggerEventId.MY_MYXX_SELECTED, logSection);
                        break;
                    default:
                        menuUrl = "";
                        label   = Html.fromHtml(clickedMenuItem.getLabel()).toString();
                        break;
                }
                ((BaseActivity) getActivity()).logCategoryMenuGAEvent(categoryName, label, menuUrl);
            }
        }
    }

    @Override public void onResume()
    {
        super.onResume();

        // Only update the sign in and S2G menu items once the S2G flag is set or the user is signed in.
        if (preferences.getBoolean("OnShop2Grow", false) || SignInManager.getInstance().hasUserEmail())
        {
            for (View view : (List<View>) menuViews)
            {
                GenericMenuItem menuItem = (GenericMenuItem) view.getTag();

                if (menuItem.getCategory() == MenuEnum.SIGN_IN_ITEM)
                {
                    // With the "SignOutEnabled" flag off, the row is hidden instead of being
                    // relabelled to the sign-out text.
                    if (!configManager.getAppFlag("SignOutEnabled"))
                    {
                        view.setVisibility(View.GONE);
                    }
                    else
                    {
                        TextView signInText    = (TextView) view.findViewById(R.id.slide_menu_entry_text);
                        signInText.setText(getString(R.string.homeScreen_signOut_text));
                    }
                    // This clears the recorded menu, except an S2G menu, which the switch below reads.
                    if (SignInManager.getInstance().getMenu() != MenuEnum.S2G_ITEM)
                    {
                        SignInManager.getInstance().setMenu(null);
                    }
                    break;
                }
            }
            if (SignInManager.getInstance().getMenu() != null)
            {
                switch (SignInManager.getInstance().getMenu())
                {
                    case S2G_ITEM:
                        for (View view : (List<View>) menuViews)
                        {
                            GenericMenuItem menuItem = (GenericMenuItem) view.getTag();

                            // The replay only happens on HomeActivity, and menu is cleared right
                            // after the first S2G row is tapped, so the tap is replayed once. If
                            // no such row exists or the host is another activity, the recorded
                            // menu stays for a later resume.
                            if (menuItem.getCategory() == MenuEnum.S2G_ITEM && getActivity() instanceof HomeActivity)
                            {
                                view.performClick();
                                SignInManager.getInstance().setMenu(null);
                                break;
                            }
                        }
                        break;
                }
            }
        }
    }
}
