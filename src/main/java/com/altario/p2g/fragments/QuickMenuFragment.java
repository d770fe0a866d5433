/*
 * Builds the home screen's quick menu as a vertical list of tappable rows. buildQuickMenuItems
 * assembles item configurations, some always present and others only when an app setting is
 * non-blank or a flag allows them, and passes them to the inherited setMenuItems. onCreateView
 * then sorts the inherited menuItems, skips entries whose count is zero, and adds one row per
 * remaining entry, each clicking back into onClick. The overridden open methods and onClick stamp
 * a home-menu source or logging context before deferring to the base class.
 */
package com.altario.p2g.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.GenericMenuItem;
import com.altario.CircularData.p2g.data.GenericMenuItemConfiguration;
import com.altario.CircularData.p2g.data.enums.MenuEnum;
import com.altario.common.fragments.BaseMenuFragment;
import com.altario.util.DataUtils;

import java.util.ArrayList;

/**
 * Quick-menu variant of the shared menu fragment; all item behaviour beyond building, laying out
 * and tagging clicks comes from BaseMenuFragment.
 */
public class QuickMenuFragment extends BaseMenuFragment {

    /**
     * Adds candidate items in a fixed order: coupons, points, weekly ad, recipes, gift cards,
     * shopping list, rewards, store locator, social page, grocery delivery, pharmacy, scan to
     * list, events calendar, check-in and shop online. Seven are unconditional and seven are gated
     * on configuration, so the list holds between 7 and 14 entries. For example, a build whose
     * only extra setting is a non-blank CircularServiceURL yields 8 items. The added order is not
     * the shown order, because onCreateView sorts the list before drawing it.
     */
    private void buildQuickMenuItems() {

        // Raw local list, built fresh on each call, so repeated calls do not pile up duplicates
        // here.
        ArrayList menuItems = new ArrayList<>();

        // Each configuration takes a string key, a label, an icon, an icon colour, the MenuEnum
        // that identifies the item and, for most items, a layout id.
        GenericMenuItemConfiguration couponsMenuItem = new GenericMenuItemConfiguration(
                "Home_P2G_CouponsPosition",
                getString(R.string.homeScreen_coupons_text), R.drawable.brandable_icon_main_coupons,
                R.color.branded_quick_menu_icon, MenuEnum.COUPONS_ITEM, R.id.home_coupons_relativeLayout
        );

        menuItems.add(couponsMenuItem);

        GenericMenuItemConfiguration yourPointsMenuItem = new GenericMenuItemConfiguration(
                "Home_P2G_RewardsPointsPosition",
                getString(R.string.homeScreen_rewards_text), R.drawable.brandable_icon_main_your_points,
                R.color.brookshires_yourpoints_icon, MenuEnum.YOUR_POINTS_ITEM, R.id.home_yourpoints_relativeLayout
        );

        menuItems.add(yourPointsMenuItem);

        // The weekly ad entry appears only when a circular service URL is configured, since a
        // blank setting leaves it nothing to open.
        if (!DataUtils.isBlank(ConfigurationManager.getInstance().getAppSetting("CircularServiceURL"))) {
            GenericMenuItemConfiguration circularMenuItem = new GenericMenuItemConfiguration(
                    "Home_P2G_CircularsPosition",
                    getString(R.string.homeScreen_specials_text), R.drawable.brandable_icon_main_weekly_ad,
                    R.color.branded_quick_menu_icon, MenuEnum.SPECIAL_ITEM, R.id.home_weeklyAd_relativeLayout
            );
            menuItems.add(circularMenuItem);
        }

        GenericMenuItemConfiguration recipesMenuItem = new GenericMenuItemConfiguration(
                "Home_P2G_RecipesPosition",
                getString(R.string.homeScreen_recipes_text), R.drawable.brandable_icon_main_recipes,
                R.color.branded_quick_menu_icon, MenuEnum.RECIPES_ITEM, R.id.home_recipes_relativeLayout
        );

        menuItems.add(recipesMenuItem);


        // Uses the constructor form without a layout id, unlike the other items, and is gated on a
        // non-blank gift card URL.
        if (!DataUtils.isBlank(ConfigurationManager.getInstance().getAppSetting("GiftCardsURL"))) {
            GenericMenuItemConfiguration giftCardsMenuItem = new GenericMenuItemConfiguration(
                    "Home_P2G_GiftCards",
                    getString(R.string.homeScreen_giftCards_text), R.drawable.brandable_icon_main_gift_cards,
                    R.color.branded_quick_menu_icon, MenuEnum.GIFT_CARDS_ITEM
            );
            menuItems.add(giftCardsMenuItem);
        }

        GenericMenuItemConfiguration shoppingListMenuItem = new GenericMenuItemConfiguration(
                "Home_P2G_ShoppingListPosition",
                getString(R.string.homeScreen_shoppingList_test_simple), R.drawable.brandable_icon_main_shopping_list,
                R.color.branded_quick_menu_icon, MenuEnum.SHOPPING_LIST_ITEM, R.id.home_shoppingList_relativeLayout
        );

        menuItems.add(shoppingListMenuItem);


        // The label comes from the RewardsNavigationText setting itself rather than a string
        // resource, so that one setting both enables the item and names it.
        if (!DataUtils.isBlank(ConfigurationManager.getInstance().getAppSetting("RewardsNavigationText"))) {
            GenericMenuItemConfiguration rewardsMenuItem = new GenericMenuItemConfiguration(
                    "Home_P2G_RewardsPosition",
                    ConfigurationManager.getInstance().getAppSetting("RewardsNavigationText"), R.drawable.brandable_icon_quickmenu_gas_station,
                    R.color.branded_quick_menu_icon, MenuEnum.REWARDS_ITEM, R.id.home_rewards_relativeLayout
            );
            menuItems.add(rewardsMenuItem);
        }

        GenericMenuItemConfiguration storeLocatorMenuItem = new GenericMenuItemConfiguration(
                "Home_P2G_StoreLocatorPosition",
                getString(R.string.homeScreen_locator_text), R.drawable.brandable_icon_quickmenu_store_locator,
                R.color.branded_quick_menu_icon, MenuEnum.LOCATOR_ITEM, R.id.home_storeLocator_relativeLayout
        );

        menuItems.add(storeLocatorMenuItem);

        GenericMenuItemConfiguration facebookMenuItem = new GenericMenuItemConfiguration(
                "Home_P2G_FacebookPosition",
                getString(R.string.homeScreen_facebook_text), R.drawable.brandable_icon_main_facebook,
                R.color.branded_quick_menu_icon, MenuEnum.FACEBOOK_LIKE_ITEM, R.id.home_facebook_relativeLayout
        );

        menuItems.add(facebookMenuItem);

        // Checks the setting through the inherited configManager rather than the singleton, and
        // tints the icon with the drawer colour instead of the quick-menu colour.
        if (configManager.isAppSettingNonBlank("GroceryDeliveryURL")) {
            GenericMenuItemConfiguration groceryDeliveryItem = new GenericMenuItemConfiguration(
                    "Home_P2G_GroceryDeliveryPosition",
                    getString(R.string.homeScreen_grocery_delivery_text), R.drawable.brandable_icon_main_grocery_delivery,
                    R.color.branded_drawer_icon, MenuEnum.GROCERY_DELIVERY, R.id.home_grocery_delivery_relativeLayout
            );

            menuItems.add(groceryDeliveryItem);
        }

        if (!DataUtils.isBlank(ConfigurationManager.getInstance().getAppSetting("PharmacyIntentName"))) {

            GenericMenuItemConfiguration pharmacyMenuItem = new GenericMenuItemConfiguration(
                    "Home_P2G_PharmacyPosition",
                    getString(R.string.homeScreen_pharmacy_text), R.drawable.brandable_icon_main_pharmacy,
                    R.color.branded_quick_menu_icon, MenuEnum.PHARMACY_ITEM, R.id.home_pharmacy_relativeLayout
            );

            menuItems.add(pharmacyMenuItem);
        }


        GenericMenuItemConfiguration scanToListMenuItem = new GenericMenuItemConfiguration(
                "Home_P2G_ScanToListPosition",
                getString(R.string.homeScreen_scanToList_text), R.drawable.brandable_icon_main_scan_to_list,
                R.color.branded_quick_menu_icon, MenuEnum.SCAN_TO_LIST_ITEM, R.id.home_scan_relativeLayout
        );

        menuItems.add(scanToListMenuItem);

        if (!DataUtils.isBlank(ConfigurationManager.getInstance().getAppSetting("CalendarOfEventsURL"))) {
            GenericMenuItemConfiguration calendarOfEventsMenuItem = new GenericMenuItemConfiguration(
                    "Home_P2G_CalendarOfEvents",
                    getString(R.string.homeScreen_calendarOfEvents_text), R.drawable.brandable_icon_main_calendar_of_events,
                    R.color.branded_button_action, MenuEnum.CALENDAR_OF_EVENTS_ITEM, R.id.home_calendarOfEvents_relativeLayout

            );


            menuItems.add(calendarOfEventsMenuItem);
        }

        // Added only when this feature flag is explicitly on.
        if (ConfigurationManager.getInstance().getAppFlag("FeatureFoursquareEnabled")) {

            GenericMenuItemConfiguration foursquareMenuItem = new GenericMenuItemConfiguration(
                    "Home_P2G_FourSquarePosition",
                    getString(R.string.homeScreen_foursquare_text), R.drawable.brandable_icon_main_foursquare,
                    R.color.branded_quick_menu_icon, MenuEnum.FOURSQUARE_ITEM, R.id.home_foursquare_relativeLayout

            );

            menuItems.add(foursquareMenuItem);
        }

        // The condition is inverted: shop online shows by default and is removed only when
        // DisableS2G is set.
        if (!ConfigurationManager.getInstance().getAppFlag("DisableS2G")) {

            GenericMenuItemConfiguration shopOnlineMenuItem = new GenericMenuItemConfiguration(
                    "Home_P2G_ShopOnlinePosition",
                    getString(R.string.homeScreen_shop2G_text), R.drawable.brandable_icon_slider_s2g_cart,
                    R.color.branded_quick_menu_cart_icon, MenuEnum.S2G_ITEM, R.id.home_fromHome_relativeLayout
            );

            menuItems.add(shopOnlineMenuItem);
        }

        // The finished list is handed to the base class; nothing else in this method keeps a
        // reference to it.
        setMenuItems(menuItems);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.p2g_quick_menu, container, false);

