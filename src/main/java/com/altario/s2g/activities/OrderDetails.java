/*
 * Shows the details of the order held by the shared OrderManager and lets the user cancel it or
 * call the current store. onCreate registers two broadcast receivers through onSuccess, then asks
 * OrderManager for the details. The loaded broadcast binds a summary header and a line-item
 * adapter, and error broadcasts raise dialogs. ORDER_CANCELED is answered by onOrdersComplete and
 * ORDER_CANCEL_ERROR by handleCancelError; both clear the order's customer name and go back when
 * OK is pressed. A flag set in onCreate and cleared in onResume keeps the first resume from
 * registering the receivers a second time.
 */
package com.altario.s2g.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Order;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.StoreManager;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.OrderManager;
import com.altario.s2g.gui.adapters.OrderDetailsListAdapter;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.DateFormatUtils;

import java.text.DateFormat;
import java.util.HashMap;

/**
 * Encapsulates the UI and behavior that handles showing the details of the
 * selected order on the My Orders list. The currently selected order is made
 * available to the delegated {@link OrderManager} for the session.
 */
public class OrderDetails extends S2GSlideMainActivity {

	/**
	 * One filter per broadcast action: productReceiver listens on the loaded and canceled filters,
	 * and cartReceiver listens on the two error filters.
	 */
	private IntentFilter detailsLoadedFilter;
	private IntentFilter loadErrorFilter;
	private IntentFilter orderCanceledFilter;
	private IntentFilter secondaryErrorFilter;

	/**
	 * Holds the order lines, with summaryHeader as its only header view; handleDetailsLoaded uses
	 * the header count to tell whether the details are already bound.
	 */
	private ListView detailsList;
	private View summaryHeader;

	/** True while the receivers registered in onCreate have not yet been seen by onResume. */
	private boolean receiversRegisteredInCreate;

	@Override
	protected int setupAdView() {
		return R.layout.s2g_order_details;
	}

