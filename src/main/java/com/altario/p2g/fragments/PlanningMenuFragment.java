/*
 * Builds the sliding navigation menu and keeps one of its rows current. noStoreSelected assembles
 * a list of GenericMenuItemConfiguration entries and hands it to the base class through
 * setMenuItems. Some entries are always added; others depend on app settings, app flags and
 * whether the user has a stored email. onCreateView sorts the inherited menuItems, inflates a row
 * for each item with a nonzero count, adds it to the layout and records it in menuViews. onResume
 * sets the welcome label and then refreshes the shopping list row through shouldShowS2GAlert,
 * which only sees rows that onCreateView put into menuViews. Clicks and the gift card and grocery
 * delivery openers add logging context before deferring to the base class.
 */
package com.altario.p2g.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.GenericMenuItem;
import com.altario.CircularData.p2g.data.GenericMenuItemConfiguration;
import com.altario.CircularData.p2g.data.enums.MenuEnum;
import com.altario.common.fragments.BaseMenuFragment;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.StoreManager;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.List;

public class PlanningMenuFragment extends BaseMenuFragment {

	/**
	 * Each entry takes a key string, label text, icon drawable, icon color, MenuEnum category and,
	 * for most entries, a layout id. onCreateView runs sortByIndex on the inherited menuItems
	 * after this, so the display order comes from that sort rather than only from the order of the
	 * add calls below.
	 */
	private void noStoreSelected() {
		
		ArrayList <GenericMenuItemConfiguration> menuItems = new ArrayList<GenericMenuItemConfiguration> ();
			
		menuItems.add(new GenericMenuItemConfiguration("P2G_HomePosition", getString(R.string.homeScreen_featured_text),
						R.drawable.brandable_icon_slider_featured, R.color.branded_drawer_icon,
						MenuEnum.HOME_ITEM, R.id.slidingMenu_home_relativeLayout));
		
		menuItems.add(new GenericMenuItemConfiguration("P2G_MyMixxPosition", getString(R.string.homeScreen_mymixx_text),
				R.drawable.brandable_icon_slider_mymixx, R.color.branded_drawer_mymixx_icon,
				MenuEnum.MY_MIXX, R.id.slidingMenu_myMixx_relativeLayout));
		
		// The count is read once, when the menu is built. The format string takes it as its
		// argument, so 3 items put 3 into the label. shouldShowS2GAlert rewrites this label on
		// each resume, so the text does not go stale after the list changes.
		int listCount = ShoppingListManager.getInstance().getItemCount();
		String listText = String.format(getString(R.string.homeScreen_shoppingList_text), listCount);
		menuItems.add(new GenericMenuItemConfiguration("P2G_ShoppingListPosition", listText,
				R.drawable.brandable_icon_slider_shopping_list, R.color.branded_drawer_shopping_list_icon,
				MenuEnum.SHOPPING_LIST_ITEM, R.id.slidingMenu_shoppingList_relativeLayout));
		
		menuItems.add(new GenericMenuItemConfiguration("P2G_RewardsPointsPosition", getString(R.string.homeScreen_rewards_text),
				R.drawable.branded_yourpoints_tile, R.color.branded_drawer_icon,
				MenuEnum.YOUR_POINTS_ITEM, R.id.slidingMenu_yourpoints_relativeLayout));
		
		menuItems.add(new GenericMenuItemConfiguration("P2G_ScanToListPosition", getString(R.string.homeScreen_scanToList_text),
				R.drawable.brandable_icon_slider_scan_to_list, R.color.branded_drawer_icon,
				MenuEnum.SCAN_TO_LIST_ITEM, R.id.slidingMenu_scanToList_relativeLayout));
		
		menuItems.add(new GenericMenuItemConfiguration("P2G_ClippedCouponsPosition", getString(R.string.homeScreen_clipped_coupons_text),
				R.drawable.brandable_icon_slider_clipped_coupons, R.color.branded_drawer_clipped_coupons_icon,
				MenuEnum.CLIPPED_COUPONS, R.id.slidingMenu_clippedCoupons_relativeLayout));
		
		menuItems.add(new GenericMenuItemConfiguration("P2G_CouponsPosition", getString(R.string.homeScreen_coupons_text),
				R.drawable.brandable_icon_slider_coupons, R.color.branded_drawer_icon,
				MenuEnum.COUPONS_ITEM, R.id.slidingMenu_coupons_relativeLayout));
		
		menuItems.add(new GenericMenuItemConfiguration("P2G_CircularsPosition", getString(R.string.homeScreen_specials_text),
				R.drawable.brandable_icon_slider_weekly_ad, R.color.branded_drawer_icon,
				MenuEnum.SPECIAL_ITEM, R.id.slidingMenu_circular_relativeLayout));
		
		menuItems.add(new GenericMenuItemConfiguration("P2G_RecipesPosition", getString(R.string.homeScreen_recipes_text),
				R.drawable.brandable_icon_slider_recipes, R.color.branded_drawer_icon,
				MenuEnum.RECIPES_ITEM, R.id.slidingMenu_recipes_relativeLayout));
		
		// The gift cards entry appears only when the GiftCardsURL setting is not blank. It is the
		// one entry built without a layout id argument.
		if (!DataUtils.isBlank(ConfigurationManager.getInstance().getAppSetting("GiftCardsURL")))
		{
			menuItems.add(new GenericMenuItemConfiguration("P2G_GiftCards", getString(R.string.homeScreen_giftCards_text),
					R.drawable.brandable_icon_slider_gift_cards, R.color.branded_drawer_icon,
					MenuEnum.GIFT_CARDS_ITEM));
		}
		
		menuItems.add(new GenericMenuItemConfiguration("P2G_BarcodePosition", getString(R.string.homeScreen_barcode_text),
				R.drawable.brandable_icon_slider_price_plus_club_card, R.color.branded_drawer_icon,
				MenuEnum.TY_CARD_ITEM, R.id.slidingMenu_myThankYouCard_relativeLayout));
		
		menuItems.add(new GenericMenuItemConfiguration("P2G_FacebookPosition", getString(R.string.homeScreen_facebook_text),
				R.drawable.brandable_icon_slider_facebook, R.color.branded_drawer_icon,
				MenuEnum.FACEBOOK_LIKE_ITEM, R.id.slidingMenu_facebook_relativeLayout));
		
		menuItems.add(new GenericMenuItemConfiguration("P2G_LocatorPosition", getString(R.string.homeScreen_locator_text),
				R.drawable.brandable_icon_slider_store_locator, R.color.branded_drawer_icon,
				MenuEnum.LOCATOR_ITEM, R.id.slidingMenu_storeLocator_relativeLayout));
		
		menuItems.add(new GenericMenuItemConfiguration("P2G_QRCodeReaderPosition", getString(R.string.homeScreen_qrCodeReader_text),
				R.drawable.brandable_icon_slider_qr_code_reader, R.color.branded_drawer_icon,
				MenuEnum.QR_CODE_READER_ITEM, R.id.slidingMenu_qrCodeReader_relativeLayout));
		
		menuItems.add(new GenericMenuItemConfiguration("P2G_AboutPosition", getString(R.string.aboutScreen_title),
				R.drawable.brandable_icon_slider_about, R.color.branded_drawer_icon,
				MenuEnum.ABOUT_ITEM, R.id.slidingMenu_about_relativeLayout));
		
		menuItems.add(new GenericMenuItemConfiguration("P2G_TwitterPosition", getString(R.string.homeScreen_twitter_text),
				R.drawable.brandable_icon_slider_twitter, R.color.branded_drawer_icon,
				MenuEnum.TWITTER_ITEM, R.id.slidingMenu_twitter_relativeLayout));
		
		menuItems.add(new GenericMenuItemConfiguration("P2G_ReceiptsPosition", getString(R.string.homeScreen_receipts_text),
				R.drawable.brandable_icon_slider_receipts, R.color.branded_drawer_receipts_icon,
				MenuEnum.RECEIPT_ITEM, R.id.slidingMenu_receipts_relativeLayout));
		
			

		menuItems.add(new GenericMenuItemConfiguration("P2G_WriteReviewPosition", getString(R.string.homeScreen_writeAReview_text),
				R.drawable.brandable_icon_slider_write_a_review, R.color.branded_drawer_icon,
				MenuEnum.WRITE_A_REVIEW, R.id.slidingMenu_writeReview_relativeLayout));
		
		
		menuItems.add(new GenericMenuItemConfiguration("P2G_TellAFriendPosition", getString(R.string.homeScreen_tellFriend_text),
				R.drawable.brandable_icon_slider_tell_a_friend, R.color.branded_drawer_icon,
				MenuEnum.TELL_FRIEND, R.id.slidingMenu_tellFriend_relativeLayout));
		
		
		// The next entries are optional: grocery delivery, pharmacy, calendar of events,
		// Instagram, Pinterest and YouTube each appear only when their app setting is non-blank,
		// and Foursquare only when its flag is set.
		if(configManager.isAppSettingNonBlank("GroceryDeliveryURL")) {
			
			
			menuItems.add(new GenericMenuItemConfiguration("P2G_GroceryDeliveryPosition",
					getString(R.string.homeScreen_grocery_delivery_text),
					R.drawable.brandable_icon_slider_grocery_delivery , R.color.branded_drawer_icon,
					MenuEnum.GROCERY_DELIVERY, R.id.slidingMenu_grocery_delivery_relativeLayout));
			}
		
		if(configManager.isAppSettingNonBlank("PharmacyIntentName")) {	
			menuItems.add(new GenericMenuItemConfiguration("P2G_PharmacyPosition", getString(R.string.homeScreen_pharmacy_text),
					R.drawable.brandable_icon_slider_pharmacy, R.color.branded_drawer_icon,
					MenuEnum.PHARMACY_ITEM, R.id.slidingMenu_pharmacy_relativeLayout));
		}
		
		if (ConfigurationManager.getInstance().getAppFlag("FeatureFoursquareEnabled")) {
			
			menuItems.add(new GenericMenuItemConfiguration("P2G_FourSquarePosition", getString(R.string.homeScreen_foursquare_text),
					R.drawable.brandable_icon_slider_foursquare, R.color.branded_drawer_icon,
					MenuEnum.FOURSQUARE_ITEM, R.id.slidingMenu_foursquare_relativeLayout));
		}
		
		if(!DataUtils.isBlank(ConfigurationManager.getInstance().getAppSetting("CalendarOfEventsURL"))) {
			menuItems.add(new GenericMenuItemConfiguration("P2G_CalendarOfEvents", getString(R.string.homeScreen_calendarOfEvents_text),
					R.drawable.brandable_icon_slider_calendar_of_events, R.color.branded_drawer_icon,
				MenuEnum.CALENDAR_OF_EVENTS_ITEM, R.id.slidingMenu_calendarOfEvents_relativeLayout));
		}

		
		// This flag is inverted: the entry is added by default and dropped only when DisableS2G is
		// set.
		if (!configManager.getAppFlag("DisableS2G"))
		{
			menuItems.add(new GenericMenuItemConfiguration("P2G_MCommercePosition", getString(R.string.homeScreen_shop2G_text),
					R.drawable.brandable_icon_slider_cart, R.color.branded_drawer_s2g_icon,
					MenuEnum.S2G_ITEM, R.id.slidingMenu_fromHome_relativeLayout));
		}
		
		
		// With no stored email, the row invites the user to sign in. With an email, the same key
		// and SIGN_IN_ITEM category are reused with sign-out text. So the click category is the
		// same in both states and only the label differs.
		if( ! SignInManager.getInstance().hasUserEmail())
		{ 	
			menuItems.add(new GenericMenuItemConfiguration("P2G_SignInPosition", getString(R.string.sign_in_message_benefit_statement_sign_in),
					R.drawable.brandable_icon_slider_sign_in_register, R.color.branded_drawer_icon,
					MenuEnum.SIGN_IN_ITEM, R.id.slidingMenu_signInRegister_relativeLayout));
		}
		else
		{
			GenericMenuItemConfiguration signOutConfiguration = new GenericMenuItemConfiguration("P2G_SignInPosition", getString(R.string.homeScreen_signOut_text),
					R.drawable.brandable_icon_slider_sign_in_register, R.color.branded_drawer_icon,
					MenuEnum.SIGN_IN_ITEM, R.id.slidingMenu_signInRegister_relativeLayout);
			
			// A signed-in user gets no sign-in/out row at all unless SignOutEnabled is set.
			if(configManager.getAppFlag("SignOutEnabled"))
			{
				menuItems.add(signOutConfiguration);
			}
			
			// Edit preferences is offered only to signed-in users, and only when its URL setting
			// is non-blank.
			if(configManager.isAppSettingNonBlank("EditPreferencesURL"))
			{
				menuItems.add(new GenericMenuItemConfiguration("P2G_EditPreferencesPosition",
						getString(R.string.homeScreen_editPreferences_text), R.drawable.brandable_icon_slider_edit_profile,
						R.color.branded_drawer_icon, MenuEnum.EDIT_PREFERENCES_ITEM, R.id.slidingMenu_editMyPreferences_relativeLayout));
	
			}
		}
		
	if (configManager.isAppSettingNonBlank("MediaInstagramURL"))
		{
		menuItems.add(new GenericMenuItemConfiguration("P2G_InstagramPosition", getString(R.string.homeScreen_instagram_text),
				R.drawable.brandable_icon_slider_instagram, R.color.branded_drawer_icon,
				MenuEnum.INSTAGRAM_ITEM, R.id.slidingMenu_instagram_relativeLayout));
		}
		if (configManager.isAppSettingNonBlank("MediaPinterestURL"))
		{
		menuItems.add(new GenericMenuItemConfiguration("P2G_PinterestPosition", getString(R.string.homeScreen_pinterest_text),
				R.drawable.brandable_icon_slider_pinterest, R.color.branded_drawer_icon,
				MenuEnum.PINTEREST_ITEM, R.id.slidingMenu_pinterest_relativeLayout));
		}
		if (configManager.isAppSettingNonBlank("MediaYouTubeURL"))
		{
		menuItems.add(new GenericMenuItemConfiguration("P2G_YouTubePosition", getString(R.string.homeScreen_youtube_text),
				R.drawable.brandable_icon_slider_youtube, R.color.branded_drawer_icon,
				MenuEnum.YOUTUBE_ITEM, R.id.slidingMenu_youtube_relativeLayout));
		}
		
		menuItems.add(new GenericMenuItemConfiguration("P2G_BlogPosition", getString(R.string.homeScreen_blog_text),
				R.drawable.brandable_icon_slider_blog, R.color.branded_drawer_icon,
				MenuEnum.BLOG_ITEM, R.id.slidingMenu_freshPress_relativeLayout));
		
		// The setting value is used as the label itself, not as a resource lookup. It is read a
		// second time for that purpose.
		if(!DataUtils.isBlank(ConfigurationManager.getInstance().getAppSetting("RewardsNavigationText")))
		{
			String rewardsName = ConfigurationManager.getInstance().getAppSetting("RewardsNavigationText");
			menuItems.add(new GenericMenuItemConfiguration("P2G_RewardsPosition", rewardsName,
					R.drawable.brandable_icon_slider_gas_station, R.color.branded_drawer_clipped_coupons_icon,
					MenuEnum.REWARDS_ITEM, R.id.slidingMenu_rewards_relativeLayout));
		}
		
		// Hands the finished list to the base class. onCreateView works from the inherited
		// menuItems after this call.
		setMenuItems(menuItems);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// OnShop2Grow is reset to false in the shared preferences every time this view is created.
		DataUtils.getAppPreferences().edit().putBoolean("OnShop2Grow", false).apply();
		view = inflater.inflate(R.layout.p2g_planning_menu, container, false);

		LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.planning_fragment_main_layout);

