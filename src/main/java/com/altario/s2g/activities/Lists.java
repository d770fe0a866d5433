package com.altario.s2g.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.s2g.data.Category;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.MyList;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.CategoryManager;
import com.altario.s2g.business.ListsManager;
import com.altario.s2g.business.ServicesApiEntryManager;
import com.altario.s2g.gui.adapters.MyListsArrayAdapter;
import com.altario.util.ActivityUtil;

import java.util.ArrayList;

/**
 * The My Lists Activity of the application. This class is responsible for displaying
 * the user's list of named shopping lists in buy-online
 */
public class Lists extends S2GSlideMainActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Rows map one-to-one onto ListsManager's lists, because onItemClick indexes that list by row
	 * position.
	 */
	private ListView listView;
	private IntentFilter refreshFilter;
	private IntentFilter errorFilter;
	private boolean receiversRegistered;

	@Override
	protected int setupAdView() {
		return R.layout.s2g_my_lists_screen;
	}

	@Override
	protected void onSuccess() {
		// onSuccess runs from both onCreate and onResume, so each receiver and filter is built
		// only once and then reused.
		if (productReceiver == null)
			productReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					// Only LISTS_LOADED reaches this receiver through refreshFilter, so this check
					// guards nothing else.
					if (intent.getAction().equals(BusinessConstants.LISTS_LOADED)) {

						// Lists received. Remove loading dialog and
						// show the lists.
						unregisterSlideReceivers();

					}

				}

			};

		if (cartReceiver == null)
			cartReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// cartReceiver is registered only with errorFilter, so every intent it gets is
					// a LISTS_ERROR.
					showError(intent);

				}

			};

		if (refreshFilter == null)
			refreshFilter = new IntentFilter(BusinessConstants.LISTS_LOADED);

		if (errorFilter == null)
			errorFilter = new IntentFilter(BusinessConstants.LISTS_ERROR);

		// Registration runs once until the next onPause unregisters both receivers.
		if (!receiversRegistered) {
			registerReceiver(productReceiver, refreshFilter);
			registerReceiver(cartReceiver, errorFilter);
			receiversRegistered = true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		listView = (ListView) findViewById(R.id.lists_screen_category_list);

		listView.setOnItemClickListener(this);
		TextView title = (TextView) findViewById(R.id.title_bar_title_text);
		title.setText(getString(R.string.panelView_myLists_text));

		emptyText = (TextView) this.findViewById(R.id.lists_no_content_label);

		// The receivers are registered before onOrdersComplete starts the fetch, so the
		// LISTS_LOADED or LISTS_ERROR broadcast is not missed.
		onSuccess();
		onOrdersComplete();

		this.loadAd(9,R.id.lists_screen_ad_layout);
	}

	/**
	 * Assumes the adapter was built from the same list ListsManager returns now, since position is
	 * used as a direct index.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Retrieve lists.
		ArrayList<MyList> lists = ListsManager.getInstance().getLists();

		// Get the specific list information for the view clicked.
		MyList list = lists.get(position);

		// A missing "self" entry passes a null Url to ProductListing.
		String myListItemsUrl = (String) list.getItems().get("self");

		// Show the product listing activity.
		Bundle bundle = new Bundle();
		bundle.putString("Url", myListItemsUrl);
		bundle.putString("MyListName", list.getTitle());
		bundle.putString("ActivityContent", "MyLists");
		// Resets the shared category to an empty one before the listing opens.
		CategoryManager.getInstance().setCategory(new Category());
		ActivityUtil.launchActivityWithBundleAnimation(this,
				ProductListing.class, false, bundle,
				R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onResume() {
		super.onResume();

		onSuccess();

		// The flag is cleared right after the progress dialog is shown, so only the first resume
		// after authentication shows it.
		if (ServicesApiEntryManager.getInstance().getAuthenticationPending()) {
			ActivityUtil.showProgressDialog(this);
			ServicesApiEntryManager.getInstance().setAuthenticationPending(
					false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		receiversRegistered = false;
	}

	/**
	 * Shows an error message to the user.
	 */
	private void showError(Intent intent) {
		// -1 when the broadcast carries no error code.
		int errorCode = intent.getIntExtra("Error code", -1);

		// Dismiss loader.
		ActivityUtil.dismissDialog(this);

		// 204 (HTTP No Content) means the user has no lists, so it shows the empty message instead
		// of an error.
		if (errorCode == 204) {
			// No content received. Show empty text.

			setViewVisibility(listView, true);

			emptyText.setText(getString(R.string.message_noList));
		} else {
			// Show error dialog with retry option.
			// Retrieve error message from message extra.
			ErrorMessage em = (ErrorMessage) intent
					.getSerializableExtra("Error Message");

			// If the error message is null, create the generic connection
			// problems message.
			if (em == null) {
				em = new ErrorMessage();
				em.setMessage(getString(R.string.message_genericConnectionError));
			}

			// Displays an alert with retry option.
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder
					.setMessage(em.getMessage())
					.setCancelable(false)
					.setPositiveButton(
							getResources().getString(R.string.alert_retry),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Retry goes through onOrdersComplete, which shows the loader
									// again and refetches. The receivers stay registered.
									onOrdersComplete();
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.alert_cancel),
							null).create().show();

		}

	}

	/**
	 * Sets the list view adapter, or shows the empty text when there are no lists
	 * 
	 * @param lists
	 */
	private void showLists(ArrayList lists) {

		// An empty list returns before any adapter is set, so only the no-lists message changes.
		if (lists.isEmpty()) {

			setViewVisibility(listView, true);

			emptyText.setText(getString(R.string.message_noList));

			return;
		}

		MyListsArrayAdapter adapter = new MyListsArrayAdapter(this,
				R.layout.s2g_my_lists_row, lists);

		listView.setAdapter(adapter);

	}

	/**
	 * Dismisses the loader and shows the retrieved lists.
	 */
	final void unregisterSlideReceivers() {
		ActivityUtil.dismissDialog(this);
		// Lists are read from ListsManager, not from the broadcast intent.
		showLists(ListsManager.getInstance().getLists());
	}

	/**
	 * Force the retrieval of the shopping lists
	 */
	final void onOrdersComplete() {
		// The loader stays up until a LISTS_LOADED or LISTS_ERROR broadcast dismisses it.
		ActivityUtil.showProgressDialog(this);
		ListsManager.getInstance().fetchLists();
	}

}
