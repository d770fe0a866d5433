/*
 * Builds a dashboard header with a grid of summary tiles and a fuel rewards panel. onCreateView
 * inflates the layout and creates one MyMixxSummaryItem per configured tile, placing each category
 * at the position read from retailer settings. It then starts three asynchronous loads: receipts,
 * categories plus total savings through tellFriend, and fuel rewards. The delegate callbacks and
 * onResume write their results into summaryItems through updateSummaryItem, which refreshes the
 * grid. onClick sends link taps either to an in-app browser or to an external URL, depending on
 * app flags, and logs every tap twice.
 */
package com.altario.p2g.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Facet;
import com.altario.CircularData.p2g.data.FuelReward;
import com.altario.CircularData.p2g.data.MyMixxSummaryItem;
import com.altario.CircularData.p2g.data.enums.BrowserEnum;
import com.altario.CircularData.p2g.data.enums.MenuEnum;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.p2g.callback.FuelRewardsDelegate;
import com.altario.common.fragments.BaseMenuFragment;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.activities.BrowserActivity;
import com.altario.p2g.activities.CouponListingActivity;
import com.altario.p2g.business.FuelRewardsManager;
import com.altario.p2g.business.ReceiptsManager;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.business.SpecialsListManager;
import com.altario.p2g.business.StoreManager;
import com.altario.p2g.business.callbacks.CircularCategoriesDelegate;
import com.altario.p2g.business.callbacks.ReceiptTotalSavingsDelegate;
import com.altario.p2g.gui.adapters.MyMixxGridAdapter;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.TintUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyMixxHeaderFragment extends BaseMenuFragment implements
		View.OnClickListener, FuelRewardsDelegate, CircularCategoriesDelegate,
		ReceiptTotalSavingsDelegate {
	/**
	 * Tile list whose index equals the tile position. It is filled in onCreateView, and every
	 * updateSummaryItem call reads it by a position taken from retailer settings, so those
	 * positions must be below MyMixxItemsNumber.
	 */
	List summaryItems;
	MyMixxGridAdapter gridAdapter;
	private GridView gridView;

	@InjectView(R.id.rewards_not_available_layout) LinearLayout rewardsNotAvailable;
	@InjectView(R.id.rewards_points_layout) LinearLayout rewardsPointsLayout;
	@InjectView(R.id.summary_rewards_gas_layout) LinearLayout summaryRewardsGasLayout;
	@InjectView(R.id.view_program_details_layout) LinearLayout viewProgramDetailsLayout;
	@InjectView(R.id.myMixx_view_program_details_text) TextView viewProgramDetails;
	@InjectView(R.id.summary_rewards_gas_text) TextView summaryRewardsGasText;
	@InjectView(R.id.rewards_total_points_textView) TextView rewardsTotalPoints;
	@InjectView(R.id.rewards_total_points_label_textView) TextView rewardsTotalPointsLabel;
	@InjectView(R.id.my_summary_rewards_layout) RelativeLayout mySummaryRewardsLayout;
	@InjectView(R.id.rewards_available_textView) TextView rewardsAvailable;
	@InjectView(R.id.rewards_available_label_textView) TextView rewardsAvailableLabel;
	@InjectView(R.id.rewards_expiring_this_month_textView) TextView rewardsExpiringThisMonth;
	@InjectView(R.id.rewards_expiring_this_month_label_textView) TextView rewardsExpiringThisMonthLabel;
	@InjectView(R.id.rewards_loading_spinner) ProgressBar rewardsLoadingSpinner;
	@InjectView(R.id.myMixx_rewards_summary_text) TextView rewardsSummaryInfoTextView;
	public ProgressBar couponsProgress;

	/**
	 * Read once when the fragment is constructed; the keys used here are StoreId and
	 * UserFirstName.
	 */
	private final SharedPreferences preferences4 = DataUtils
			.getAppPreferences();

	/**
	 * Starts the specials category load for the stored StoreId, or "" if none is stored; its
	 * result arrives in onSuccess() or onCategoriesError. It then requests total savings using the
	 * first entries of the sort and filter arrays, both marked selected, and that result arrives
	 * in onSuccess(String) or onReceiptTotalSavingsError. Both arrays must be non-empty, or index
	 * 0 throws.
	 */
	private void tellFriend() {
		String storeId = preferences4.getString("StoreId", "");
		SpecialsListManager.getInstance().loadCategories(this, storeId);
		String[] sortCriteriaLabels;
		sortCriteriaLabels = getResources().getStringArray(
				R.array.p2g_sort_criteria_values_array);
		Facet sortCriteria;
		sortCriteria = new Facet();
		sortCriteria.setLabel(sortCriteriaLabels[0]);

		Facet selectedFilter = new Facet();
		String[] filterCriteriaValues = getResources().getStringArray(
				R.array.p2g_filter_criteria_values_array);
		sortCriteria.setSelected(true);
		selectedFilter.setLabel(filterCriteriaValues[0]);
		selectedFilter.setSelected(true);

		ReceiptsManager.getInstance().loadTotalSavings(this, sortCriteria,
				selectedFilter, "application/vnd.altario.receipts-summary-old+json");

	}

	/**
	 * Returns the current store's id, or "" when no store is selected; it is used as the log
	 * payload and as the fallback analytics label.
	 */
	private String buildShareIntent() {
		String selectedStoreId = "";
		if (StoreManager.getInstance().getCurrentStore() != null) {
			selectedStoreId = StoreManager.getInstance().getCurrentStore()
					.getStoreId();
		}
		return selectedStoreId;
	}

	/**
	 * Hides the program-details link and the gas-locator row when their URL settings are blank.
	 * This runs after ButterKnife injection, because the injected views are null before it.
	 */
	private void openReceipts() {
		if (!ConfigurationManager.getInstance().isAppSettingNonBlank(
				"SummaryRewardsInfoUrl")) {
			viewProgramDetails.setVisibility(View.GONE);
		}
		if (!ConfigurationManager.getInstance().isAppSettingNonBlank(
				"SummaryRewardsGasUrl")) {
			summaryRewardsGasLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Wraps the store id in a tag, for example "<StoreId>123</StoreId>", or "<StoreId></StoreId>"
	 * when no store is selected.
	 */
	private void logSummaryEvent(LoggerEventId eventId) {
		String storeId = buildShareIntent();
		Logger.getInstance().logEvent(
				eventId,
				"<StoreId>" + storeId + "</StoreId>");
	}

	/**
	 * A blank label falls back to the store id. onClick passes null, so its taps are labelled with
	 * the store id, while grid taps use the tile's own label.
	 */
	private void logSummaryAction(String action, String label) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("KeyEventCategory", "dashboard");
		map.put("KeyEventAction", action);
		if (DataUtils.isBlank(label)) {
			map.put("KeyEventLabel", buildShareIntent());
		} else {
			map.put("KeyEventLabel", label);
		}
		Logger.getInstance().logAnalytics(map);
	}

	/**
	 * setBounds is required because setCompoundDrawables draws with the drawable's existing
	 * bounds; without it the icon would not appear at its intrinsic size. getContext() must be
	 * non-null, so call this only while the fragment is attached.
	 */
	private Drawable getTintedIcon(int resource) {
		Drawable tintedIcon = TintUtils.tint(ResourcesCompat.getDrawable(getContext()
				.getResources(), resource, getContext().getTheme()),
				ContextCompat.getColor(getContext(),
						R.color.branded_quick_menu_icon));
		tintedIcon.setBounds(0, 0, tintedIcon.getIntrinsicWidth(),
				tintedIcon.getIntrinsicHeight());

		return tintedIcon;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.p2g_my_mixx_header, container,
				false);
		// Must run before any @InjectView field is touched below.
		ButterKnife.inject(this, view);
		gridView = (GridView) view.findViewById(R.id.gridView);
		TextView welcomeMessage = (TextView) view
				.findViewById(R.id.myMixx_welcomeMessage_textView);
		TextView viewAll = (TextView) view
				.findViewById(R.id.myMixx_viewAll_textView);

		// When the flag is off only the section is hidden; the fuel rewards fetch still runs.
		if (!ConfigurationManager.getInstance().getAppFlag(
				"SummaryRewardsEnabled")) {
			mySummaryRewardsLayout.setVisibility(View.GONE);
		}
		MyMixxSummaryItem summaryItem;
		summaryItems = new ArrayList<MyMixxSummaryItem>();
		couponsProgress = (ProgressBar) view
				.findViewById(R.id.coupons_loading_progress);

		// The settings are parsed on every pass, so a non-numeric value throws
		// NumberFormatException. Checks run in order, so if two settings share an index the
		// earlier one wins, and an index matching none gets an item with no category. For example,
		// 4 items with clipped=0, savings=1, list=2 and specials=3 gives one tile of each.
		for (int i = 0; i < Integer.parseInt(ConfigurationManager.getInstance()
				.getRetailerSetting("MyMixxItemsNumber")); i++) {
			summaryItem = new MyMixxSummaryItem();
			if (i == Integer.valueOf(ConfigurationManager.getInstance()
					.getRetailerSetting("MyMixxClippedCouponsPosition"))) {
				summaryItem.setCategory(MenuEnum.CLIPPED_COUPONS);
				summaryItem.setTileId(R.id.myMixx_clippedCoupons_tile);
			} else if (i == Integer.valueOf(ConfigurationManager.getInstance()
					.getRetailerSetting("MyMixxSavingsPosition"))) {
				summaryItem.setCategory(MenuEnum.RECEIPT_ITEM);
				summaryItem.setTileId(R.id.myMixx_totalSavings_tile);
			} else if (i == Integer.valueOf(ConfigurationManager.getInstance()
					.getRetailerSetting("MyMixxShoppingListPosition"))) {
				summaryItem.setCategory(MenuEnum.SHOPPING_LIST_ITEM);
				summaryItem.setTileId(R.id.myMixx_shoppingList_tile);
			} else if (i == Integer.valueOf(ConfigurationManager.getInstance()
					.getRetailerSetting("MyMixxSpecialsPosition"))) {
				summaryItem.setCategory(MenuEnum.SPECIAL_ITEM);
				summaryItem.setTileId(R.id.myMixx_circular_tile);
			}
			// The list size equals i here, so add(i, ...) appends.
			summaryItems.add(i, summaryItem);
		}
		gridAdapter = new MyMixxGridAdapter(getActivity(), summaryItems);
		gridView.setAdapter(gridAdapter);
		// Logs the tap, then hands the tile's category to handleMenuClick; the label is whatever
		// the last updateSummaryItem set.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view,
					int position, long id) {
				logSummaryEvent(LoggerEventId.SUMMART_CONTAINER_SELECTED);
				logSummaryAction("summary container selected",
						((MyMixxSummaryItem) summaryItems.get(position))
								.getLabel());
				handleMenuClick(((MyMixxSummaryItem) summaryItems.get(position))
						.getCategory());
			}

		});
		openReceipts();
		rewardsSummaryInfoTextView.setCompoundDrawables(
				getTintedIcon(R.drawable.ic_action_gas_station), null, null,
				null);
		summaryRewardsGasText.setCompoundDrawables(
				getTintedIcon(R.drawable.brandable_icon_home_fuel_storelocator),
				null, null, null);
		viewProgramDetails.setOnClickListener(this);
		summaryRewardsGasText.setOnClickListener(this);
		viewAll.setOnClickListener(this);
		welcomeMessage.setText(Html.fromHtml(String.format(
				getString(R.string.mymixx_welcome_text),
				preferences4.getString("UserFirstName", ""))));
		// All views are injected before these loads start, because their callbacks write into
		// those views.
		ReceiptsManager.getInstance().fetchReceipts();
		tellFriend();
		FuelRewardsManager.getInstance().fetchFuelRewards(this);
		return view;
	}

	@Override
	public void onFuelRewardsError() {
		// On error the spinner is replaced by the not-available panel; the points layout stays
		// hidden.
		rewardsLoadingSpinner.setVisibility(View.GONE);
		rewardsNotAvailable.setVisibility(View.VISIBLE);
	}

	/**
	 * Mutates the existing item in place instead of replacing it, so the adapter's list reference
	 * stays valid. gridView.post queues notifyDataSetChanged on the view's message queue, so the
	 * refresh runs on the UI thread whichever thread calls this. Every caller here passes a
	 * drawable resource id as count. A position outside the list throws IndexOutOfBoundsException.
	 */
	public void updateSummaryItem(int position, String summary, int count,
			String label, MenuEnum category) {
		MyMixxSummaryItem summaryItem = (MyMixxSummaryItem) summaryItems
				.get(position);
		summaryItem.setSummary(summary);
		summaryItem.setCount(count);
		summaryItem.setPosition(position);
		summaryItem.setLabel(label);
		summaryItem.setCategory(category);
		gridView.post(new Runnable() {
			@Override
			public void run() {
				gridAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onSuccess(FuelReward fuleRewards) {
		// Each of six text views is filled from one FuelReward getter as mapped below; a null
		// argument throws at the first getter.
		FuelReward gwodFuelRewards = fuleRewards;
		rewardsLoadingSpinner.setVisibility(View.GONE);
		rewardsPointsLayout.setVisibility(View.VISIBLE);
		rewardsTotalPoints.setText(gwodFuelRewards.getCode());
		rewardsTotalPointsLabel.setText(gwodFuelRewards.getExpiration());
		rewardsAvailable.setText(gwodFuelRewards.getValue());
		rewardsAvailableLabel.setText(gwodFuelRewards.getType());
		rewardsExpiringThisMonth.setText(gwodFuelRewards.getImageUrl());
		rewardsExpiringThisMonthLabel.setText(gwodFuelRewards.getTerms());
	}

	@Override
	public void onCategoriesError(ErrorMessage arg0) {
		// The isAdded guard keeps getString and the settings lookup from running once the fragment
		// is detached, since the result can arrive late. On error the specials tile shows "Error
		// code".
		if (isAdded()) {
			updateSummaryItem(
					Integer.valueOf(ConfigurationManager.getInstance()
							.getRetailerSetting("MyMixxSpecialsPosition")),
					"Error code", R.drawable.brandable_icon_main_weekly_ad,
					getString(R.string.homeScreen_specials_text),
					MenuEnum.CIRCULAR_PAGE_VIEW_ITEM);
		}
	}

	@Override
	public void onSuccess(String arg0) {
		// The savings string from the receipts service becomes the savings tile's summary text as
		// is.
		if (isAdded()) {
			updateSummaryItem(
					Integer.valueOf(ConfigurationManager.getInstance()
							.getRetailerSetting("MyMixxSavingsPosition")),
					arg0,
					R.drawable.brandable_icon_main_receipts, getActivity()
							.getResources().getString(
									R.string.mymixx_items_savings_text),
					MenuEnum.RECEIPT_ITEM);
		}
	}

	@Override
	public void onReceiptTotalSavingsError() {
		// Same tile as the savings success path, but with "Error code" and the generic receipts
		// label.
		if (isAdded()) {
			updateSummaryItem(
					Integer.valueOf(ConfigurationManager.getInstance()
							.getRetailerSetting("MyMixxSavingsPosition")),
					"Error code", R.drawable.brandable_icon_main_receipts,
					getActivity().getResources().getString(
							R.string.homeScreen_receipts_text),
					MenuEnum.RECEIPT_ITEM);
		}
	}

	@Override
	public void onClick(View view) {
		// Every case logs an event plus analytics with a null label, which falls back to the store
		// id. For the two rewards links, the web-view flag chooses between BrowserActivity, given
		// a BrowserEnum page under "browser.Page", and opening the configured URL externally.
		switch (view.getId()) {
		case R.id.myMixx_view_program_details_text: {
			logSummaryEvent(LoggerEventId.SUMMARY_REWARDS_INFO_LINK_SELECTED);
			logSummaryAction("rewards info link selected", null);
			if (ConfigurationManager.getInstance().getAppFlag(
					"SummaryRewardsInfoWebView")) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("browser.Page",
						BrowserEnum.VIEW_PROGRAM_DETAILS);
				ActivityUtil.launchActivityWithBundleAnimationAndFlags(
						getActivity(), BrowserActivity.class, false, bundle,
						R.anim.slide_in_right, R.anim.slide_out_left, true);
			} else {
				ActivityUtil.openUrlIfHandled((Context) getActivity(),
						ConfigurationManager.getInstance().getAppSetting(
								"SummaryRewardsInfoUrl"));
			}
		}
			break;
		case R.id.summary_rewards_gas_text: {
			logSummaryEvent(LoggerEventId.SUMMARY_REWARDS_GAS_STATION_LOCATOR_SELECTED);
			logSummaryAction("rewards gas station locator selected", null);
			if (ConfigurationManager.getInstance().getAppFlag(
					"SummaryRewardsGasWebView")) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("browser.Page",
						BrowserEnum.SUMMARY_REWARDS_GAS_URL);
				ActivityUtil.launchActivityWithBundleAnimationAndFlags(
						getActivity(), BrowserActivity.class, false, bundle,
						R.anim.slide_in_right, R.anim.slide_out_left, true);
			} else {
				ActivityUtil.openUrlIfHandled((Context) getActivity(),
						ConfigurationManager.getInstance().getAppSetting(
								"SummaryRewardsGasUrl"));
			}
		}
			break;
		case R.id.myMixx_viewAll_textView:
			logSummaryEvent(LoggerEventId.SUMMARY_RECOMMENDED_VIEW_ALL_SELECTED);
			logSummaryAction("summary recommended view all selected", null);
			ActivityUtil.launchActivityWithAnimationAndFlags(getActivity(),
					CouponListingActivity.class, false, R.anim.slide_in_right,
					R.anim.slide_out_left, true);
			break;
		}
	}

	/**
	 * Category load succeeded; the specials tile shows SpecialsListManager's total count as text.
	 */
	@Override
	public void onSuccess() {
		if (isAdded()) {
			updateSummaryItem(Integer.valueOf(ConfigurationManager
					.getInstance().getRetailerSetting("MyMixxSpecialsPosition")),
					String.valueOf(SpecialsListManager.getInstance()
							.getTotalCount()),
					R.drawable.brandable_icon_main_weekly_ad,
					getString(R.string.mymixx_items_specials_text),
					MenuEnum.CIRCULAR_PAGE_VIEW_ITEM);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rerun on every resume so that shopping list changes made in other screens show on
		// return. It is not guarded by isAdded, because a resumed fragment is attached.
		updateSummaryItem(
				Integer.valueOf(ConfigurationManager.getInstance()
						.getRetailerSetting("MyMixxShoppingListPosition")),
				String.valueOf(ShoppingListManager.getInstance()
						.getItemCount()),
				R.drawable.brandable_icon_main_shopping_list,
				getString(R.string.mymixx_items_shopping_list_text),
				MenuEnum.SHOPPING_LIST_ITEM);
	}
}