		// Every row is full width. Its height is the nav_bar_height integer resource, which the
		// LayoutParams constructor treats as pixels.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources.getInteger(R.integer.nav_bar_height));

		// Must run before sortByIndex and the loop, because it supplies the entries they iterate.
		noStoreSelected();
		
		sortByIndex(menuItems);
		
		for (GenericMenuItem item : menuItems) {

			// Skip menu entries whose count is zero.
			if (item.getCount() != 0) {
				// Items with a count of zero get no view at all. They are therefore absent from
				// menuViews as well as from the layout.
				final View v = createMenuItemView(item, inflater, -1);
				// set the click listener
				v.setOnClickListener(this);
				mainLayout.addView(v, params);
				// menuViews is what shouldShowS2GAlert walks later, so a row only gets label
				// updates if it was added here.
				menuViews.add(v);
			}
		}

		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// view is the field assigned in onCreateView, so this needs that view to exist.
		TextView welcomeMessage = (TextView)view.findViewById(R.id.slidingMenu_welcomeMessage_textView);

		// The label shows the current store's name when a store is set, and otherwise the default
		// welcome text.
		if (StoreManager.getInstance().getCurrentStore() != null) {
			welcomeMessage.setText(StoreManager.getInstance().getCurrentStore().getName());
		} else {
			String defaultLanding = resources.getString(R.string.welcome_welcomeLabel_text);
			welcomeMessage.setText(defaultLanding);
		}

