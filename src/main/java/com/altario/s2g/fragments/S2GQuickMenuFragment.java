/*
 * Builds the S2G quick menu as a row of item views. onCreateView replaces menuItems with five
 * fixed entries (past purchases, specials, categories, search and lists), takes their titles from
 * retailer settings, sorts them by priority and adds a view for each item whose count is not zero.
 * Each view uses this fragment as its click listener and is also kept in menuViews.
 */
package com.altario.s2g.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.GenericMenuItem;
import com.altario.CircularData.p2g.data.GenericMenuItemConfiguration;
import com.altario.CircularData.p2g.data.enums.MenuEnum;
import com.altario.common.fragments.BaseMenuFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment displaying menu items within the S2G context.
 */
public class S2GQuickMenuFragment extends BaseMenuFragment implements View.OnClickListener
{

    public S2GQuickMenuFragment()
    {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        LinearLayout rootView = (LinearLayout) layoutInflater.
                inflate(R.layout.p2g_quick_menu, viewGroup, false);
        // Every item view takes the full width and the height set by the nav_bar_height integer
        // resource.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                resources.getInteger(R.integer.nav_bar_height));
        // Replaces whatever menuItems held before with the fixed S2G set, so any items passed in
        // earlier are dropped.
        shouldShowS2GAlert();
        //sort items by priority
        sortByPriority(menuItems);

        for(GenericMenuItem item : (List<GenericMenuItem>) menuItems)
        {
            // Items whose count is 0 get no view and stay out of menuViews.
            if(item.getCount() != 0)
            {
                View menuItemView = createMenuItemView(item, layoutInflater, Color.BLACK);
                menuItemView.setOnClickListener(this);
                rootView.addView(menuItemView, params);
                menuViews.add(menuItemView);
            }
        }

        return rootView;
    }

    @Override
    public void setMenuItems(ArrayList menuItemDetails)
    {
        // Replaces the list instead of adding to it; each title is the retailer setting named by
        // config.a(), so labels depend on configuration.
        menuItems = new ArrayList<GenericMenuItem>();
        String title;
        for(GenericMenuItemConfiguration config : (ArrayList<GenericMenuItemConfiguration>) menuItemDetails)
        {
            title = configManager.getRetailerSetting(config.a());
            GenericMenuItem menuItem = buildMenuItem(title, config);
            menuItems.add(menuItem);
        }
    }

    /**
     * Builds the five S2G entries in the order below and passes them to setMenuItems, which looks
     * up their titles and stores the result in menuItems.
     */
    private void shouldShowS2GAlert(){

        menuItems = new ArrayList<GenericMenuItem>();
        ArrayList<GenericMenuItemConfiguration> temp = new ArrayList<GenericMenuItemConfiguration>();

        // Each entry takes a key string, a label string, an icon, the shared S2G icon colour and
        // the MenuEnum value for its action.
        temp.add(new GenericMenuItemConfiguration("Home_S2G_PastPurchasesPosition",
                getString(R.string.panelView_pastPurchases_text),
                R.drawable.brandable_icon_quickmenu_past_purchases,
                R.color.branded_quick_menu_s2g_icon,
                MenuEnum.PAST_PURCHASES));

        temp.add(new GenericMenuItemConfiguration("Home_S2G_SpecialsPosition",
                getString(R.string.panelView_browseSpecials_text),
                R.drawable.brandable_icon_quickmenu_browse_specials,
                R.color.branded_quick_menu_s2g_icon,
                MenuEnum.BROWSE_SPECIALS));

        temp.add(new GenericMenuItemConfiguration("Home_S2G_CategoriesPosition",
                getString(R.string.panelView_browseCategories_text),
                R.drawable.brandable_icon_quickmenu_browse_categories,
                R.color.branded_quick_menu_s2g_icon,
                MenuEnum.BROWSE_CATEGORIES));

        temp.add(new GenericMenuItemConfiguration("Home_S2G_SearchPosition",
                getString(R.string.mcSearchController_searchBar_placeholder),
                R.drawable.brandable_icon_quickmenu_search_product,
                R.color.branded_quick_menu_s2g_icon,
                MenuEnum.SEARCH));

        temp.add(new GenericMenuItemConfiguration("Home_S2G_ListsPosition",
                getString(R.string.panelView_myLists_text),
                R.drawable.brandable_icon_quickmenu_my_lists,
                R.color.branded_quick_menu_s2g_icon,
                MenuEnum.MY_LISTS));


        setMenuItems(temp);
    }
}
