/*
 * Checkout step where the user chooses pickup or delivery. onCreate hides the search,
 * shopping-list and cart buttons and the bottom bar, and replaces the checkout content area with
 * the options layout. It also shows any CheckoutManager error that has a non-zero code and a
 * message. A button click stores the choice as the slot id "pickup" or "delivery" in
 * CheckoutManager and clears PaymentManager's payment, store credits and gift cards when the
 * choice switches from the other method. It then logs analytics and opens FulfillmentInformation.
 * onResume logs the page view and Lotame data.
 */
package com.altario.s2g.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.s2g.data.Payment;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.s2g.business.CheckoutManager;
import com.altario.s2g.business.PaymentManager;
import com.altario.util.ActivityUtil;

import java.util.HashMap;

/**
 * Fulfillment Options activity. Shows options for choosing the fulfillment method.
 */
public class CheckoutFulfillmentOptions extends S2GSlideMainActivity {

    Button pickupButton;
    Button deliveryButton;
	
	/**
	 * The shared checkout layout supplies the content area and bottom bar that onCreate rewrites.
	 */
	@Override
	protected int setupAdView()
	{
		return R.layout.s2g_checkout;
	}
	
	/**
	 * This screen registers no broadcast receivers, so there is nothing to do after setup.
	 */
	@Override
	protected void onSuccess()
	{

	}

    /**
     * Kept empty to match onSuccess, since nothing here was registered.
     */
    @Override
    protected void unregisterReceivers()
    {
    }
	
    @Override
    public void onClick(View v) {
        // Inherited click handling runs first, then the two option button ids are checked.
        super.onClick(v);
        
        if (v.getId() == com.altario.AlbertsonsMarketCircular.R.id.fulfillment_options_pickup_btn) {
            // Clear payment information if changing from delivery.
            if (CheckoutManager.getInstance().getSlotId() != null && CheckoutManager.getInstance().getSlotId().equals("delivery")) {
                // Payment, store credits and gift cards are all cleared together. This runs only
                // when the previous slot was "delivery", and a null slot on a first visit clears
                // nothing.
                PaymentManager.getInstance().setPayment((Payment) null);
                PaymentManager.getInstance().setStoreCredits(null);
                PaymentManager.getInstance().setGiftCards(null);
            }
            Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
                put("KeyEventCategory", "Pick Up or Delivery");
                put("KeyEventAction", "Pick Up");
                put("KeyEventLabel", "");
                put("KeyEventValue", -1);
            }});
            // The slot id records the chosen method. A later visit compares against it to detect a
            // switch, for example "delivery" then a pickup tap clears payment and stores "pickup".
            CheckoutManager.getInstance().setSlotId("pickup");
            ActivityUtil.launchActivityWithAnimation(this, FulfillmentInformation.class, false, com.altario.AlbertsonsMarketCircular.R.anim.slide_in_right, com.altario.AlbertsonsMarketCircular.R.anim.slide_out_left);
        }
        
        else if (v.getId() == com.altario.AlbertsonsMarketCircular.R.id.fulfillment_options_delivery_btn) {
            // Clear payment information if changing from pickup.
            if (CheckoutManager.getInstance().getSlotId() != null && CheckoutManager.getInstance().getSlotId().equals("pickup")) {
                // Same clearing as the pickup branch, applied when the previous slot was "pickup".
                PaymentManager.getInstance().setPayment((Payment) null);
                PaymentManager.getInstance().setStoreCredits(null);
                PaymentManager.getInstance().setGiftCards(null);
            }
            Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
                put("KeyEventCategory", "Pick Up or Delivery");
                put("KeyEventAction", "Delivery");
                put("KeyEventLabel", "");
                put("KeyEventValue", -1);
            }});
            CheckoutManager.getInstance().setSlotId("delivery");            
            ActivityUtil.launchActivityWithAnimation(this, FulfillmentInformation.class, false, com.altario.AlbertsonsMarketCircular.R.anim.slide_in_right, com.altario.AlbertsonsMarketCircular.R.anim.slide_out_left);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		searchButton.setVisibility(View.GONE);
		shoppingListButton.setVisibility(View.GONE);
		cartButtonLayout.setVisibility(View.GONE);
		
        RelativeLayout top = (RelativeLayout) findViewById(com.altario.AlbertsonsMarketCircular.R.id.checkout_inflated_content);
        // Clears whatever the checkout layout placed in the content area so only the options
        // layout appears.
        top.removeAllViews();
        
        RelativeLayout bottom = (RelativeLayout) findViewById(com.altario.AlbertsonsMarketCircular.R.id.checkout_bottom_layout);
        bottom.setVisibility(View.GONE);

        getLayoutInflater().inflate(com.altario.AlbertsonsMarketCircular.R.layout.s2g_checkout_fulfillment_options, top);  
        
        // These lookups must follow the inflate call, because the buttons live in the inflated
        // options layout.
        pickupButton = (Button) findViewById(com.altario.AlbertsonsMarketCircular.R.id.fulfillment_options_pickup_btn);
		deliveryButton = (Button) findViewById(com.altario.AlbertsonsMarketCircular.R.id.fulfillment_options_delivery_btn);
        
        pickupButton.setOnClickListener(this);
        deliveryButton.setOnClickListener(this);
        // The alert appears only when the error has a non-zero code and a message, and its title
        // is the code as text.
        if(CheckoutManager.getInstance().getError() != null)
	    {
		    if(CheckoutManager.getInstance().getError().getCode() != 0 && CheckoutManager.getInstance().getError().getMessage() != null)
		    {
		        AlertDialog dialog = new AlertDialog.Builder(CheckoutFulfillmentOptions.this)
		        .setMessage(CheckoutManager.getInstance().getError().getMessage())
		        .setCancelable(false)
		        .setTitle(String.valueOf(CheckoutManager.getInstance().getError().getCode())) 
		        .setPositiveButton(getResources().getString(com.altario.AlbertsonsMarketCircular.R.string.alert_ok), 
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		            }
		        })
		        .create();
		        dialog.show();
		    }
	    }    
	}
    
    @Override
    public void onResume() {

        super.onResume();

        // The same path is used for the page view and the Lotame screen name.
        Logger.getInstance().logPageView("/mcom/checkout/SelectPickupDelivery/");

        // Log data
        Logger.getInstance().logData(new HashMap<String, Object>() {{
            put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
            put("KeyLotameScreenName", "/mcom/checkout/SelectPickupDelivery/");
            put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        }});
    }
}
