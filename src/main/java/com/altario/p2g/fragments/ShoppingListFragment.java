/*
 * Shows the shopping list as sections in an expandable list, loading data through the
 * ShoppingListManager singleton and reacting to its delegate callbacks. onResume calls
 * loadShoppingList, which acts only while the manager's syncing flag is set: it shows a progress
 * dialog and either loads categories first or syncs right away. The categories, success and
 * list-updated callbacks lead to loadList, and onListLoaded or the error callbacks rebuild the
 * adapter from the manager's sections. Checking an item flips and saves it at once, then moves it
 * to another section 500 ms later. The manage-list overlay calls the public actions back, and
 * leaving for details, manage or email clears the syncing flag so coming back does not re-sync.
 */
package com.altario.p2g.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.Coupon;
import com.altario.CircularData.p2g.data.Facet;
import com.altario.CircularData.p2g.data.FeaturedProduct;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.CircularData.p2g.data.Reward;
import com.altario.CircularData.p2g.data.ShoppingListItem;
import com.altario.CircularData.p2g.data.ShoppingListSection;
import com.altario.CircularData.p2g.data.WSConstants;
import com.altario.CircularData.p2g.data.enums.ProductDetailsEnum;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.activities.EmailListActivity;
import com.altario.p2g.activities.ProductDetailsActivity;
import com.altario.p2g.activities.ShoppingListActivity;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.business.SpecialsListManager;
import com.altario.p2g.business.StoreManager;
import com.altario.p2g.business.callbacks.CircularCategoriesDelegate;
import com.altario.p2g.business.callbacks.ShoppingListDelegate;
import com.altario.p2g.business.callbacks.ShoppingListDeleteAllDelegate;
import com.altario.p2g.business.callbacks.ShoppingListUpdateDelegate;
import com.altario.p2g.gui.adapters.ShoppingListExpandableAdapter;
import com.altario.p2g.gui.delegates.ShoppingListItemDelegate;
import com.altario.p2g.gui.misc.ExpandedListView;
import com.altario.p2g.gui.misc.ShoppingListViewHolder;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.DateFormatUtils;
import com.altario.util.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShoppingListFragment extends RefinableFragment implements View.OnClickListener,
		CircularCategoriesDelegate, ShoppingListDelegate,
		ShoppingListDeleteAllDelegate, ShoppingListUpdateDelegate, ShoppingListItemDelegate {
    /**
     * Read once in the constructor; supplies "LastSlRetrievalDate" for error texts and "StoreId"
     * for category loading.
     */
    private final SharedPreferences prefs;
	private ImageButton headerButton;
	private ShoppingListActivity activity;
	/**
	 * Built in initListView over the items list; moveItem and notifyDataSetChanged drive all
	 * visible changes.
	 */
	ShoppingListExpandableAdapter adapter;
	private View rootView;
	/**
	 * Section list: refreshAdapter passes the current value to getSections and stores the result,
	 * and animateItemCheck and openItemDetails read it.
	 */
	private List items = new ArrayList();

    private ExpandedListView listView;

    public ShoppingListFragment() {
		this.prefs = DataUtils.getAppPreferences();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base view holds mContentStub; its layout must be set before inflate, or the list and
		// empty views would not exist for initListView.
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		mContentStub.setLayoutResource(R.layout.fragment_shopping_list);
		mContentStub.inflate();

		setFilterDisabled(true);
		setMultipleFilterDisabled(true);
		initListView();
		// A fresh creation only marks syncing, so the onResume that follows fetches the list. A
		// restored one shows what the manager already holds without a network sync.
		if (savedInstanceState == null) {
			ShoppingListManager.getInstance().setSyncing(true);
		} else {
			loadItems();
		}

		return rootView;
	}

	@Override
	public void onRefresh() {
		// The fragment is passed, wrapped in an Object array, as the delegate for the sync result.
		ShoppingListManager.getInstance().syncWhenSignedIn(new Object[]{this});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a ShoppingListActivity; any other activity throws ClassCastException
		// here.
		this.activity = (ShoppingListActivity) activity;
	}

	@Override
	public void onItemClick(ShoppingListItem item) {
		Logger.getInstance().logPageView("/planning/shoppinglist/detail/");
		logLotameScreen("/planning/shoppinglist/detail/");
		openItemDetails(item);
	}

	@Override
	public void onError(ErrorMessage message) {
        // If a retrieval date was saved earlier, the alert tells when the list was last retrieved
        // instead of giving the generic connection error. Cached items are still shown.
        String errorMsg = getString(R.string.message_connectionError);
        if(prefs.contains("LastSlRetrievalDate")){
            errorMsg = getLastRetrievalText();
        }
        ((ShoppingListActivity) getActivity()).showNoConnectionAlert(null, errorMsg);
		loadItems();
        listView.setEmptyView(rootView.findViewById(R.id.emptyElement));
	}

	@Override
	public void onItemCheckToggled(ShoppingListViewHolder holder,
                                   ShoppingListSection section, ShoppingListItem item) {
        checkOffItem(section, item, holder);
	}

	/**
	 * Called before the toggle. A checked item targets the "Checked Off" section and logs a Check
	 * Off event; otherwise the manager names the item's section.
	 */
	private String getItemStatus(ShoppingListItem item, ShoppingListViewHolder holder) {
		String itemStatus;
		if (item.isChecked()) {
			itemStatus = "Checked Off";
			logCategoryEvent("Check Off", "");
		} else {
			itemStatus = ShoppingListManager.getInstance().getItemSectionName(item);
		}

		return itemStatus;
	}

	private void putCircularItemExtra(Intent intent, CircularItem item){
		intent.putExtra(ProductItem.class.getCanonicalName(), item);
	}

	private void putFeaturedProductExtra(Intent intent, FeaturedProduct product){
		intent.putExtra(ProductItem.class.getCanonicalName(), product);
	}

	/**
	 * Logs the reward's page view. Kinds 1 and 2 add a true flag keyed by ShoppingListActivity's
	 * canonical name, and the reward object itself is not attached.
	 */
	private void putRewardExtra(Intent intent, Reward reward){
		Logger logger = Logger.getInstance();

		logger.logPageView(DisplayUtils.getRewardViewName(reward));
		if (reward.getKind() == 1
				|| reward.getKind() == 2) {
			intent.putExtra(ShoppingListActivity.class.getCanonicalName(), true);
		}
	}

	/**
	 * The status is computed before animateItemCheck flips the flag. Disabling the holder stops
	 * repeat taps during the 500 ms delay.
	 */
	private void checkOffItem(ShoppingListSection section, ShoppingListItem item, ShoppingListViewHolder holder) {
		String nextStatus = getItemStatus(item, holder);
		adapter.disableHolder(holder);
		enableTranscriptMode();
		animateItemCheck(holder, section, item, nextStatus);
		logItemChecked(item);
	}

	private void animateItemCheck(final ShoppingListViewHolder holder, final ShoppingListSection section, final ShoppingListItem item, final String nextStatus) {
		// Looked up or created now so the target section already exists when the delayed move
		// runs.
		final ShoppingListSection checkedOffSection = ShoppingListManager
				.getInstance()
				.getOrCreateSection(items, nextStatus);

		// The flag flips and is saved immediately; the section move waits 500 ms.
		item.setChecked(!item.isChecked());
		ShoppingListManager.getInstance().saveItem(item, item.isChecked());

		// Move the item to its new section after a short delay
        Handler handler = new Handler();
        // The Handler posts to the calling thread's looper. The runnable captures the section and
        // item as they were at call time.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Both branches pass the holder's value; it is null when updateRefineState
                        // unchecks items in bulk.
                        if(holder != null) {
                            adapter.moveItem(holder, item, section, checkedOffSection);
                        }else{
                            adapter.moveItem(null, item, section, checkedOffSection);
                        }
                    }
                }, 500L);

	}

	/**
	 * Only changes the disabled mode to normal, so the list can follow a moved item that lands at
	 * the visible end; any other mode is kept.
	 */
	private void enableTranscriptMode() {
		if (listView.getTranscriptMode() == AbsListView.TRANSCRIPT_MODE_DISABLED)
			listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
	}

	/**
	 * Needs rootView inflated and the activity attached. The manage button belongs to the
	 * activity, and this fragment becomes its click listener.
	 */
	private void initListView() {
        listView = (ExpandedListView) rootView.findViewById(R.id.expandable_list);
        listView = (ExpandedListView) rootView.findViewById(
                R.id.expandable_list);
		headerButton = ((ShoppingListActivity) getActivity()).getManageListButton();
		headerButton.setVisibility(View.VISIBLE);
		headerButton.setOnClickListener(this);

		adapter = new ShoppingListExpandableAdapter(getActivity(), this, items);
		listView.setAdapter(adapter);
	}

	private void loadShoppingList() {
		// Does nothing unless syncing is set: onCreateView and the delete actions set the flag,
		// and the item, manage and email actions clear it.
		if (ShoppingListManager.getInstance().isSyncing()) {
			ActivityUtil.showProgressDialog(activity);

			// Categories are refreshed first only when specials need a refresh and a store is
			// chosen. onSuccess or onCategoriesError then starts the sync.
			if (SpecialsListManager.getInstance().isNeedsRefresh()
					&& StoreManager.getInstance().getCurrentStore() != null) {
				SpecialsListManager.getInstance().loadCategories(this, prefs.getString("StoreId", ""));
			} else {
				ShoppingListManager.getInstance().syncWhenSignedIn(new Object[]{this});
			}
		}
	}

	@Override
	public void onListUpdated() {
		// Starts loadList, which reports back through onListLoaded.
		ShoppingListManager.getInstance().loadList(this);
	}

	@Override
	public void onError() {
		showConnectionError();
	}

	/**
	 * With a saved retrieval date, a non-blocking alert is shown. Without one, a modal dialog's OK
	 * button leaves the screen through onBackPressed. Cached items load in both cases.
	 */
	private void showConnectionError() {
        String errorMsg = getString(R.string.message_connectionError);
        if(prefs.contains("LastSlRetrievalDate")){
            errorMsg = getLastRetrievalText();
            ((ShoppingListActivity)getActivity()).showNoConnectionAlert(null, errorMsg);
        }else{
            new AlertDialog.Builder(getActivity())
                    .setMessage(errorMsg)
                    .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().onBackPressed();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }

        loadItems();
	}

	private String getLastRetrievalText() {
		// Only called when the key exists. The pattern's kk hours run 1 to 24, and the same string
		// is parsed once for the date and once for the time.
		String lastRetrievalDate = prefs.getString("LastSlRetrievalDate", "");
		String date = DateFormatUtils.formatDateLocalized(
				DateFormatUtils.parseDate(lastRetrievalDate, "yyyy-MM-dd'T'kk:mm:ss"), 3);
		String time = DateFormatUtils.formatTime(
				DateFormatUtils.parseDate(lastRetrievalDate, "yyyy-MM-dd'T'kk:mm:ss"), 3);
		return String.format(getString(R.string.shoppingList_lastRetrievalDate_format), date, time);
	}

	/**
	 * Dismisses the progress dialog shown by loadShoppingList or the delete actions.
	 */
	private void displayList() {
		refreshAdapter();
		ActivityUtil.dismissDialog(getActivity());
	}

	private void loadItems() {
		// A non-blank retailer setting sends the manager's facets through showFacets; otherwise
		// the list is drawn directly.
		if (!DataUtils.isBlank(ConfigurationManager.getInstance()
				.getRetailerSetting("P2G_MyMixxPosition"))) {
			showFacets(ShoppingListManager.getInstance().getFacets(), null);
		} else {
			displayList();
		}
	}

	private void refreshAdapter() {
		items = ShoppingListManager.getInstance().getSections(activity, null, items);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void applyFilters(ArrayList facets) {
		// Stores the chosen facets in the manager for later section building.
		ShoppingListManager.getInstance().setFacets(facets);
	}

	@Override
	protected void applySort(ArrayList tags) {
		// Do nothing
	}

	@Override
	public void setFacets(ArrayList facets, ArrayList tags) {
		super.setFacets(facets, tags);
		// Logs the selected facet keys after the base class applies them.
		logFilterSelection(facets);
	}

	@Override
	protected int getAdType() {
		return 3;
	}

	@Override
	public void fetchData() {
		// Base-class hook that redraws the list from the manager's current sections.
		displayList();
	}

	@Override
	protected void resetData() {
		// Clears facet selection, then reselects the default facet from the arguments. contains
		// and indexOf depend on Facet equality, and a facet missing from the list is ignored.
		ShoppingListManager.getInstance().resetFacets();
		if (getArguments() != null) {
			Facet facetDefault = getArguments().getParcelable("defaultFacet");
			List<Facet> facets = ShoppingListManager.getInstance().getFacets();
			if (facetDefault != null && facets.contains(facetDefault)) {
				facets.get(facets.indexOf(facetDefault)).setSelected(true);
			}
		}
	}

	// ///////////////////////////////////
	// Manage List actions
	public void openManageList() {
		logCategoryEvent("Manage List", "");
		Logger.getInstance().logPageView("/planning/shoppinglist/manage/");
		logLotameScreen("/planning/shoppinglist/manage/");

		// Clearing syncing keeps onResume from re-syncing while the overlay is open and closed.
		ShoppingListManager.getInstance().setSyncing(false);
		showManageFragment();
	}

	/**
	 * Acts as a toggle. If the tagged manage fragment is present, popping the back stack closes
	 * it; otherwise it is added with a back-stack entry so Back also closes it.
	 */
	private void showManageFragment() {
		Fragment fragmentManageList = getActivity().getSupportFragmentManager().findFragmentByTag(
				ShoppingListManageFragment.class.getSimpleName());
		if (fragmentManageList == null) {
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			fragmentManageList = ShoppingListManageFragment.newInstance();
			transaction.add(R.id.shopping_list_main_container, fragmentManageList,
					ShoppingListManageFragment.class.getSimpleName());
			transaction.addToBackStack(ShoppingListManageFragment.class.getSimpleName());
			transaction.commit();
		} else {
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	public void updateRefineState() {
		logCategoryEvent("Manage List", "Uncheck all items");
		// Unchecks every item in the "Checked Off" section, each aimed at the section the manager
		// assigns. The moves are posted, so on the UI thread they run after this loop ends instead
		// of changing the section while it is iterated.
		ShoppingListSection checkedOffSection = ShoppingListManager.getInstance().findSection(items, "Checked Off");

		if (checkedOffSection != null) {
			for (ShoppingListItem holder : (List<ShoppingListItem>) checkedOffSection.getItems()) {
                String nextStatus = ShoppingListManager.getInstance().getItemSectionName(holder);
                animateItemCheck(null, checkedOffSection, holder, nextStatus);
			}
		}
	}

	public void deleteCheckedOffItems() {
		logCategoryEvent("Manage List",
                "Delete All Checked Off");
		ActivityUtil.showProgressDialog(activity);
		// The result arrives through the delegate callbacks; setting syncing makes the next
		// onResume reload.
		ShoppingListManager.getInstance().resetAndSync(this);
		ShoppingListManager.getInstance().setSyncing(true);
	}

	public void deleteAllItems() {
		logCategoryEvent("Manage List", "Delete All");
		ActivityUtil.showProgressDialog(activity);
		ShoppingListManager.getInstance().resetAll(this);
		ShoppingListManager.getInstance().setSyncing(true);
	}

	@Override
	public void onCategoriesError(ErrorMessage message) {
		//load shopping list anyway
		ShoppingListManager.getInstance().syncWhenSignedIn(new Object[]{this});
	}

	@Override
	public void onSuccess() {
		ShoppingListManager.getInstance().syncWhenSignedIn(new Object[]{this});
	}

	@Override
	public void onListLoaded() {
		loadItems();
        listView.setEmptyView(rootView.findViewById(R.id.emptyElement));
	}

	/**
	 * Clears syncing so returning from the email screen does not trigger a sync.
	 */
	public void emailList() {
		logCategoryEvent("Manage List",
                "Email Shopping List");
		ActivityUtil.launchActivityWithAnimation(getActivity(), EmailListActivity.class, false,
				R.anim.slide_in_right, R.anim.slide_out_left);
		ShoppingListManager.getInstance().setSyncing(false);
	}

	@Override
	public void onClick(View view) {
		// The base class handles its own controls first; only the activity's manage button opens
		// the overlay.
		super.onClick(view);
		if (headerButton != null && view.getId() == headerButton.getId()) {
			openManageList();
		}
	}

	// ///////////////////////////////////
	// Item actions
	private void openItemDetails(ShoppingListItem item) {
		// Rebuilds the manager's flat item list from the sections so Position indexes the same
		// order the details screen uses; pos is -1 if the item is absent.
		ShoppingListManager.getInstance().setSyncing(false);
		ShoppingListManager.getInstance().getItems().clear();
		ShoppingListManager.getInstance().collectItems(ShoppingListManager.getInstance().getItems(), items);
		int pos = ShoppingListManager.getInstance().getItems().indexOf(item);

		Intent i = new Intent(getActivity(), ProductDetailsActivity.class);
		i.putExtra("Position", pos);
		i.putExtra("fromScreen", ProductDetailsEnum.SHOPPING_LIST);
		// The source string decides the cast, and a mismatched subtype throws ClassCastException.
		// Coupons are changed in place and get no extra.
		if (item.getSource().equals("DigitalCoupons")) {
			((Coupon) item).setDetails(WSConstants.SHOPPING_LIST_DETAILS);
		} else if (item.getSource().equals("Rewards")) {
			putRewardExtra(i, (Reward) item);
		} else if (item.getSource().equals("ShoppingApp")) {
			putFeaturedProductExtra(i, (FeaturedProduct) item);
		} else {
			putCircularItemExtra(i, (CircularItem) item);
		}

		// Request code 1 is used for the details screen.
		startActivityForResult(i, 1);
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public static ShoppingListFragment newDefaultInstance() {
		return newInstance(null);
	}

	/**
	 * Arguments are set only for a non-null facet, and resetData reads them back under
	 * "defaultFacet".
	 */
	public static ShoppingListFragment newInstance(Facet facetDefault) {
		ShoppingListFragment fragment = new ShoppingListFragment();
		if(facetDefault != null) {
			Bundle b = new Bundle();
			b.putParcelable("defaultFacet", facetDefault);
			fragment.setArguments(b);
		}
		return fragment;
	}

    /**
     * Every event uses the fixed "Shopping List" category and a value of -1.
     */
    private void logCategoryEvent(String action, String label) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("KeyEventCategory", "Shopping List");
        data.put("KeyEventAction", action);
        data.put("KeyEventLabel", label);
        data.put("KeyEventValue", -1);
        Logger.getInstance().logAnalytics(data);

    }

    /**
     * Joins the keys of selected facets with commas and trims the trailing one; selecting A and B
     * gives "A,B". If nothing is selected, no event is sent.
     */
    private void logFilterSelection(ArrayList tags) {
        StringBuilder tagsSelectedString = new StringBuilder();
        for (int i = 0; i < tags.size(); i++) {
            if (((Facet) tags.get(i)).isSelected()) {
                tagsSelectedString.append(((Facet) tags.get(i)).getKey());
                tagsSelectedString.append(",");
            }
        }
        if (tagsSelectedString.length() > 0) {
            tagsSelectedString.setLength(tagsSelectedString.length() - 1);
            logCategoryEvent("Filter", tagsSelectedString.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger logger = Logger.getInstance();
        String viewName = "/planning/shoppinglist/";

        logger.logPageView(viewName);
        logLotameScreen(viewName);

        // Runs on every resume; the syncing flag decides whether a load actually happens.
        loadShoppingList();
    }

    private void logLotameScreen(String page) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
        data.put("KeyLotameScreenName", page);
        data.put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        Logger.getInstance().logData(data);
    }

    /**
     * Runs after the toggle, so it logs the new state. The name is HTML-encoded, ListId defaults
     * to "", and ItemGuid is added only for ProductItem instances.
     */
    private void logItemChecked(ShoppingListItem item){
        StringBuilder b = new StringBuilder();
        b.append("<Name>")
                .append(TextUtils.htmlEncode(item.getName()))
                .append("</Name>")
                .append("<ListId>")
                .append(DataUtils.getAppPreferences().getString("ShoppingListId", ""))
                .append("</ListId>");

        if(ProductItem.class.isInstance(item)){
            b.append("<ItemGuid>")
                    .append(((ProductItem)item).getUpc())
                    .append("</ItemGuid>");
        }

        Logger.getInstance().logEvent(LoggerEventId.LIST_ITEM_CHECKED, b.toString());
    }
}
