/*
 * Runs the first of four checkout steps, where the user confirms a pickup store or a delivery
 * address before a date is chosen. onCreate registers two broadcast receivers and then uses the
 * CheckoutManager slot id to pick a path. For pickup it inflates the store view and requests
 * pickup fulfillment info. For delivery it inflates the delivery form and requests the address
 * book; the addresses-loaded broadcast picks a primary address and requests fulfillment info for
 * it, and the fulfillment-loaded broadcast shows the service type and picks a district or asks for
 * one. Continue goes straight to CheckoutDate for pickup, while delivery validates, saves the
 * instructions, submits and opens CheckoutDate once the submitted broadcast arrives. State is
 * shared through the CheckoutManager and UserManager singletons and through deliveryState, which
 * decides what a tap on the delivery location opens.
 */
package com.altario.s2g.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.s2g.data.Address;
import com.altario.CircularData.s2g.data.DistrictOption;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Fulfillment;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.StoreManager;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.CheckoutManager;
import com.altario.s2g.business.ServicesApiEntryManager;
import com.altario.s2g.business.UserManager;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;

import java.util.HashMap;

/**
 * Listens for touches on the delivery instructions field; clicks arrive through the overridden
 * onClick, which calls the base class first.
 */
public class FulfillmentInformation extends S2GSlideMainActivity implements View.OnTouchListener {
	/**
	 * Container that onCountLoaded inflates the pickup or delivery layout into; onCreate empties
	 * it first.
	 */
	private RelativeLayout contentLayout;
	private Button continueButton;

	private TextView titleText;
	private TextView stepText;

	/**
	 * This and the other delivery views below are looked up only when onCountLoaded(0) inflates
	 * the delivery form, so they stay null on the pickup path.
	 */
	private RelativeLayout deliveryLocationLayout;
	private TextView deliveryLocationText;
	
	private ScrollView scrollView;
	private EditText deliveryInstructionsField;
	private RelativeLayout districtsLayout;
	Button districtsButton;

	/**
	 * The six filters are created once in onSuccess and reused each time the receivers are
	 * registered again.
	 */
	private IntentFilter addressLoadedFilter;
	private IntentFilter addressErrorFilter;
	private IntentFilter districtsFilter;
	private IntentFilter districtsErrorFilter;
	private IntentFilter checkoutDateFilter;
	private IntentFilter checkoutDateErrorFilter;

	/**
	 * Chooses what tapping the delivery location does in onCountLoaded(): 0 does nothing, as the
	 * form is already shown, 1 opens the address book, 2 opens the add-address screen. It stays 0
	 * until addresses load or fail.
	 */
	private int deliveryState;

	/** True while the receivers registered in onCreate have not yet been seen by onResume. */
	private boolean receiversRegisteredInCreate;

	/**
	 * Linear search of the address book for the first address whose nickname equals id; returns
	 * null when no address matches.
	 */
	private Address findAddress(String id) {
		int size = UserManager.getInstance().getAddressBook().getAddresses().size();
		Address address = null;
		for (int i = 0; i < size; i++) {
			if (UserManager.getInstance().getAddressBook().getAddresses().get(i).getNickname().equals(id)) {
				address = UserManager.getInstance().getAddressBook().getAddresses().get(i);
				break;
			}
		}
		return address;
	}

	//region CALLBACKS