        // One params object is shared by every row: full width, and a height read straight from an
        // integer resource, which LayoutParams treats as pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getInteger(R.integer.nav_bar_height));

        buildQuickMenuItems();

        // Building must come first, because sorting and the loop below both read the inherited
        // menuItems.
        sortByPriority(menuItems);

        for (GenericMenuItem menuItem : menuItems) {

            // Entries with a zero count are left off the screen, so the number of rows can be
            // smaller than the number of items built.
            if (menuItem.getCount() != 0) {

                View view = createMenuItemView(menuItem, inflater, Color.BLACK);
                // Each row reports its clicks to this fragment's onClick. The view is also
                // recorded in menuViews, alongside being added to the root.
                view.setOnClickListener(this);
                root.addView(view, params);
                menuViews.add(view);
            }
        }

        return root;
    }

    @Override
    protected void openGroceryDelivery(Bundle args) {
        // Tags the request as coming from the home menu, then lets the base class carry out the
        // navigation with the enriched arguments.
        args.putSerializable("SourceLocation", "<SourceLocation>Home Menu</SourceLocation>");
        super.openGroceryDelivery(args);
    }

    @Override
    public void openGiftCards(Bundle args) {
        args.putSerializable("SourceLocation", "<SourceLocation>Home Menu</SourceLocation>");
        super.openGiftCards(args);
    }

    @Override
    public void onClick(View v) {
        // Both fields are set before super.onClick runs, so whatever the inherited handler does
        // with them during this click sees the quick-menu values.
        categoryName = "Quick Links";
        logSection = "Home Menu";
        super.onClick(v);
    }
}
