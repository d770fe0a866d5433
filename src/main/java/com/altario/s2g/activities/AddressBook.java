/*
 * Lists the saved addresses from UserManager's address book as tappable rows and marks the one
 * whose nickname matches the current primary (delivery) or secondary (billing) address. Tapping
 * the marked row just goes back. Tapping any other row saves it under the delivery or billing
 * preference key and opens FulfillmentInformation or CheckoutPayment. The add-new row opens
 * AddressActivity with the same "AddressType" extra. Drawer openings and resumes are also logged
 * for analytics.
 */
package com.altario.s2g.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.s2g.data.Address;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.s2g.business.UserManager;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An address book allows a user to choose one of their saved addresses and use
 * it for the current purchase.
 */
public class AddressBook extends S2GSlideMainActivity {
	/**
	 * Read from the "AddressType" extra; it picks the list title, which row is marked and where a
	 * tap leads.
	 */
	String addressType;
	/**
	 * Address list from the address book; each row's tag is its index into this list.
	 */
	ArrayList addresses;

	@Override
	protected int setupAdView() {
		return (R.layout.s2g_checkout);
	}

	/**
	 * Left empty, so this screen adds no broadcast handling of its own through these hooks.
	 */
	@Override
	protected void onSuccess() {
	}

	@Override
	protected void unregisterReceivers() {
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int i = v.getId();
		if (i == R.id.multi_address_add_new_address_layout) {
			Logger.getInstance().logAnalytics(new HashMap() {
				{
					put("KeyEventCategory", "Step 1 of 4");
					put("KeyEventAction", "Delivery - Address");
					put("KeyEventLabel", "Enter New Address");
					put("KeyEventValue", -1);
				}
			});

			Bundle b = new Bundle();
			// Passes the type through so AddressActivity picks the matching preference key and
			// next screen.
			b.putString("AddressType", addressType);

			ActivityUtil.launchActivityWithBundleAnimation(this,
					AddressActivity.class, true, b, R.anim.slide_in_right,
					R.anim.slide_out_left);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		searchButton.setVisibility(View.GONE);
		cartButtonLayout.setVisibility(View.GONE);
		scanButton.setVisibility(View.GONE);

		RelativeLayout checkoutInflatedContent = (RelativeLayout) findViewById(R.id.checkout_inflated_content);
		checkoutInflatedContent.removeAllViews();
		getLayoutInflater().inflate(R.layout.s2g_delivery_multi_address,
				checkoutInflatedContent);

		((TextView) findViewById(R.id.title_bar_title_text)).setText(getResources().getString(R.string.mcAddressBook_title_text));

		TextView addressListTitle = (TextView) findViewById(R.id.multi_address_list_title);

		((RelativeLayout) findViewById(R.id.checkout_bottom_layout))
				.setVisibility(View.GONE);
		addressType = getIntent().getExtras().getString("AddressType");
		// For a type other than these two, the title text set in the layout is left unchanged.
		if (addressType.equals("delivery")) {
			addressListTitle.setText(getResources().getString(
					R.string.mcAddressBook_addressList_delivery_title));
		} else if (addressType.equals("billing")) {
			addressListTitle.setText(getResources().getString(
					R.string.mcAddressBook_addressList_billing_title));
		}

		// With no address book, no rows are built and only the add-new row can be used.
		if (UserManager.getInstance().getAddressBook() != null) {
			addresses = UserManager.getInstance().getAddressBook().getAddresses();

			LinearLayout addressList = (LinearLayout) findViewById(R.id.multi_address_list);

			for (int i = 0; i < addresses.size(); i++) {
				View addressLayout = getLayoutInflater().inflate(
						R.layout.s2g_address_row, addressList, false);

				// The handler reads the row index from v.getTag(), set further down, because the
				// loop variable i changes and cannot be captured by the anonymous class.
				addressLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.getInstance().logAnalytics(new HashMap() {
							{
								put("KeyEventCategory", "Step 1 of 4");
								put("KeyEventAction", "Delivery - Address");
								put("KeyEventLabel", "Use Existing");
								put("KeyEventValue", -1);
							}
						});

						if (addressType.equals("delivery")) {
							// Addresses are matched by nickname; a match means this address is
							// already the selected one, so nothing is saved.
							if ((UserManager.getInstance().getPrimaryAddress() != null)
									&& UserManager.getInstance()
											.getPrimaryAddress()
											.getNickname()
											.equals(((Address) addresses.get(
													(Integer) v.getTag()))
													.getNickname())) {
								onBackPressed();
							} else {
								// Clears saved delivery instructions the same way as the add-new
								// path in AddressActivity.
								DataUtils.putUserPreference("",
										"deliveryInstructions");
								UserManager.saveAddressToPreferences(
										(Address) addresses.get((Integer) v
												.getTag()),
										"AddressShippingID");
								// The enter and exit animations are given in the reverse order of
								// those used after a new address is saved.
								ActivityUtil
										.launchActivityWithAnimationAndFlags(
												AddressBook.this,
												FulfillmentInformation.class,
												true,
												R.anim.slide_out_right,
												R.anim.slide_in_left, true);
							}
						} else if (addressType.equals("billing")) {
							if (UserManager.getInstance().getSecondaryAddress() != null
									&& UserManager.getInstance()
											.getSecondaryAddress()
											.getNickname()
											.equals(((Address) addresses.get(
													(Integer) v.getTag()))
													.getNickname())) {
								onBackPressed();
							} else {
								UserManager.saveAddressToPreferences(
										(Address) addresses.get((Integer) v
												.getTag()),
										"AddressBillingID");
								ActivityUtil
										.launchActivityWithAnimationAndFlags(
												AddressBook.this,
												CheckoutPayment.class,
												true,
												R.anim.slide_out_right,
												R.anim.slide_in_left, true);
							}
						}
					}
				});

				// The int is boxed to an Integer and cast back in the click handler above.
				addressLayout.setTag(i);
				TextView addressText = (TextView) addressLayout
						.findViewById(R.id.address_info_text);
				addressText.setText(UserManager
						.formatAddress((Address) addresses.get(i)));
				ImageView checkIcon = (ImageView) addressLayout
						.findViewById(R.id.address_checkbox);

				// Uses the same nickname test as the click handler, so the checked row is the one
				// that navigates back.
				if (addressType.equals("delivery")) {
					if ((UserManager.getInstance().getPrimaryAddress() != null)
							&& UserManager.getInstance().getPrimaryAddress()
									.getNickname()
									.equals(((Address) addresses.get(i)).getNickname())) {
						checkIcon.setVisibility(View.VISIBLE);
						addressText.setTextColor(getResources().getColor(
								R.color.title_text));
					} else {
						checkIcon.setVisibility(View.INVISIBLE);
					}
				} else if (addressType.equals("billing")) {
					if (UserManager.getInstance().getSecondaryAddress() != null
							&& UserManager.getInstance()
									.getSecondaryAddress().getNickname()
									.equals(((Address) addresses.get(i)).getNickname())) {
						checkIcon.setVisibility(View.VISIBLE);
						addressText.setTextColor(getResources().getColor(
								R.color.title_text));
					} else {
						checkIcon.setVisibility(View.INVISIBLE);
					}
				}

				addressList.addView(addressLayout);

				// Hides the divider on the last row only; for example, with three addresses it is
				// hidden when i is 2.
				if (i == addresses.size() - 1) {
					addressLayout.findViewById(R.id.address_divider)
							.setVisibility(View.GONE);
				}
			}
		}

		((RelativeLayout) findViewById(R.id.multi_address_add_new_address_layout))
				.setOnClickListener(this);
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		super.onDrawerOpened(drawerView);
		// Logs navigation-drawer use under the same step category as the address events.
		Logger.getInstance().logAnalytics(new HashMap() {
			{
				put("KeyEventCategory", "Step 1 of 4");
				put("KeyEventAction", "Location");
				put("KeyEventLabel", "Navigation");
				put("KeyEventValue", -1);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both the page view and the data event are sent on every resume, and the data event
		// includes the retailer's ChainID setting.
		Logger.getInstance().logPageView("/mcom/checkout/LocationAddress/");
		Logger.getInstance().logData(new HashMap() {
			{
				put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
				put("KeyLotameScreenName",
						"/mcom/checkout/LocationAddress/");
				put("KeyLotameChainId", ConfigurationManager
						.getInstance().getRetailerSetting("ChainID"));
			}
		});
	}
}
