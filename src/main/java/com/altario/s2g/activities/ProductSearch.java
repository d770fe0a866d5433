/*
 * Lets the user search products from a text box, with suggestions fetched as they type. Each text
 * change cancels the pending suggestion timer and, if text remains, schedules a products.suggest
 * request 200 ms later through ProductManager. ProductManager's shared query-results list is the
 * data behind the suggestion adapter. Pressing search with at least 3 trimmed characters, or
 * tapping a suggestion, builds a products.search URL, resets the search query, category and
 * primary products, logs the page and calls loadProducts. Receivers registered on each resume
 * route suggestion completion, search completion and search errors back here to refresh the list,
 * open the next screen or offer a retry.
 */
package com.altario.s2g.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.s2g.data.Category;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.CategoryManager;
import com.altario.s2g.business.ProductManager;
import com.altario.s2g.gui.adapters.SuggestionListAdapter;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is responsible for search.
 */
public class ProductSearch extends S2GSlideMainActivity implements
		AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

	/**
	 * Filters are created once, on the first onSuccess call, and the same instances are reused by
	 * every later registration.
	 */
	private IntentFilter searchResultsFilter;
	private IntentFilter searchReceiverFilter;
	private IntentFilter errorFilter;
	
	/**
	 * Holds the URL of the last search passed to loadProducts. The retry button reloads it and the
	 * single-product path hands it to the details screen. It stays empty until a search is made.
	 */
	String searchUrl = "";
	/**
	 * Wraps the same list object that ProductManager returns from getQueryResults, so code edits
	 * that list and then calls notifyDataSetChanged to redraw.
	 */
	SuggestionListAdapter suggestionAdapter;
	EditText searchText = null;
	/**
	 * Replaced by a new Timer on every keystroke that leaves text in the box, because a cancelled
	 * Timer cannot schedule further tasks.
	 */
	Timer suggestTimer = new Timer();

	@Override
	protected int setupAdView() {

		return R.layout.s2g_product_search;

	}

	/**
	 * Called from onResume to register this screen's receivers. Receivers and filters are built
	 * only when still null, but registration happens on every call, matching the base onPause,
	 * which unregisters productReceiver and cartReceiver.
	 */
	@Override
	protected void onSuccess() {

        if (productReceiver == null) {

			// Create the new broadcast receiver.
			productReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Dispatches on the intent action: suggestion completion refreshes the
					// suggestion list and search completion decides which screen to open.
					if (intent.getAction().equals(
							BusinessConstants.INTENT_SUGGESTIONS_COMPLETED)) {
						onOrdersComplete();
					} else if (intent.getAction().equals(
							BusinessConstants.INTENT_PRODUCT_SEARCH_COMPLETED)) {
						onSearchComplete();
					} else if (intent.getAction().equals(
							BusinessConstants.INTENT_PRODUCT_SEARCH_ERROR)) {
						handleSearchError(intent);
					}
				}
			};
		}

		// Registered only with errorFilter, so every intent it receives is handled as a search
		// error.
		if (cartReceiver == null) {

			// Create the new broadcast receiver.
			cartReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					handleSearchError(intent);
				}
			};
		}

		if (searchReceiverFilter == null) {
			searchReceiverFilter = new IntentFilter(
					BusinessConstants.INTENT_SUGGESTIONS_COMPLETED);
		}

		if (searchResultsFilter == null) {
			searchResultsFilter = new IntentFilter(
					BusinessConstants.INTENT_PRODUCT_SEARCH_COMPLETED);
		}

		if (errorFilter == null) {
			errorFilter = new IntentFilter(
					BusinessConstants.INTENT_PRODUCT_SEARCH_ERROR);
		}

		// The same productReceiver is registered under two filters so one object handles both the
		// suggestion and the search completion broadcasts.
		registerReceiver(productReceiver, searchReceiverFilter);
		registerReceiver(productReceiver, searchResultsFilter);
		registerReceiver(cartReceiver, errorFilter);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This screen provides its own search box, so the nav-bar search button and the title bar
		// are hidden.
		searchButton.setVisibility(View.GONE);
		findViewById(R.id.title_bar).setVisibility(View.GONE);
		searchText = (EditText) findViewById(R.id.product_search_text);
		searchText.setVisibility(View.VISIBLE);
		searchText.setOnEditorActionListener(this);
		// Places the cursor after any text already in the box.
		searchText.setSelection(searchText.getText().length());
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Make sure we don't have an existing update timer
				// outstanding.
				suggestTimer.cancel();

				// Removes cancelled tasks from the old timer's queue.
				suggestTimer.purge();

				// Make sure we have at least 1 character in the text box.
				if (searchText.length() > 0) {
					// The final local copy lets the task cancel its own timer even after
					// suggestTimer has been replaced by a later keystroke.
					final Timer timer = new Timer();
					suggestTimer = timer;

					// Start a timer to request suggestions.
					suggestTimer.schedule(new TimerTask() {

						@Override
						public void run() {
							// URL for the server request.
							StringBuilder url = new StringBuilder(
									DataUtils
											.getServiceUrl("products.suggest"));

							// Service URLs that already carry a query string get the term appended
							// with "&", others start one with "?". A base of ".../suggest" becomes
							// ".../suggest?q=milk&take=10".
							if (url.toString().contains("?")) {
								url.append(
										"&q=")
										.append(DataUtils
												.urlEncode(searchText.getText()
														.toString()));
								url.append("&take=");

							} else {
								url.append(
										"?q=")
										.append(DataUtils
												.urlEncode(searchText.getText()
														.toString()));
								url.append("&take=");

							}

							url.append(10);

							// The URL is passed wrapped in an Object array. The
							// suggestions-completed broadcast is what leads to onOrdersComplete.
							ProductManager.getInstance().fetchQueryResults(new Object[] {
									url.toString()
							});

							// Cancel and clear the timer.
							timer.cancel();

							timer.purge();

						}
					}, 200);

				}

				else {
					// An emptied box resets the list to just the "Can't find it?" entry, which
					// leads to the UserDefined screen.
					ProductManager.getInstance().getQueryResults().clear();
					ProductManager.getInstance().getQueryResults().add("<u>Can't find it?</u>");
					suggestionAdapter.notifyDataSetChanged();
				}
			}
		});
		ListView suggestionsList = (ListView) findViewById(R.id.product_search_suggestion_list);
		// Each creation installs a fresh list in ProductManager, holding only the "Can't find it?"
		// entry, before the adapter is bound to it.
		ProductManager.getInstance().setQueryResults(new ArrayList<String>());
		ProductManager.getInstance().getQueryResults().add("<u>Can't find it?</u>");
		suggestionAdapter = new SuggestionListAdapter(
				ProductSearch.this, R.layout.s2g_category_row,
				ProductManager.getInstance().getQueryResults());
		suggestionsList.setAdapter(suggestionAdapter);
		suggestionsList.setOnItemClickListener(this);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android
	 * .widget.TextView, int, android.view.KeyEvent)
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// A null event comes from an editor action with no key event. With a key event, only
		// ACTION_DOWN is handled, so one Enter press does not search twice.
		if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH
					|| event == null
					|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				// Requires at least 3 characters after trimming. For example, " ab " trims to 2
				// and shows the too-short alert instead.
				if (searchText.getText().toString().trim().length() >= 3) {
					// Build a URL for the new search.
					StringBuilder url = new StringBuilder(
							DataUtils.getServiceUrl("products.search"));

                    // if the search url already contains a ?,
                    // then use &q= for the search

                    if (url.toString().contains("?")) {
                        url.append("&q=").append(DataUtils.urlEncode(searchText.getText().toString()));
                        url.append("&take=");
                    } else {
                        url.append("?q=").append(DataUtils.urlEncode(searchText.getText().toString()));
                        url.append("&take=");
                    }

					url.append(10);
					ProductManager.getInstance().setSearchQuery(
                        searchText.getText().toString());
					// An empty Category replaces the current one, and primary products are cleared
					// before loading so onSearchComplete counts only the new results.
					CategoryManager.getInstance().setCategory(
							new Category());
					ProductManager.getInstance().clearPrimaryProducts();
					ActivityUtil.showProgressDialog(this);

					searchUrl = url.toString();
					
					// Substitutes the trimmed term into the path template, so "milk" gives
					// "/mcom/search/typed/milk".
					String screenName = "/mcom/search/typed/{search term}".replace("{search term}",
							searchText.getText().toString().trim());
					Logger.getInstance().logPageView(screenName);
					
					// Double-brace initialisation builds an anonymous HashMap subclass, which
					// reads screenName from the enclosing scope.
					Logger.getInstance().logData(new HashMap<String, Object>() {
	                    {
                            put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
                            put("KeyLotameScreenName", screenName);
							put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
	                    }
	                });
					
					// Initiate the search request.
					ProductManager.getInstance().loadProducts(new Object[] {
							url.toString(),
                            Boolean.valueOf(false)
					});
				}

				else {
					// The alert cannot be cancelled by back or an outside touch, only dismissed
					// with OK. The box is cleared right after showing it.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ProductSearch.this);

					builder.setMessage(R.string.message_searchKeywordTooShort)
							.setCancelable(false)
							.setPositiveButton(R.string.alert_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});

					// Build and display the dialog.
					AlertDialog alert = builder.create();

					alert.show();
					searchText.setText("");
				}
			}

		}
		// Returns true on every path, so the editor action is always consumed.
		return true;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView, android.view.View, int, long)
	 */
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // A row whose text equals the "Can't find it?" marker opens UserDefined. Any other row is
        // used as the search term, with no minimum-length check.
        if (((String) ProductManager.getInstance().getQueryResults().get(position))
                .equals("<u>Can't find it?</u>")) {

            ActivityUtil.launchActivityWithAnimation(this,
                    UserDefined.class, false, R.anim.slide_in_right,
                    R.anim.slide_out_left);

        } else {

            // Setting the text also fires onTextChanged, which schedules another suggestion
            // request for that text.
            searchText.setText(parent.getAdapter().getItem(position)
                    .toString());

            StringBuilder url = new StringBuilder(
                    DataUtils.getServiceUrl("products.search"));

            if (url.toString().contains("?")) {
                url.append(
                        "&q=")
                        .append(DataUtils.urlEncode(parent
                                .getAdapter().getItem(position)
                                .toString()));
                url.append("&take=");
            } else {
                url.append(
                        "?q=")
                        .append(DataUtils.urlEncode(parent
                                .getAdapter().getItem(position)
                                .toString()));
                url.append("&take=");
            }

            url.append(10);
            // Read after setText, so the stored query equals the tapped suggestion.
            String searchQuery = searchText.getText().toString();
            ProductManager.getInstance().setSearchQuery(searchQuery);
            CategoryManager.getInstance().setCategory(new Category());
            ProductManager.getInstance().clearPrimaryProducts();
            ActivityUtil.showProgressDialog(this);
            searchUrl = url.toString();

            String screenName = "/mcom/search/typed/{search term}".replace("{search term}", parent.getAdapter().getItem(position).toString());
            Logger.getInstance().logPageView(screenName);
            Logger.getInstance().logData(new HashMap<String, Object>() {
                {
                    put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
                    put("KeyLotameScreenName", screenName);
                    put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
                }
            });

            // A second event carrying the search term is logged only on this tap path. The typed
            // path in onEditorAction logs just the page event.
            Logger.getInstance().logData(new HashMap<String, Object>() {
                {
                    put("KeyEventId", LoggerEventId.LOTAME_SEARCH);
                    put("KeyLotameSearchTerm", searchQuery);
                }
            });

            // Initiate the search request.
            ProductManager.getInstance().loadProducts(new Object[] {
                    url.toString(), Boolean.valueOf(false)
            });
        }
    }

	/**
	 * This method handles searching completion.
	 */
	final void onOrdersComplete() {

		// With text present, the list is redrawn only once no requests are pending, and the "Can't
		// find it?" entry is added if the results came back empty. With the box empty, the whole
		// list is cleared, marker included.
		if (searchText.length() > 0) {

			// Check whether all pending requests are done.
			if (ProductManager.getInstance().getPendingRequests() == 0) {
				if (ProductManager.getInstance().getQueryResults().size() == 0)
					ProductManager.getInstance().getQueryResults().add("<u>Can't find it?</u>");

				// Refresh the list.
				suggestionAdapter.notifyDataSetChanged();

			}
		}

		else {
			ProductManager.getInstance().getQueryResults().clear();

			// Refresh the list.
			suggestionAdapter.notifyDataSetChanged();
		}

	}
	
	/**
	 * Closes the progress dialog opened by the search. Exactly one primary product opens the
	 * details screen for item 0 with searchUrl. Zero or several products open the listing.
	 */
	final void onSearchComplete() {
		ActivityUtil.dismissProgressDialog(ProductSearch.this);

		if (ProductManager.getInstance().getPrimaryProducts().size() == 1) {

			// Launch the product details activity.
			Bundle extras = new Bundle();
			extras.putInt("ProductListId", 0);
			extras.putString("Url", searchUrl);
			extras.putString("ActivityContent",
					"ProductDetailsFromSearch");

			ActivityUtil
					.launchActivityWithBundleAnimation(ProductSearch.this,
							ProductDetailsFragmentActivity.class, false, extras,
							R.anim.slide_in_right, R.anim.slide_out_left);

		} else {
			// Build a URL for the server request.
			StringBuilder productUrl = new StringBuilder(
					DataUtils.getServiceUrl("products.search"));

            // if the product url already contains a ?,
            // then use &q= in the URL
            if (productUrl.toString().contains("?")) {
                productUrl.append("&q=").append(DataUtils.urlEncode(searchText.getText().toString()));
            } else {
                productUrl.append("?q=").append(DataUtils.urlEncode(searchText.getText().toString()));
            }

			Bundle extras = new Bundle();
			extras.putString("Url", productUrl.toString());
			extras.putString("ActivityContent",
					"ProductsSearch");

			ActivityUtil.launchActivityWithBundleAnimation(
					ProductSearch.this, ProductListing.class, false, extras,
					R.anim.slide_in_right, R.anim.slide_out_left);

		}

	}
	
	/**
	 * This method handles an error while searching.
	 * 
	 * @param intent
	 *            The intent associated with the error.
	 */
	private void handleSearchError(Intent intent) {
		// Defaults to -1 when the intent carries no code. Code 204 opens the listing screen
		// without a Url extra instead of showing an alert.
		int errorCode = intent.getIntExtra("Error code", -1);
		ActivityUtil.dismissProgressDialog(ProductSearch.this);
		if (errorCode == 204) {
			Bundle extras = new Bundle();

			extras.putString("ActivityContent",
					"ProductsSearch");
			ActivityUtil.launchActivityWithBundleAnimation(
					ProductSearch.this, ProductListing.class, false, extras,
					R.anim.slide_in_right, R.anim.slide_out_left);

		} else {
			// Falls back to the generic connection-error text when the intent carries no message.
			ErrorMessage message = (ErrorMessage) intent
					.getSerializableExtra("Error Message");
			if (message == null) {
				message = new ErrorMessage();
				message.setMessage(getString(R.string.message_genericConnectionError));
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(
					ProductSearch.this);

			builder.setMessage(message.getMessage()).setCancelable(false)
					.setPositiveButton(getResources()
							.getString(R.string.alert_retry),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The user requested a reloading of the
									// data. Dismiss
									// the dialog and reload the data.
									dialog.dismiss();

									// Initiate the request to reload the data.
									ActivityUtil
											.showProgressDialog(ProductSearch.this);

									// Retry repeats the request for searchUrl, the last search
									// started here.
									ProductManager.getInstance().loadProducts(
											new Object[] {
													searchUrl,
                                                    Boolean.valueOf(false)
											});
								}
							})
					.setNegativeButton(getResources().getString(R.string.alert_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The user selected not to reload data.
									dialog.dismiss();

								}
							});

			// Build and display the dialog.
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	@Override
    public void onResume() {

        // The base onResume runs first and registers the cart and store receivers. onSuccess then
        // adds this screen's search receivers, and the base onPause removes both sets.
        super.onResume();

        // Register the receivers.
        onSuccess();

        Logger.getInstance().logPageView("/mcom/search");

        Logger.getInstance().logData(new HashMap<String, Object>() {

            {

                put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
                put("KeyLotameScreenName", "/mcom/search");
                put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));

            }

        });

        // Show the keyboard after a short delay.
        searchText.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Deferred 200 ms through the view's message queue.
                DisplayUtils.showKeyboard(searchText, getApplicationContext());

            }
        }, 200);

        searchText.setSelection(searchText.getText().length());
        // Redraws the list, which ProductManager may have changed while the screen was paused.
        suggestionAdapter.notifyDataSetChanged();
    }
	
	@Override
	public void onDrawerOpened(View drawer) {
		// Hides the soft keyboard so it does not sit over the opened drawer.
		DisplayUtils.hideKeyboard(searchText, getApplicationContext());

	}
}
