/*
 * Collects the address form into an Address, sends it through UserManager, then waits for a
 * broadcast that reports success or failure. On each resume, onSuccess registers two receivers.
 * The added action runs onOrdersComplete, which saves the address under a preference key chosen by
 * addressType and opens FulfillmentInformation or CheckoutPayment. The failed action runs
 * unregisterSlideReceivers, which offers a retry. The state field is filled from a single-choice
 * dialog. addressType comes from the launching intent's "AddressType" extra, and only "delivery"
 * or "billing" lead anywhere after a save.
 */
package com.altario.s2g.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.s2g.data.Address;
import com.altario.logging.Logger;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.ServicesApiEntryManager;
import com.altario.s2g.business.UserManager;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;

import java.util.HashMap;

/**
 * Activity for adding a new address for the user.
 */
public class AddressActivity extends S2GSlideMainActivity {
	/**
	 * The Address built by the latest save click; the retry button and onOrdersComplete reuse this
	 * object, so it stays null until the save button has been pressed once.
	 */
	Address address;
	private String addressType;
	EditText stateEditText;
	/**
	 * Index last picked in the state dialog; the -1 set in onCreate means no item starts checked.
	 */
	int selectedStateIndex;
	private RelativeLayout contentLayout;
	private IntentFilter addressSavedFilter;
	private IntentFilter addressErrorFilter;

	@Override
	protected int setupAdView() {
		return R.layout.s2g_checkout;
	}