	private void onCountLoaded(int state) {
		// For pickup this shows the store view whatever state is passed; for delivery, state 0
		// inflates the form, 1 launches AddressBook and 2 launches AddressActivity, both with
		// AddressType set to delivery. The step label takes 1 and 4 as format arguments of the
		// string resource.
		stepText.setText(String.format(getString(R.string.mcNavigation_checkoutProgressLabel_text, 1, 4)));

		if (CheckoutManager.getInstance().getSlotId().equals("pickup")) {
			getLayoutInflater().inflate(R.layout.s2g_checkout_fulfillment_pickup, contentLayout);
			titleText.setText(getString(R.string.mcCheckoutLocation_pickup_title));

			TextView locationText = (TextView)findViewById(R.id.checkout_fulfillment_pickup_location);
			TextView hoursText = (TextView)findViewById(R.id.checkout_fulfillment_pickup_hours);

			// Each '|' starts a new line and every '-' is then dropped, so hours of 'a-b|c-d' show
			// as 'ab' above 'cd'.
			String hours = StoreManager.getInstance().getCurrentStore().getHours().replace("|", "\n");
			hours = hours.replace("-", "");

			// Shows the name, then the street, then 'city, state, zip', each from the current
			// store in StoreManager.
			locationText.setText(StoreManager.getInstance().getCurrentStore().getName() + "\n" + StoreManager.getInstance().getCurrentStore().getAddress() + "\n" +
					StoreManager.getInstance().getCurrentStore().getCity() + ", " + StoreManager.getInstance().getCurrentStore().getState() +
					", " + StoreManager.getInstance().getCurrentStore().getZipCode()); 
			hoursText.setText("Store Hours:\n" + hours);

		} else if (CheckoutManager.getInstance().getSlotId().equals("delivery")) {
			switch (state) {
			/* Show the delivery location form */
			case 0: {
				getLayoutInflater().inflate(R.layout.s2g_checkout_fulfillment_delivery, contentLayout);
				titleText.setText(getString(R.string.mcCheckoutLocation_delivery_title));

				deliveryLocationLayout = (RelativeLayout)findViewById(R.id.checkout_delivery_location_layout);
				// Taps go to onClick, which calls back into this method with the current
				// deliveryState.
				deliveryLocationLayout.setOnClickListener(this);

				deliveryLocationText = (TextView)findViewById(R.id.checkout_fulfillment_delivery_location);

				districtsLayout = (RelativeLayout)findViewById(R.id.checkout_delivery_districts_layout);

				districtsButton = (Button)findViewById(R.id.checkout_delivery_districts_btn);
				districtsButton.setOnClickListener(this);

				scrollView = (ScrollView)findViewById(R.id.checkout_fulfillment_scroll_view);
				deliveryInstructionsField = (EditText)findViewById(R.id.checkout_fulfillment_delivery_instructions);
				// onTouch uses this to keep the scroll view from taking over scrolling while the
				// field holds text.
				deliveryInstructionsField.setOnTouchListener(this);

				break;
			}
			/* There are saved addresses, let the user pick the one they want to use */
			case 1: {
				Bundle b = new Bundle();
				b.putString("AddressType", "delivery");
				ActivityUtil.launchActivityWithBundleAnimation(this, AddressBook.class, false, b, R.anim.slide_in_right, R.anim.slide_out_left);
				break;
			}
			/* If there is no address, prompt the user to add one */
			case 2: {
				Bundle b = new Bundle();
				b.putString("AddressType", "delivery");
				ActivityUtil.launchActivityWithBundleAnimation(this, AddressActivity.class, false, b, R.anim.slide_in_right, R.anim.slide_out_left);
				break;
			}
			}
		}
	}