		shouldShowS2GAlert() ;
	}
	
	/**
	 * Despite its name, this only rewrites the shopping list row's label with the current item
	 * count. It uses the same format string as noStoreSelected, so a count of 5 yields the label
	 * with 5 in it. Each row's tag is cast to GenericMenuItem, so every view in menuViews must
	 * carry one as its tag. Other rows are left untouched.
	 */
	public void shouldShowS2GAlert() 
	{
		int listCount= ShoppingListManager.getInstance().getItemCount();
		String listText = String.format(getString(R.string.homeScreen_shoppingList_text),listCount);

		for (View menuItemView : menuViews)
		{
			GenericMenuItem genericMenuItem = (GenericMenuItem)menuItemView.getTag();

			//Only handle the shopping list menu item
			if (genericMenuItem.getCategory() == MenuEnum.SHOPPING_LIST_ITEM)
			{
				//set the text to show the shopping list item count
				((TextView) menuItemView.findViewById(R.id.slide_menu_entry_text)).setText(listText);
			}
		}
	}
	
	@Override
	protected void openGroceryDelivery(Bundle data)
	{
		// The caller's bundle is modified in place: SourceLocation is set to a fixed Sliding Menu
		// value before the base class opens the screen.
		data.putSerializable("SourceLocation", "<SourceLocation>Sliding Menu</SourceLocation>");
		super.openGroceryDelivery(data);
	}
	
	@Override
	public void openGiftCards(Bundle data)
	{
		// Adds the same SourceLocation value as openGroceryDelivery before delegating.
		data.putSerializable("SourceLocation", "<SourceLocation>Sliding Menu</SourceLocation>");
		super.openGiftCards(data);
	}
	
	@Override
	public void onClick(View v) 
	{
		// Both logging fields are set before super.onClick, so they are already in place whenever
		// the base class handles the click.
		this.categoryName = "Slideout Navigation";
		this.logSection = "Sliding Menu";

		super.onClick(v);
	}
}