	/**
	 * Runs from onResume on every resume; the receivers and filters are created only once and kept
	 * in fields, so later resumes register the same objects again.
	 */
	@Override
	protected void onSuccess() {
		if (productReceiver == null) {
			productReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(BusinessConstants.ACTION_ADDRESS_ADDED)) {
						onOrdersComplete();
					}
				}
			};
		}

		if (cartReceiver == null) {
			cartReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(BusinessConstants.ACTION_ADDRESS_ADD_FAILED)) {
						unregisterSlideReceivers();
					}
				}
			};
		}

		if (addressSavedFilter == null) {
			addressSavedFilter = new IntentFilter(BusinessConstants.ACTION_ADDRESS_ADDED);
		}
		if (addressErrorFilter == null) {
			addressErrorFilter = new IntentFilter(BusinessConstants.ACTION_ADDRESS_ADD_FAILED);
		}

		registerReceiver(productReceiver, addressSavedFilter);
		registerReceiver(cartReceiver, addressErrorFilter);
	}

	/**
	 * Save the new address.
	 *
	 * @param newAddress
	 *            to save
	 */
	private void saveAddress(Address newAddress) {
		// This progress dialog is dismissed by onOrdersComplete or unregisterSlideReceivers when
		// the matching broadcast arrives.
		ActivityUtil.showProgressDialog(this);
		// The outcome is reported later as an ACTION_ADDRESS_ADDED or ACTION_ADDRESS_ADD_FAILED
		// broadcast, caught by the receivers registered in onSuccess.
		UserManager.getInstance().sendAddressUpdate(newAddress, addressType);
	}

	final void onOrdersComplete() {
		ActivityUtil.dismissDialog(AddressActivity.this);

		// Any addressType other than these two only dismisses the dialog and leaves the user on
		// this form.
		if (addressType.equals("delivery")) {
			UserManager.saveAddressToPreferences(address,
					"AddressShippingID");
			// Overwrites the stored deliveryInstructions preference, so instructions kept for an
			// earlier address are not carried over.
			DataUtils.putUserPreference("", "deliveryInstructions");

			ActivityUtil.launchActivityWithAnimationAndFlags(this,
					FulfillmentInformation.class, true, R.anim.slide_in_right,
					R.anim.slide_out_left, true);
		} else if (addressType.equals("billing")) {
			UserManager.saveAddressToPreferences(address,
					"AddressBillingID");

			ActivityUtil.launchActivityWithAnimationAndFlags(this,
					CheckoutPayment.class, true, R.anim.slide_in_right,
					R.anim.slide_out_left, true);
		}
	}

	/**
	 * Shows a dialog the user cannot cancel. Retry resends the same Address object held in the
	 * field without rereading the form, and Cancel only closes the dialog.
	 */
	final void unregisterSlideReceivers() {
		ActivityUtil.dismissDialog(AddressActivity.this);

		new AlertDialog.Builder(AddressActivity.this).setMessage(
				getString(R.string.message_addAddressError)).setCancelable(
				false).setPositiveButton(
				getResources().getString(R.string.alert_retry),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						saveAddress(address);
					}
				}).setNegativeButton(
				getResources().getString(R.string.alert_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).create().show();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int i = v.getId();
		// A fresh Address is built on every save click, so a retry after a failure sends the
		// values from the last click, not later edits.
		if (i == R.id.add_new_address_save_btn) {
			Logger.getInstance().logAnalytics(new HashMap() {
				{
					put("KeyEventCategory", "Step 1 of 4");
					put("KeyEventAction", "Delivery - Address");
					put("KeyEventLabel", "Save");
					put("KeyEventValue", -1);
				}
			});

			address = new Address();
			EditText firstName = (EditText) contentLayout
					.findViewById(R.id.add_new_address_first_name_et);
			EditText lastName = (EditText) contentLayout
					.findViewById(R.id.add_new_address_last_name_et);
			EditText street1 = (EditText) contentLayout
					.findViewById(R.id.add_new_address_street1_et);
			EditText street2 = (EditText) contentLayout
					.findViewById(R.id.add_new_address_street2_et);
			EditText city = (EditText) contentLayout
					.findViewById(R.id.add_new_address_city_et);
			EditText zipcode = (EditText) contentLayout
					.findViewById(R.id.add_new_address_zipcode_et);
			EditText phone1 = (EditText) contentLayout
					.findViewById(R.id.add_new_address_phone1_et);
			EditText phone2 = (EditText) contentLayout
					.findViewById(R.id.add_new_address_phone2_et);

			address.setLine1(firstName.getText().toString());
			address.setLine2(lastName.getText().toString());
			address.setCity(street1.getText().toString());
			address.setState(street2.getText().toString());
			address.setCountry(city.getText().toString());
			address.setCompany(zipcode.getText().toString());
			// stateEditText is a field set in onCreate, unlike the other inputs, which are looked
			// up on each click.
			address.setPhone(stateEditText.getText().toString());
			address.setContactName(phone1.getText().toString());
			address.setNotes(phone2.getText().toString());

			saveAddress(address);
		} else if (i == R.id.add_new_address_state_et) {
			// The fully qualified name is needed because the simple name UserManager already
			// refers to the imported s2g class.
			final ArrayAdapter arrayAdapter = new ArrayAdapter(
					this, android.R.layout.select_dialog_singlechoice,
					com.altario.p2g.business.UserManager.getInstance()
							.getLocalItems());
			arrayAdapter
					.setDropDownViewResource(R.layout.p2g_spinner_dropdown_item);

			// Passing selectedStateIndex pre-checks the previous choice when the dialog is opened
			// again.
			new AlertDialog.Builder(this).setSingleChoiceItems(arrayAdapter,
					selectedStateIndex, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Saved so the next opening of the dialog shows this item as checked.
							selectedStateIndex = which;
							// Only the two-letter state code is kept
							stateEditText.setText(((CharSequence) arrayAdapter.getItem(which))
									.toString().substring(0, 2));
							dialog.dismiss();
						}
					}).create().show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		searchButton.setVisibility(View.GONE);
		cartButtonLayout.setVisibility(View.GONE);
		scanButton.setVisibility(View.GONE);

		// The shared checkout container is emptied and the address form is inflated into it; field
		// lookups in onClick search this layout.
		contentLayout = (RelativeLayout) findViewById(R.id.checkout_inflated_content);
		contentLayout.removeAllViews();
		getLayoutInflater().inflate(R.layout.s2g_delivery_add_new_address,
				contentLayout);

		((RelativeLayout) findViewById(R.id.checkout_bottom_layout))
				.setVisibility(View.GONE);
		((TextView) findViewById(R.id.title_bar_title_text)).setText(getResources().getString(R.string.mcAddAddress_topLabel_text));
		((Button) findViewById(R.id.add_new_address_save_btn)).setOnClickListener(this);
		stateEditText = (EditText) contentLayout
				.findViewById(R.id.add_new_address_state_et);
		stateEditText.setOnClickListener(this);
		// getExtras() must be non-null here, so the launching activity has to supply the
		// "AddressType" extra, as AddressBook does.
		addressType = getIntent().getExtras().getString("AddressType");
		selectedStateIndex = -1;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers the result receivers before any save can be started from this screen.
		onSuccess();
		if (ServicesApiEntryManager.getInstance().getAuthenticationPending()) {
			ActivityUtil.showProgressDialog(this);
			// The pending flag is cleared so that the progress dialog is shown only once for each
			// pending authentication.
			ServicesApiEntryManager.getInstance().setAuthenticationPending(
					false);
		}
	}
}