	@Override
	protected void onSuccess() {
		// The receivers are built once and kept in the inherited fields, so later calls reuse the
		// same instances.
		if (productReceiver == null) {
			productReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					// Only the loaded and canceled actions reach this receiver through its
					// filters; any other action would fall through and be ignored.
					if (intent.getAction().equals(
							BusinessConstants.ORDER_DETAILS_LOADED)) {

						// Details received success. Remove loading dialog and
						// set-up the list.
						handleDetailsLoaded(intent);
					}
					
					else if (intent.getAction().equals(
							BusinessConstants.ORDER_CANCELED)) {

						// Order deleted success. Exit.
						onOrdersComplete();
					} 

				}

			};
		}

		if (cartReceiver == null) {
			cartReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					// Any action other than ORDER_DETAILS_ERROR is treated as a cancel failure;
					// with the filters registered below, that can only be ORDER_CANCEL_ERROR.
					if (intent.getAction().equals(BusinessConstants.ORDER_DETAILS_ERROR))
						showLoadError(intent);
					else
						handleCancelError(intent);

				}

			};
		}

		// The filters are built lazily like the receivers, so repeated calls keep the same
		// objects.
		if (detailsLoadedFilter == null)
			detailsLoadedFilter = new IntentFilter(
					BusinessConstants.ORDER_DETAILS_LOADED);

		if (loadErrorFilter == null)
			loadErrorFilter = new IntentFilter(
					BusinessConstants.ORDER_DETAILS_ERROR);

		if (orderCanceledFilter == null)
			orderCanceledFilter = new IntentFilter(
					BusinessConstants.ORDER_CANCELED);
		
		if (secondaryErrorFilter ==null)
			secondaryErrorFilter= new IntentFilter(
					BusinessConstants.ORDER_CANCEL_ERROR);
		

		// Every call registers all four filters again with no check of its own, so onCreate and
		// onResume share receiversRegisteredInCreate to avoid registering twice on first start.
		registerReceiver(productReceiver, detailsLoadedFilter);
		registerReceiver(productReceiver, orderCanceledFilter);
		registerReceiver(cartReceiver, loadErrorFilter);
		registerReceiver(cartReceiver, secondaryErrorFilter);
	}

	@Override
	public void onClick(View v){
		super.onClick(v);
		
		// Only the cancel button is handled here; every other click is left to the superclass.
		if (v.getId() ==R.id.order_details_cancel_order_btn){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);

			builder.setMessage(R.string.mcOrderDetails_cancelOrderAlert_text)
					.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
							// The Yes button only calls OrderManager.fetchOrder; the dialog itself
							// changes no state, and No simply closes it.
							OrderManager.getInstance().fetchOrder();
						}
					}).setNegativeButton(R.string.alert_no, null);
			// Not cancelable, so the user must pick Yes or No to dismiss the prompt.
			builder.setCancelable(false);
			builder.create().show();
			
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TextView title = (TextView) findViewById(R.id.title_bar_title_text);
		title.setText(getString(R.string.mcOrderDetails_title));

		LayoutInflater inflater = LayoutInflater.from(this);

		detailsList = (ListView) findViewById(R.id.order_details_list);
		detailsList.setSelector(R.color.transparent_white);

		// Inflated with the list as parent only for its layout parameters and not attached
		// (false); handleDetailsLoaded adds it as the list header once the details arrive.
		summaryHeader = inflater.inflate(R.layout.s2g_order_details_list_header, detailsList, false);
		
		RelativeLayout cancelOrderLayout = (RelativeLayout) findViewById(R.id.order_details_cancel_order_layout);
		Button cancelOrderBtn=(Button) findViewById(R.id.order_details_cancel_order_btn);
		
	
		// OrderManager must already hold an order with a non-null customer name. The cancel option
		// shows only when that name equals "New Order", ignoring case; both cancel handlers set it
		// to "", which hides the option for that order afterward.
		if (OrderManager.getInstance().getOrder().getCustomerName().equalsIgnoreCase("New Order"))
	    	cancelOrderLayout.setVisibility(View.VISIBLE);		
	    else
	    	cancelOrderLayout.setVisibility(View.GONE);
		
		cancelOrderBtn.setOnClickListener(this);
		
		onSuccess();
		// Receivers are registered before fetchOrderDetail runs so its loaded or error broadcast
		// is not missed; the flag tells the onResume that follows to skip its own registration.
		receiversRegisteredInCreate = true;

		// Show loading dialog.
		ActivityUtil.showProgressDialog(this);

		// Get the Order Details for the currently selected order.
		OrderManager.getInstance().fetchOrderDetail();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Logged on every resume, not only the first, so returning to this screen counts as
		// another page view.
		Logger.getInstance().logPageView("/mcom/OrderDetails/");
		
		// Built as an anonymous HashMap subclass filled in its instance initializer; the chain id
		// is read from retailer settings at each resume.
		Logger.getInstance().logData(new HashMap() {
			{
				put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
				put("KeyLotameScreenName", "/mcom/OrderDetails/");
				put("KeyLotameChainId", ConfigurationManager.getInstance()
						.getRetailerSetting("ChainID"));
						
			}
		});

		// Skipped only on the first resume after onCreate; clearing the flag makes each later
		// resume register the receivers again.
		if (!receiversRegisteredInCreate) {
			onSuccess();
		}
		receiversRegisteredInCreate = false;
	}

	/**
	 * 
	 * Bind the summary panel for this order
	 *
	 */
	private void bindOrderSummary(Order order) {
		
		// These views are looked up in summaryHeader rather than the activity, because the header
		// is inflated on its own and is not yet part of the window.
		TextView contactStoreOption = (TextView) summaryHeader.findViewById(R.id.order_details_order_summary_informational_label);
        LinearLayout linearLayout = (LinearLayout) summaryHeader.findViewById(R.id.order_details_order_summary_pricing_layout);
        LayoutInflater lf = this.getLayoutInflater();
        
        //Set label summary
        TextView orderSummaryText = (TextView) summaryHeader
				.findViewById(R.id.order_details_order_summary_label);
		// The heading is filled with the order's customer name through the format string.
		orderSummaryText.setText(String.format(getString(R.string.mcOrderDetails_orderSummary), order.getCustomerName()));		
        
        // Each block below inflates one invoice row of label and value and appends it only when
        // its value is present, so rows keep this fixed order and missing fields leave no gap.
        if (!DataUtils.isBlank(order.getOrderId())){
        	
        	View view2 = lf.inflate(R.layout.s2g_invoice_row, linearLayout, false);
        	TextView textView2 = (TextView) view2.findViewById(R.id.invoice_row_text);
            TextView valueView2 = (TextView) view2.findViewById(R.id.invoice_row_value);  
            textView2.setText(R.string.mcOrderDetails_orderNo);
            valueView2.setText(order.getOrderId());
            linearLayout.addView(view2);
        }
        	
        
		
        if (order.getOrderDate() != null ){
        	
        	View view = lf.inflate(R.layout.s2g_invoice_row, linearLayout, false);
        	TextView textView = (TextView) view.findViewById(R.id.invoice_row_text);
            TextView valueView = (TextView) view.findViewById(R.id.invoice_row_value);  
            // The label's format string is filled with the shipping fee; the value joins the short
            // localized date and the short time with a space.
            textView.setText(String.format(getString(R.string.mcOrderDetails_dateTime),   order.getShippingFee()));
            valueView.setText( DateFormatUtils.formatDateLocalized(order.getOrderDate(),DateFormat.SHORT) + " " + DateFormatUtils.formatTime(order.getOrderDate(),DateFormat.SHORT));
            linearLayout.addView(view);
        }
        	
        
        if (!DataUtils.isBlank(order.getTotal())){
        	
        	View view3 = lf.inflate(R.layout.s2g_invoice_row, linearLayout, false);
        	TextView textView3 = (TextView) view3.findViewById(R.id.invoice_row_text);
            TextView valueView3 = (TextView) view3.findViewById(R.id.invoice_row_value);  
            textView3.setText(R.string.mcOrderDetails_productTotal);
            valueView3.setText(order.getTotal());            
            linearLayout.addView(view3);
        	
        }
        
		
        // Needs both fields: the fulfillment type becomes the label text and the store id the
        // value.
        if (!DataUtils.isBlank(order.getFulfillmentType()) && !DataUtils.isBlank(order.getStoreId())){
        	
        	View view0 = lf.inflate(R.layout.s2g_invoice_row, linearLayout, false);
        	TextView textView0 = (TextView) view0.findViewById(R.id.invoice_row_text);
            TextView valueView0 = (TextView) view0.findViewById(R.id.invoice_row_value);  
            textView0.setText(order.getFulfillmentType());
            valueView0.setText(order.getStoreId());            
            linearLayout.addView(view0);
        	
        }
        
        
       
        if (!DataUtils.isBlank(order.getDeliveryAddress())){
        	
        	View view4 = lf.inflate(R.layout.s2g_invoice_row, linearLayout, false);
        	TextView textView4 = (TextView) view4.findViewById(R.id.invoice_row_text);
            TextView valueView4 = (TextView) view4.findViewById(R.id.invoice_row_value);  
            textView4.setText(R.string.mcOrderDetails_specialPromotions);
            valueView4.setText(order.getDeliveryAddress());  
                     
            linearLayout.addView(view4);
        	
        }
        

        // Parsed before the blank check; the row appears only when the text is non-blank and its
        // parsed value is not 0, so a value that parses to 0 adds no row.
        float discount = DataUtils.parseFloatLoose(order.getTrackingNumber());

        if (!DataUtils.isBlank(order.getTrackingNumber())&& discount != 0 ){
        	
        	View view5 = lf.inflate(R.layout.s2g_invoice_row, linearLayout, false);
        	TextView textView5 = (TextView) view5.findViewById(R.id.invoice_row_text);
            TextView valueView5 = (TextView) view5.findViewById(R.id.invoice_row_value);  
            textView5.setText(R.string.mcOrderDetails_discount);
            valueView5.setText(order.getTrackingNumber());
            linearLayout.addView(view5);
        	
        }
        
        

        
        
        if (!DataUtils.isBlank(order.getPaymentMethod())){
        	
        	View view6 = lf.inflate(R.layout.s2g_invoice_row, linearLayout, false);
        	TextView textView6 = (TextView) view6.findViewById(R.id.invoice_row_text);
            TextView valueView6 = (TextView) view6.findViewById(R.id.invoice_row_value);  
            textView6.setText(R.string.mcOrderDetails_serviceFee);
            valueView6.setText(order.getPaymentMethod());            
            linearLayout.addView(view6);
        	
        }
        
        if (!DataUtils.isBlank(order.getTax())){
        	
        	View view7 = lf.inflate(R.layout.s2g_invoice_row, linearLayout, false);
        	TextView textView7 = (TextView) view7.findViewById(R.id.invoice_row_text);
            TextView valueView7 = (TextView) view7.findViewById(R.id.invoice_row_value);  
            textView7.setText(R.string.mcOrderDetails_orderTotal);
            valueView7.setText(order.getTax());            
            linearLayout.addView(view7);
        	
        }
        
        
        // The text is rendered as HTML so the store's phone number can carry its own font color;
        // the color resource's int value is appended as decimal text.
        StringBuilder optionText = new StringBuilder(
				getString(R.string.mcOrderDetails_haveAQuestion));

		// With no current store, only the question text is shown, without a number.
		if (StoreManager.getInstance().getCurrentStore() != null) {
			optionText.append(" ").append("<font color=")
					.append(getResources().getColor(R.color.cart_footer_substitutions_details)).append(">")

					.append(StoreManager.getInstance().getCurrentStore().getPhoneNumber())
					.append("</font>");
		}

		// The click listener is set even when no store exists; the check inside keeps the call
		// dialog from opening in that case.
		contactStoreOption.setText(Html.fromHtml(optionText.toString()));
		contactStoreOption.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Checked again at click time because unregisterSlideReceivers reads the current
				// store's phone number without a null check.
				if (StoreManager.getInstance().getCurrentStore() != null)
					unregisterSlideReceivers();
			}
			
		});
	}

	/**
	 * Handle a successful loading of the details by hooking up the view in the
	 * UI
	 * 
	 * @param intent
	 */
	private void handleDetailsLoaded(Intent intent) {
		// The summary and header are bound only once; a repeated delivery is ignored.
		if (detailsList.getHeaderViewsCount() > 0)
			return;

		// The order comes from the "ExtraOrder" extra and must be non-null, since its summary
		// fields and lines are read right away.
		Order order = (Order) intent.getSerializableExtra("ExtraOrder");
		bindOrderSummary(order);

		// The header is added before setAdapter; on older Android versions adding a header after
		// an adapter is set throws an exception.
		detailsList.addHeaderView(summaryHeader);
		OrderDetailsListAdapter adapter = new OrderDetailsListAdapter(this,
				R.layout.s2g_order_details_row_layout, order.getLines());
		detailsList.setAdapter(adapter);

		// Clear loading dialog.
		ActivityUtil.dismissDialog(this);
	}

	/**
	 * Handle a failed loading attempt for the details by showing an error
	 * dialog
	 * 
	 * @param intent
	 */
	private void showLoadError(Intent intent) {
		// Clear loading dialog.
		ActivityUtil.dismissDialog(this);

		// When the broadcast carries no ErrorMessage, the generic connection error text is used
		// instead.
		ErrorMessage em = (ErrorMessage) intent
				.getSerializableExtra("Error Message");

		if (em == null) {
			em = new ErrorMessage();
			em.setMessage(getString(R.string.message_genericConnectionError));
		}
		

		// Show error dialog.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder
				.setMessage(em.getMessage())
				.setCancelable(false)
				.setPositiveButton(getString(R.string.alert_retry),
						new DialogInterface.OnClickListener() {
							// Retry shows the loader again and refetches; the result comes back
							// through the receivers already registered, so handleDetailsLoaded or
							// this method runs again.
							public void onClick(DialogInterface dialog, int id) {
								// Retry loading order detail.
								ActivityUtil.showProgressDialog(OrderDetails.this);

								OrderManager.getInstance().fetchOrderDetail();
							}
						})
				.setNegativeButton(getString(R.string.alert_cancel),
						new DialogInterface.OnClickListener() {
							// Cancel leaves the screen through the normal back path instead of
							// staying on an empty details view.
							public void onClick(DialogInterface dialog, int id) {
								// Go back From My orders Details

								OrderDetails.this.onBackPressed();
							}
						}).create().show();
	}
	
	/**
	 * Handle a failed cancel attempt for the details by showing an error dialog
	 * 
	 * @param intent
	 */
	final void handleCancelError(Intent intent) {
		// Clear loading dialog.
		int errorCode=intent.getIntExtra("Error code", -1);
		// The customer name is cleared even on failure, so the cancel option stays hidden if this
		// order's details are opened again.
		OrderManager.getInstance().getOrder().setCustomerName("");
		ActivityUtil.dismissDialog(this);
		
		//Show message if not available
		if (errorCode==409){
			//Show Not available dialog
			String message = intent.getStringExtra("Message");
			// A 409 shows the plain "Message" string extra; a missing error code reads as -1 and
			// takes the generic branch below.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.alert_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// My Orders Screen
							OrderDetails.this.onBackPressed();
						}
					});
			builder.setCancelable(false);
			builder.create().show();
		}
		else
		{
			//Show error message
			ErrorMessage em = (ErrorMessage) intent
					.getSerializableExtra("Error Message");
			// Same fallback as in showLoadError: with no ErrorMessage extra, the generic
			// connection error text is shown.
			if (em == null) {
				em = new ErrorMessage();
				em.setMessage(getString(R.string.message_genericConnectionError));
			}
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
			builder.setMessage(em.getMessage());
			// Whatever the error, OK returns to the previous screen instead of offering a retry.
			builder.setPositiveButton(R.string.alert_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// My Orders Screen
							OrderDetails.this.onBackPressed();
						}
					});
			builder.setCancelable(false);		
			builder.create().show();
			

		}
		
	}
	
	
	/**
	 * Shows cancel successful message
	 */
	final void onOrdersComplete() {
		
		ActivityUtil.dismissDialog(this);
		// Clearing the name hides the cancel option for this order; the message below still reads
		// the order id from the same shared order.
		OrderManager.getInstance().getOrder().setCustomerName("");
		// Shows Message
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setMessage(String.format(
				getString(R.string.mcOrderDetails_orderCanceled),OrderManager.getInstance().getOrder().getOrderId()));
		// OK returns to the previous screen, and the dialog can't be dismissed any other way.
		builder.setPositiveButton(R.string.alert_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// My Orders Screen
						OrderDetails.this.onBackPressed();
					}
				});
		builder.setCancelable(false);
		builder.create().show();
		
	
	}
	
	
	/**
	 * Asks for confirmation before calling the store
	 */
	final void unregisterSlideReceivers() {
		
		// Format 9 digit numbers starting with 0
		String PhoneNumberToCall=StoreManager.getInstance()
		.getCurrentStore().getPhoneNumber();
		
		// The length check runs first, so an empty number is left as is. Example: "012345678"
		// becomes "(01) 234 5678".
		if (PhoneNumberToCall.length()==9 && 
				PhoneNumberToCall.charAt(0)=='0')
		{
			
			PhoneNumberToCall = "(" + PhoneNumberToCall.substring(0, 2) + ") "
					+ PhoneNumberToCall.substring(2, 5) + " "
					+ PhoneNumberToCall.substring(5);
					
		}
		
		// The platform line separator puts the number on its own line below the confirmation
		// prompt.
		String lineSep = System.getProperty("line.separator");

		// Builds confirmation dialog.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder
				.setPositiveButton(R.string.alert_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								Intent callIntent = new Intent(
										Intent.ACTION_CALL);
								
								// The formatted number is only for display; the tel: URI is built
								// from the raw stored number, read again when OK is pressed.
								callIntent.setData(Uri
										.parse("tel:"
												+ StoreManager
														.getInstance()
														.getCurrentStore()
														.getPhoneNumber()));

								// ACTION_CALL starts the call directly without showing the dialer,
								// so this dialog is the only confirmation step.
								startActivity(callIntent);
							}

						})
				.setNegativeButton(R.string.alert_cancel, null)
				.setMessage(
						getString(R.string.message_callConfirmation)
								+ lineSep
								+ PhoneNumberToCall
								+ "?")
				.setCancelable(false).create().show();
		
	}
	
	
	
}
