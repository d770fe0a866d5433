/*
 * Shows the fourth and last checkout screen, with its title, the step label filled with 4 of 4,
 * and the shared continue button relabelled to place the order. Tapping it shows a progress dialog
 * and calls OrderManager, whose outcome comes back as a broadcast. Each resume registers two
 * receivers. A submitted broadcast dismisses the dialog and opens the confirmation screen with a
 * right-to-left slide. An error broadcast dismisses the dialog and shows the error's message.
 */
package com.altario.s2g.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.OrderManager;
import com.altario.util.ActivityUtil;

/**
 * Last checkout step (4 of 4): places the order and opens the confirmation once it is submitted.
 */
public class CheckoutOrderReview extends S2GSlideMainActivity {

	private Button placeOrderButton;

	@Override
	protected int setupAdView() {
		return R.layout.s2g_checkout;
	}

	@Override
	protected void onSuccess() {
		// The receivers are built only once and kept in inherited fields, so later resumes
		// register the same objects.
		if (productReceiver == null) {
			productReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					ActivityUtil.dismissDialog(CheckoutOrderReview.this);
					ActivityUtil.launchActivityWithAnimationAndFlags(CheckoutOrderReview.this, CheckoutOrderConfirmation.class, true,
							R.anim.slide_in_right, R.anim.slide_out_left, true);
				}
			};
		}
		if (cartReceiver == null) {
			cartReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					ActivityUtil.dismissDialog(CheckoutOrderReview.this);
					// The error travels under the extra key "Error Message"; when it is absent,
					// the generic connection error text is shown instead.
					ErrorMessage error = (ErrorMessage) intent.getSerializableExtra("Error Message");
					showAlert(error != null ? error.getMessage() : getString(R.string.message_genericConnectionError));
				}
			};
		}
		registerReceiver(productReceiver, new IntentFilter(BusinessConstants.ACTION_ORDER_SUBMITTED));
		registerReceiver(cartReceiver, new IntentFilter(BusinessConstants.ACTION_ORDER_SUBMIT_ERROR));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.title_bar_title_text)).setText(getResources().getString(R.string.mcCheckoutReview_title));
		((TextView) findViewById(R.id.title_bar_step)).setText(
				String.format(getResources().getString(R.string.mcNavigation_checkoutProgressLabel_text), 4, 4));
		placeOrderButton = (Button) findViewById(R.id.checkout_continue_btn);
		placeOrderButton.setText(R.string.mcCheckoutReview_placeOrderButton_text);
		placeOrderButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		// The base class handles the click first; only the place-order button starts the request
		// here.
		if (view == placeOrderButton) {
			ActivityUtil.showProgressDialog(this);
			OrderManager.getInstance().fetchOrderSummary();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering from onResume makes the receivers ready each time the screen comes to the
		// front, before the button can be tapped.
		onSuccess();
	}
}
