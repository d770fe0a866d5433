/*
 * Shows the order confirmation screen after checkout: it fills in the order number and the user's
 * email, clears the cart's product list, and offers buttons to manage orders or return to the
 * featured screen. Typing a list name and pressing Go or Enter shows a progress dialog and passes
 * the trimmed name to CheckoutManager.fetchShoppingList. The outcome comes back as broadcasts,
 * which receivers registered on every resume hand to onOrdersComplete, showListError or
 * showErrorMessage. Each of those three dismisses the progress dialog before updating the screen.
 */
package com.altario.s2g.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Order;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.CartManager;
import com.altario.s2g.business.CheckoutManager;
import com.altario.s2g.business.OrderManager;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.DisplayUtils;

import java.util.HashMap;

public class CheckoutOrderConfirmation extends S2GSlideMainActivity implements TextView.OnEditorActionListener
{
	private TextView saveListText;
	private TextView saveListSuccessText;
	private EditText listNameEditText;
	private Button manageOrdersButton;
	private Button doneButton;
	private IntentFilter saveListSuccessFilter;
	private IntentFilter orderErrorFilter;
	private IntentFilter listErrorFilter;

	private void showListError(Intent intent) 
	{
		// A missing code reads as -1, so it falls through to the generic branch below.
		int errorCode = intent.getIntExtra("Error code", -1);
		// List errors carry their message under "Error Message", while order errors use "Message"
		// (see showErrorMessage).
		ErrorMessage errorMessage = (ErrorMessage) intent.getSerializableExtra("Error Message");
		// A 409 status is treated as a name clash, and its dialog always shows the list-exists
		// text, whatever message the broadcast carried.
		if (errorCode == 409) 
		{
			ActivityUtil.dismissDialog(CheckoutOrderConfirmation.this);
			if (errorMessage == null)
				new ErrorMessage().setMessage(getString(R.string.mcOrderConfirmationController_listExistsError_message));
			AlertDialog.Builder builder = new AlertDialog.Builder(CheckoutOrderConfirmation.this);
			// The dialog is not cancelable, so only OK closes it, and its handler does nothing
			// beyond that.
			builder.setMessage(getString(R.string.mcOrderConfirmationController_listExistsError_message)).setCancelable(false).setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else 
		{
			// When the broadcast has no message, the generic create-list error is shown instead.
			if (errorMessage == null) 
			{
				errorMessage = new ErrorMessage();
				errorMessage.setMessage(getString(R.string.mcOrderConfirmationController_createListError_message));
			}
			
			ActivityUtil.dismissDialog(CheckoutOrderConfirmation.this);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(CheckoutOrderConfirmation.this);
			builder.setMessage(errorMessage.getMessage()).setCancelable(false).setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() 
			{
			     public void onClick(DialogInterface dialog, int id) 
			     {
			         
			     }
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	private void showErrorMessage(Intent intent) 
	{
		int errorCode = intent.getIntExtra("Error code", -1);
		ErrorMessage errorMessage = (ErrorMessage) intent.getSerializableExtra("Message");
		// The progress dialog is dismissed first, so the alert is not left under a spinner.
		ActivityUtil.dismissDialog(CheckoutOrderConfirmation.this);
		// A server-supplied message wins; without one the generic connection error is shown.
		if (errorMessage != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(CheckoutOrderConfirmation.this);
			builder.setMessage(errorMessage.getMessage()).setCancelable(false).setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() 
			{
			     public void onClick(DialogInterface dialog, int id) 
			     {	
			     }
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(CheckoutOrderConfirmation.this);
			builder.setMessage(getString(R.string.message_genericConnectionError)).setCancelable(false).setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() 
			{
			     public void onClick(DialogInterface dialog, int id) 
			     {
			    	 
			     }
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		
	}

	@Override
	protected int setupAdView()
	{
		return R.layout.s2g_checkout_confirmation;
	}

	@Override
	protected void onSuccess()
	{
		// The receivers and filters are built only once, but onSuccess runs on every onResume, so
		// later calls just register the existing objects again.
		if (productReceiver == null)
		{
			productReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// Only the list-saved action (N) reaches this receiver, through
					// saveListSuccessFilter.
					if (intent.getAction().equals(BusinessConstants.N))
						onOrdersComplete();
				}
			};
		}
		
		if (cartReceiver == null)
		{
			// Handles both the list error and the order error broadcasts
			cartReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// One receiver serves two filters and picks its handler by action: M for list
					// errors, O for order errors.
					if (intent.getAction().equals(BusinessConstants.M))
						showListError(intent);
					else if (intent.getAction().equals(BusinessConstants.O))
						showErrorMessage(intent);
				}
			};
		}
		
		if (listErrorFilter == null)
			listErrorFilter = new IntentFilter(BusinessConstants.M);
		
		if (saveListSuccessFilter == null)
			saveListSuccessFilter = new IntentFilter(BusinessConstants.N);
		
		if (orderErrorFilter == null)
			orderErrorFilter = new IntentFilter(BusinessConstants.O);
		
		// Registration happens on every call, including the first, so each resume wires up all
		// three actions.
		registerReceiver(productReceiver, saveListSuccessFilter);
		registerReceiver(cartReceiver, listErrorFilter);
		registerReceiver(cartReceiver, orderErrorFilter);
	}
	
	final void onOrdersComplete()
	{
		// On success the name field and its prompt are hidden and replaced by the success text.
		listNameEditText.setVisibility(View.GONE);
		saveListText.setVisibility(View.GONE);
		
		// The success text's current content is the format template and the typed name is its
		// argument; for example, "List %s saved" with "Weekly" becomes "List Weekly saved".
		String updatedSaveListSuccessText = String.format(saveListSuccessText.getText().toString(), listNameEditText.getText().toString());
		if (updatedSaveListSuccessText != null)
			saveListSuccessText.setText(updatedSaveListSuccessText);
				
		saveListSuccessText.setVisibility(View.VISIBLE);
		
		ActivityUtil.dismissDialog(CheckoutOrderConfirmation.this);
	}
	
    // Hides the keyboard when a touch ends outside the focused text field
    @Override
	public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Focus is read before dispatch because dispatching the event can move focus to another
        // view.
        View v = getCurrentFocus();
        boolean result = super.dispatchTouchEvent(event);

        if (v instanceof EditText)
        {
            // Focus is read again after dispatch; if nothing holds focus, the screen coordinates
            // stay {0,0} and the hide step is skipped.
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            if (w != null) 
            	w.getLocationOnScreen(scrcoords);
            float x = 0;
			if (w != null) 
				x = w.getLeft();
			// This turns the raw screen X into the view's parent coordinates so it can be compared
			// with getLeft/getRight; a view at screen x 100 with left 20, touched at raw x 150,
			// gives 150 + 20 - 100 = 70.
			float xx = event.getRawX() + x - scrcoords[0];
            float y = 0;
			if (w != null) 
				y = w.getTop();
			float yy = event.getRawY() + y - scrcoords[1];

            // The keyboard is hidden and the drawer closed only when the touch ends (ACTION_UP)
            // outside the focused field's bounds.
            if (w != null && event.getAction() == MotionEvent.ACTION_UP 
                && (xx < w.getLeft() || xx >= w.getRight() 
                || yy < w.getTop() || yy > w.getBottom()) )
            { 
            	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(w.getWindowToken(), 0);
                DisplayUtils.closeDrawer(getDrawer(),true);
            }
        }
        // The result of normal dispatch is returned unchanged, so child views still receive every
        // touch.
        return result;
    }
	
	@Override
	public void onBackPressed()
	{
		// Back does not call super; it closes the drawer and goes to the featured screen with
		// reversed slide animations.
		DisplayUtils.closeDrawer(getDrawer(),true);
		ActivityUtil.launchActivityWithAnimationAndFlags(this, S2GFeaturedActivity.class, true, R.anim.slide_out_right, R.anim.slide_in_left, true);	
	}

	@Override
	public void onClick(View view)
	{
		// The base class handles its own views first, and the buttons here are matched by
		// identity.
		super.onClick(view);
		if(view == doneButton)
		{
			// Each analytics event is an anonymous HashMap with a fixed category and action, an
			// empty label and a value of -1.
			Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
				put("KeyEventCategory", "Order Confirmation");
				put("KeyEventAction", "Done");
				put("KeyEventLabel", "");
				put("KeyEventValue", -1);
			}});
			
			ActivityUtil.launchActivityWithAnimationAndFlags(this, S2GFeaturedActivity.class, true, R.anim.slide_in_right, R.anim.slide_out_left, true);
		}
		else if(view == manageOrdersButton)
		{
			Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
				put("KeyEventCategory", "Order Confirmation");
				put("KeyEventAction", "Manage Orders");
				put("KeyEventLabel", "");
				put("KeyEventValue", -1);
			}});
			
			// Unlike Done, this launch passes false as its third argument.
			ActivityUtil.launchActivityWithAnimationAndFlags(this, OrderListing.class, false, R.anim.slide_in_right, R.anim.slide_out_left, true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Cart, search and shopping-list buttons from the base screen are hidden here.
		cartButtonLayout.setVisibility(View.GONE);
		searchButton.setVisibility(View.GONE);
		shoppingListButton.setVisibility(View.GONE);
		
		TextView textView = (TextView) findViewById(R.id.title_bar_title_text);
		textView.setText(getResources().getString(R.string.mcOrderConfirmationController_title));
		
		textView = (TextView) findViewById(R.id.checkout_order_confirmation_order_id_text);
		Order order = OrderManager.getInstance().getOrder();
		
		// With no current order, the order-number and email texts keep their layout content.
		if( order != null )
		{
			textView.setText(getResources().getString(R.string.mcOrderConfirmationController_orderNoLabel_text) + order.getOrderId());
	        textView = (TextView) findViewById(R.id.checkout_order_confirmation_email_text);
	        // The email text is a format template that gets a leading space and the stored
	        // "UserEmail" value, or an empty string if none is saved.
	        textView.setText(String.format(textView.getText().toString(), " " + DataUtils.getAppPreferences().getString("UserEmail", "")));
		}
        
        manageOrdersButton = (Button) findViewById(R.id.checkout_order_confirmation_manage_orders_btn);
        manageOrdersButton.setOnClickListener(this);
        
        doneButton = (Button) findViewById(R.id.checkout_order_confirmation_done_btn);
        doneButton.setOnClickListener(this);
		
		listNameEditText = (EditText) findViewById(R.id.checkout_order_confirmation_save_list_editText);
		listNameEditText.setOnEditorActionListener(this);
		
		this.saveListText = (TextView) findViewById(R.id.checkout_order_confirmation_save_list_text);
		this.saveListSuccessText = (TextView) findViewById(R.id.checkout_order_confirmation_save_list_success_text);
		
	    // The cart's product list is emptied every time this screen is created.
	    CartManager.getInstance().getProductList().clear();
	    
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
			put("KeyEventCategory", "Order Confirmation");
			put("KeyEventAction", "Navigation");
			put("KeyEventLabel", "");
			put("KeyEventValue", -1);
		}});
		
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
	{
		// A null event (a soft-keyboard action) passes both tests whatever the actionId; a
		// hardware Enter passes only on ACTION_DOWN, so one key press sends one request.
		if ( (event == null || event.getAction() == android.view.KeyEvent.ACTION_DOWN) &&
				( actionId == EditorInfo.IME_ACTION_GO || event == null || event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER) )
		{
			DisplayUtils.closeDrawer(getDrawer(),true);
			ActivityUtil.showProgressDialog(this);
			// The name is trimmed before it is sent; an empty field still sends an empty name.
			CheckoutManager.getInstance().fetchShoppingList(new Object[]{listNameEditText.getText().toString().trim()});
			Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
				put("KeyEventCategory", "Order Confirmation");
				put("KeyEventAction", "Save Cart as List");
				put("KeyEventLabel", "");
				put("KeyEventValue", -1);
			}});
		}
		// Every editor action is consumed, including ones that did not trigger a save.
		return true;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Receivers are registered only after super.onResume, so broadcasts are handled while the
		// screen is in the foreground.
		onSuccess();

		Logger.getInstance().logPageView("/mcom/checkout/OrderConfirmation/");
		Logger.getInstance().logData(new HashMap<String, Object>() {{
				put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
				put("KeyLotameScreenName", "/mcom/checkout/OrderConfirmation/");
				// The chain ID comes from the retailer settings and is sent with the screen name.
				put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));

			}
		});
	}
}