	private void handleAddressError(Intent intent) {
		/* If there is no address, prompt the user to add one */
		/* If there is an error, let the user try again */
		int errorCode = intent.getIntExtra("Error code", -1);
		// Any address error clears the primary address, so validateAndContinue will ask for a
		// delivery address until one is loaded or picked.
		UserManager.getInstance().setPrimaryAddress(null);

		// A 404 gets the no-address text and deliveryState 2, so the next tap on the location
		// opens the add-address screen.
		if (errorCode == 404) {
			ActivityUtil.dismissDialog(FulfillmentInformation.this);
			String message = getString(R.string.mcCheckoutLocation_delivery_noAddressInstructions_text);
			deliveryLocationText.setText(message);
			deliveryState = 2;
		} else {
			ActivityUtil.dismissDialog(FulfillmentInformation.this);
			// Other codes, including -1 when the intent carries no code, get a retry that fetches
			// addresses again. Cancel leaves deliveryState unchanged, so if it is still 0 a tap on
			// the location does nothing.
			new AlertDialog.Builder(FulfillmentInformation.this).setMessage(getString(R.string.message_genericConnectionError)).setCancelable(false)
			.setPositiveButton(getString(R.string.alert_retry), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityUtil.showProgressDialog(FulfillmentInformation.this);
					UserManager.getInstance().fetchAddresses();
				}
			}).setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		}

	}

	private void showFulfillmentServices(Fulfillment fulfillment) {
		if (CheckoutManager.getInstance().getSlotId().equals("pickup")) {
			// This local hides the title bar field of the same name; only the services label
			// changes here.
			TextView titleText  = (TextView)findViewById(R.id.checkout_fulfillment_pickup_services);
			titleText.setText(fulfillment.getType());
		} else if (CheckoutManager.getInstance().getSlotId().equals("delivery")) {
			TextView titleText  = (TextView)findViewById(R.id.checkout_fulfillment_delivery_services_title);
			TextView servicesText = (TextView)findViewById(R.id.checkout_fulfillment_delivery_services);

			titleText.setVisibility(View.VISIBLE);
			servicesText.setVisibility(View.VISIBLE);
			servicesText.setText(fulfillment.getType());
			// Restores the instructions saved on the last submit, or the empty value that
			// onOrdersComplete stores when no address is chosen.
			deliveryInstructionsField.setText(DataUtils.getUserPreferenceString("deliveryInstructions"));
		}
	}

	/* Handles a failure while loading the fulfillment options */
	private void handleCheckoutError(Intent intent) {
		// With both cleared, validateAndContinue stops and shows CheckoutManager's error message
		// or the ZIP-unavailable message.
		CheckoutManager.getInstance().setDistrict(null);
		CheckoutManager.getInstance().setFulfillment(null);
		int errorCode = intent.getIntExtra("Error code", -1);

		ActivityUtil.dismissDialog(FulfillmentInformation.this);

		// 204 and 404 both mean the address's ZIP has no delivery service, shown without a retry.
		if (errorCode == 204 || errorCode == 404) {
			String message = getString(R.string.message_deliveryZIPUnavailable);
			showAlert(message);
		} else {
			ErrorMessage error = (ErrorMessage)intent.getSerializableExtra("Error Message");
			// The intent may carry no ErrorMessage, so a generic authorization message takes its
			// place.
			if (error == null) {
				error = new ErrorMessage();
				error.setMessage(getString(R.string.message_connectionAuthorizationError));
			}

			CustomDialog.OnButtonClickListener listener = null;
			// Only an intent without an error code gets this listener: positive repeats the
			// delivery fulfillment request for the primary address and negative closes the
			// activity. Other codes show the message with a null listener.
			if (errorCode == -1) {
				listener = new CustomDialog.OnButtonClickListener() {

					@Override
					public void onClick(boolean isPositive) {
						if (isPositive) {
							ActivityUtil.showProgressDialog(FulfillmentInformation.this);
							Address address = UserManager.getInstance().getPrimaryAddress();
							// Builds the same request as unregisterSlideReceivers: the delivery
							// option with placeholders removed, then the address company appended.
							CheckoutManager.getInstance().fetchFulfillmentInfo(new Object[]{DataUtils.removePlaceholders(CheckoutManager.getInstance().getOptions().get("delivery")) + address.getCompany()});

						} else {
							FulfillmentInformation.this.finish();
						}
					}
				};
			}
			showAlert(error.getMessage(), listener);
		}
	}

	final void handleSubmitError(Intent intent) {
		/* There is an unknown error, give the user the option to retry. */
		final int e = intent.getIntExtra("Error code", - 1);

		// Falls back to the generic connection message when the intent has no ErrorMessage.
		ErrorMessage error = (ErrorMessage)intent.getSerializableExtra("Error Message");
		if (error == null) {
			error = new ErrorMessage();
			error.setMessage(getString(R.string.message_genericConnectionError));
		}

		// 400, 404 and 500 get a plain alert. Any other code, including -1 when none is sent,
		// offers a retry that runs validateAndContinue again, which rechecks every condition
		// before it resubmits.
		if (e == 400 || e == 404 || e == 500) {
			ActivityUtil.dismissDialog(FulfillmentInformation.this);
			showAlert(error.getMessage());
		} else {
			ActivityUtil.dismissDialog(FulfillmentInformation.this);
			new AlertDialog.Builder(FulfillmentInformation.this).setMessage(error.getMessage()).setCancelable(false)
			.setPositiveButton(getString(R.string.alert_retry), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityUtil.showProgressDialog(FulfillmentInformation.this);
					validateAndContinue();
				}
			}).setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		}
	}

	/**
	 * Runs on ACTION_ADDRESSES_LOADED. It picks the primary address in this order: the saved
	 * AddressShippingID if some address has that nickname, else the book's primary address id,
	 * else none. Each path with a non-empty book sets deliveryState 1, so a tap opens the address
	 * book.
	 */
	final void onOrdersComplete() {
		// With no addresses, state 2 makes a tap open the add-address screen, and the saved
		// instructions are emptied so showFulfillmentServices won't restore old text.
		if (UserManager.getInstance().getAddressBook().getAddresses().isEmpty()) {
			deliveryState = 2;
			String message = "";
			UserManager.getInstance().setPrimaryAddress(null);
			message = getString(R.string.mcCheckoutLocation_delivery_noAddressInstructions_text);
			deliveryLocationText.setText(message);
			DataUtils.putUserPreference("", "deliveryInstructions");
		} else {
			// no shipping address was previously picked by the user
			if (DataUtils.getUserPreference("AddressShippingID") == null) {
				if (!DataUtils.isBlank(UserManager.getInstance().getAddressBook().getPrimaryAddressId())) { // if we have an default address set in userdata, load that up instead.
					deliveryState = 1;
					UserManager.getInstance().setPrimaryAddress(findAddress(UserManager.getInstance().getAddressBook().getPrimaryAddressId()));
					String address = UserManager.formatAddress(UserManager.getInstance().getPrimaryAddress());
					deliveryLocationText.setText(address);
				} else { // no default address, the user has to pick one
					deliveryState = 1;
					UserManager.getInstance().setPrimaryAddress(null);
					String message = getString(R.string.mcCheckoutLocation_delivery_noDefaultAddress_text);
					deliveryLocationText.setText(message);
					// Without a chosen address, the instructions saved for an earlier address are
					// emptied.
					DataUtils.putUserPreference("", "deliveryInstructions");
				}
			} else { // shipping address was set previously but we need to verify if valid or not
				// The saved id might no longer exist, so it is used only if an address in the book
				// still has that nickname.
				if (hasMatchingShippingAddress()) {
					deliveryState = 1;
					UserManager.getInstance().setPrimaryAddress(findAddress(DataUtils.getUserPreference("AddressShippingID")));
					String address = UserManager.formatAddress(UserManager.getInstance().getPrimaryAddress());
					deliveryLocationText.setText(address);
				} else {
					if (!DataUtils.isBlank(UserManager.getInstance().getAddressBook().getPrimaryAddressId())) { // load default address instead
						deliveryState = 1;
						UserManager.getInstance().setPrimaryAddress(findAddress(UserManager.getInstance().getAddressBook().getPrimaryAddressId()));
						String address = UserManager.formatAddress(UserManager.getInstance().getPrimaryAddress());
						deliveryLocationText.setText(address);
					} else { // no default address, the user has to pick one
						deliveryState = 1;
						UserManager.getInstance().setPrimaryAddress(null);
						String message = getString(R.string.mcCheckoutLocation_delivery_noDefaultAddress_text);
						deliveryLocationText.setText(message);
						DataUtils.putUserPreference("", "deliveryInstructions");
					}
				}
			}
			// Requests fulfillment info for the chosen address; the empty-book branch above does
			// not reach this call.
			unregisterSlideReceivers();
		}
	}

	/**
	 * Shows progress and starts the fulfillment request when a primary address is set; the reply
	 * comes as ACTION_FULFILLMENT_LOADED or ACTION_FULFILLMENT_ERROR. With no address it only
	 * dismisses the progress dialog left open by the address fetch.
	 */
	private void unregisterSlideReceivers() {
		if (UserManager.getInstance().getPrimaryAddress() != null) {
			StringBuilder deliveryOptions = new StringBuilder(DataUtils.removePlaceholders(CheckoutManager.getInstance().getOptions().get("delivery")));
			deliveryOptions.append(UserManager.getInstance().getPrimaryAddress().getCompany());

			ActivityUtil.showProgressDialog(FulfillmentInformation.this);
			CheckoutManager.getInstance().fetchFulfillmentInfo(new Object[]{deliveryOptions});
		} else {
			ActivityUtil.dismissDialog(FulfillmentInformation.this);
		}
	}
	
	
	/**
	 * Runs on ACTION_FULFILLMENT_LOADED, after the fulfillment has been stored in CheckoutManager.
	 */
	final void updateCartButton() {
		ActivityUtil.dismissDialog(FulfillmentInformation.this);
		showFulfillmentServices(CheckoutManager.getInstance().getFulfillment());

		// The number of options decides the district: 0 gives the ZIP-unavailable alert, 1 is
		// picked at once, and 3 shows the district row with no pick, so validateAndContinue asks
		// the user to choose.
		if (CheckoutManager.getInstance().getFulfillment().getDates().size() == 0) {
			String message = getString(R.string.message_deliveryZIPUnavailable);
			showAlert(message);
			CheckoutManager.getInstance().setDistrict(null);
		} else if (CheckoutManager.getInstance().getFulfillment().getDates().size() > 1){
			districtsLayout.setVisibility(View.VISIBLE);
			CheckoutManager.getInstance().setDistrict(null);
		} else {
			CheckoutManager.getInstance().setDistrict(CheckoutManager.getInstance().getFulfillment().getDates().get(0));
		}
	}

	/**
	 * Runs on ACTION_DELIVERY_SUBMITTED, once the submit started in validateAndContinue has
	 * succeeded.
	 */
	final void openCheckoutDate() {
		ActivityUtil.dismissDialog(FulfillmentInformation.this);

		ActivityUtil.launchActivityWithAnimation(this, CheckoutDate.class, false, R.anim.slide_in_right, R.anim.slide_out_left);

	}

	/**
	 * Reads AddressShippingID straight from the user.preferences file and compares it with each
	 * address nickname. The key must be stored there, since a missing key leaves addressId null
	 * before equals is called.
	 */
	private boolean hasMatchingShippingAddress() {
		boolean found = false;

		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("user.preferences", Context.MODE_PRIVATE);
		String addressId = sharedPreferences.getString("AddressShippingID", null);

		for (int i = 0; i < UserManager.getInstance().getAddressBook().getAddresses().size(); i++) {
			if (addressId.equals(UserManager.getInstance().getAddressBook().getAddresses().get(i).getNickname())) {
				found = true;
				break;
			}
		}
		return found;
	}

	private void continueCheckout() {
		// Pickup needs no address or district, so it logs the event and opens CheckoutDate at
		// once.
		if (CheckoutManager.getInstance().getSlotId().equals("pickup")) {

			HashMap<String, Object> queryParamMap = new HashMap<String, Object>()
			{{
				put("KeyEventCategory", "Step 1 of 4");
				put("KeyEventAction", "Location");
				put("KeyEventLabel", "Continue");
				put("KeyEventValue", -1);
			}};
			Logger.getInstance().logAnalytics(queryParamMap);
			
			ActivityUtil.launchActivityWithAnimation(this, CheckoutDate.class, false, R.anim.slide_in_right, R.anim.slide_out_left);
			
		} else if (CheckoutManager.getInstance().getSlotId().equals("delivery")) {
			// Delivery reaches CheckoutDate only after the submit succeeds; see openCheckoutDate.
			validateAndContinue();
		}
	}

	private void validateAndContinue() {

		// Logged on each attempt, including retries from handleSubmitError and attempts that fail
		// validation.
		HashMap<String, Object> queryParamMap = new HashMap<String, Object>()
		{{
			put("KeyEventCategory", "Step 1 of 4");
			put("KeyEventAction", "Delivery");
			put("KeyEventLabel", "Continue");
			put("KeyEventValue", -1);
		}};
		Logger.getInstance().logAnalytics(queryParamMap);		
		
		
		/* A delivery address, the fulfillment options and, when there are district
		 * options, a selected district are needed before submitting. */
		Address addr = UserManager.getInstance().getPrimaryAddress();
		if (addr == null) {
			String message = getString(R.string.message_enterDeliveryAddress);
			showAlert(message);
		} else {
			if (CheckoutManager.getInstance().getFulfillment() == null) {
				String message;

				// The error kept by CheckoutManager is preferred; without one, the request is
				// taken to have found no service for the ZIP.
				if (CheckoutManager.getInstance().getError() == null) {
					message = getString(R.string.message_deliveryZIPUnavailable);
				} else {
					message = CheckoutManager.getInstance().getError().getMessage();
				}

				showAlert(message);
			} else if (CheckoutManager.getInstance().getFulfillment().getDates() != null && CheckoutManager.getInstance().getFulfillment().getDates().size() != 0
					&& CheckoutManager.getInstance().getDistrict() == null) {
				showAlert(getString(R.string.message_selectDistrictOption));
			} else if (CheckoutManager.getInstance().getDistrict() == null) {
				showAlert(getString(R.string.message_deliveryZIPUnavailable));
			} else {

				// Saving delivery instructions locally
				DataUtils.putUserPreference(deliveryInstructionsField.getText().toString().trim(), "deliveryInstructions");
				UserManager.getInstance().getPrimaryAddress().setAlias(deliveryInstructionsField.getText().toString().trim());

				ActivityUtil.showProgressDialog(FulfillmentInformation.this);
				CheckoutManager.getInstance().submitDeliveryInfo();
			}
		}
	}

	private void showDistrictDialog() {
		// Using ArrayAdapter to populate ArrayList to Dialog
		final ArrayAdapter<DistrictOption> adapter = new ArrayAdapter<DistrictOption>(this, android.R.layout.select_dialog_singlechoice, CheckoutManager.getInstance().getFulfillment().getDates());
		adapter.setDropDownViewResource(R.layout.p2g_spinner_dropdown_item);

		// Find the index of the current selected districts option (if it exist);
		int selectedIndex = -1;

		// While the button still shows its default label nothing has been picked, so -1 leaves
		// every row unchecked. Otherwise indexOf finds the current district, giving -1 if it is no
		// longer in the list.
		if (!districtsButton.getText().toString().equals(getString(R.string.mcCheckoutLocation_delivery_additionalInfo))) {
			selectedIndex = CheckoutManager.getInstance().getFulfillment().getDates().indexOf(CheckoutManager.getInstance().getDistrict());
		}

		new AlertDialog.Builder(this).setSingleChoiceItems(adapter, selectedIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int index) {
				// Reads the checked row from the dialog's list view; that one item sets the
				// district and gives the button its label.
				CheckoutManager.getInstance().setDistrict((DistrictOption)adapter.getItem(((AlertDialog)dialog).getListView().getCheckedItemPosition()));
				districtsButton.setText(((DistrictOption)adapter.getItem(((AlertDialog)dialog).getListView().getCheckedItemPosition())).toString());
				dialog.dismiss();
			}
		}).create().show();
	}

	//endregion

	@Override
	protected int setupAdView() {
		// Gives the base activity the checkout layout resource for this screen.
		return R.layout.s2g_checkout;
	}
	
	@Override
	protected void onSuccess() {
		// Builds the receivers only once, so every later call registers the same instances again.
		if (productReceiver == null) {
			productReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					// Success actions: loaded addresses pick an address, loaded fulfillment shows
					// services and districts, and a submitted delivery opens CheckoutDate.
					if (intent.getAction().equals(BusinessConstants.ACTION_ADDRESSES_LOADED)) {
						onOrdersComplete();
					} else if (intent.getAction().equals(BusinessConstants.ACTION_FULFILLMENT_LOADED)) {
						updateCartButton();
					} else if (intent.getAction().equals(BusinessConstants.ACTION_DELIVERY_SUBMITTED)) {
						openCheckoutDate();
					}
				}
			};
		}

		if (cartReceiver == null) {
			cartReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Each error action goes to its own handler, which dismisses the progress
					// dialog and shows an alert.
					if (intent.getAction().equals(BusinessConstants.ACTION_ADDRESSES_ERROR)) {
						handleAddressError(intent);
					} else if (intent.getAction().equals(BusinessConstants.ACTION_FULFILLMENT_ERROR)) {
						handleCheckoutError(intent);
					} else if (intent.getAction().equals(BusinessConstants.ACTION_DELIVERY_SUBMIT_ERROR)) {
						handleSubmitError(intent);
					}
				}
			};
		}

		if (addressLoadedFilter == null) {
			addressLoadedFilter = new IntentFilter(BusinessConstants.ACTION_ADDRESSES_LOADED);
		}
		
		if (addressErrorFilter == null) {
			addressErrorFilter = new IntentFilter(BusinessConstants.ACTION_ADDRESSES_ERROR);
		}
		
		if (districtsFilter == null) {
			districtsFilter = new IntentFilter(BusinessConstants.ACTION_FULFILLMENT_LOADED);
		}
		
		if (districtsErrorFilter == null) {
			districtsErrorFilter = new IntentFilter(BusinessConstants.ACTION_FULFILLMENT_ERROR);
		}
		
		if (checkoutDateFilter == null) {
			checkoutDateFilter = new IntentFilter(BusinessConstants.ACTION_DELIVERY_SUBMITTED);
		}
		
		if (checkoutDateErrorFilter == null) {
			checkoutDateErrorFilter = new IntentFilter(BusinessConstants.ACTION_DELIVERY_SUBMIT_ERROR);
		}

		// Success actions are registered on productReceiver and error actions on cartReceiver, one
		// call per filter.
		registerReceiver(productReceiver, addressLoadedFilter);
		registerReceiver(productReceiver, districtsFilter);
	    registerReceiver(productReceiver, checkoutDateFilter);

		registerReceiver(cartReceiver, addressErrorFilter);
		registerReceiver(cartReceiver, districtsErrorFilter);
	    registerReceiver(cartReceiver, checkoutDateErrorFilter);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Checkout hides the search, shopping list and cart controls from the base activity.
		super.searchButton.setVisibility(View.GONE);
		super.shoppingListButton.setVisibility(View.GONE);
		super.cartButtonLayout.setVisibility(View.GONE);
		
		contentLayout = (RelativeLayout)findViewById(R.id.checkout_inflated_content);
		// Empties the container, so the pickup or delivery layout inflated later is its only
		// content.
		contentLayout.removeAllViews();

		titleText = (TextView)findViewById(R.id.title_bar_title_text); 
		stepText = (TextView)findViewById(R.id.title_bar_step);
		
		continueButton = (Button)findViewById(R.id.checkout_continue_btn);
		continueButton.setOnClickListener(this);
		
		// Dropping any earlier fulfillment keeps validateAndContinue from passing on stale data
		// before the new request answers.
		CheckoutManager.getInstance().setFulfillment(null);
		
		// The receivers are registered before any fetch starts, so the broadcasts those fetches
		// send can reach them.
		onSuccess();
		receiversRegisteredInCreate = true;

		// With no slot id nothing is inflated or fetched.
		if (CheckoutManager.getInstance().getSlotId() != null) {
			if (CheckoutManager.getInstance().getSlotId().equals("pickup")) {
				onCountLoaded(0);
				ActivityUtil.showProgressDialog(FulfillmentInformation.this);
				// Pickup asks for fulfillment with the pickup option as it is, with no address
				// part; the answer goes to updateCartButton or handleCheckoutError.
				CheckoutManager.getInstance().fetchFulfillmentInfo(new Object[]{CheckoutManager.getInstance().getOptions().get("pickup")});

				Logger aLogger = Logger.getInstance();
				
				// The same screen name goes to the page view and to the event data logged below,
				// along with the retailer's ChainID setting.
				String pageViewName = "/mcom/checkout/Pickup/";
				
				aLogger.logPageView(pageViewName);
				
		    	HashMap<String, Object> queryExtraParamMap = new HashMap<String, Object>()
		    	{{
		    		put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
		    		put("KeyLotameScreenName", pageViewName);
		    		put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
		    	}};
		    	aLogger.logData(queryExtraParamMap);
				
			} else if (CheckoutManager.getInstance().getSlotId().equals("delivery")) {
				onCountLoaded(0);
				ActivityUtil.showProgressDialog(FulfillmentInformation.this);
				// Delivery needs an address first; the fulfillment request follows from
				// onOrdersComplete once the addresses arrive.
				UserManager.getInstance().fetchAddresses();

				Logger aLogger = Logger.getInstance();
				
				String pageViewName = "/mcom/checkout/Delivery/";
				
				aLogger.logPageView(pageViewName);
				
		    	HashMap<String, Object> queryExtraParamMap = new HashMap<String, Object>()
		    	{{
		    		put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
		    		put("KeyLotameScreenName", pageViewName);
		    		put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
		    	}};
		    	aLogger.logData(queryExtraParamMap);				
			}
		}
	}

	//region ANALYTICS
	
	@Override
	public void onDrawerOpened(View drawerView) {
		
		// Logs which kind of step-one screen was open when the drawer opened.
		if (CheckoutManager.getInstance().getSlotId().equals("pickup")) {
		
			HashMap<String, Object> queryParamMap = new HashMap<String, Object>()
			{{
				put("KeyEventCategory", "Step 1 of 4");
				put("KeyEventAction", "Pick Up");
				put("KeyEventLabel", "Navigation");
				put("KeyEventValue", -1);
			}};
			Logger.getInstance().logAnalytics(queryParamMap);
			
		} else if (CheckoutManager.getInstance().getSlotId().equals("delivery")) {
		
			HashMap<String, Object> queryParamMap = new HashMap<String, Object>()
			{{
				put("KeyEventCategory", "Step 1 of 4");
				put("KeyEventAction", "Delivery");
				put("KeyEventLabel", "Navigation");
				put("KeyEventValue", -1);
			}};
			Logger.getInstance().logAnalytics(queryParamMap);
		} 
	}
	
	/**
	 * onResume - Registers the receivers again and shows the progress dialog
	 * while an authentication is still pending.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The first resume after onCreate only clears the flag, because onCreate has already
		// registered; later resumes register again through onSuccess.
		if (receiversRegisteredInCreate) {
			receiversRegisteredInCreate = false;
		} else {
			onSuccess();
		}
		// The flag is cleared after the dialog is shown, so a pending authentication brings up the
		// progress dialog only once.
		if(ServicesApiEntryManager.getInstance().getAuthenticationPending()) {
			ActivityUtil.showProgressDialog(FulfillmentInformation.this);
			ServicesApiEntryManager.getInstance().setAuthenticationPending(false);
		}
	}
	
	//endregion
	
	
	//region LISTENERS

	@Override
	public void onClick(View view) {
		// The base class handles its own views first; the checks below cover only the views of
		// this screen.
		super.onClick(view);

		if (view == deliveryLocationLayout) {
			// A state of 0 means addresses have neither loaded nor failed yet, so the tap is
			// ignored.
			if (deliveryState != 0) {
				onCountLoaded(deliveryState);
			}
		} else if (view == continueButton) {
			continueCheckout();
		} else if (view == districtsButton) {
			showDistrictDialog();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only a field with text claims the gesture: its parents are told not to intercept until
		// the finger lifts, which lets the field scroll its own text inside the scroll view.
		if (!((EditText)v).getText().toString().isEmpty()) {
			v.getParent().requestDisallowInterceptTouchEvent(true);

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				v.getParent().requestDisallowInterceptTouchEvent(false);
				break;
			}
		}
		// Returning false lets the EditText still take the touch for focus, cursor and scrolling.
		return false;
	}


	//endregion
}
