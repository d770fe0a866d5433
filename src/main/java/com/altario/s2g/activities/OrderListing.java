/*
 * Shows the signed-in user's orders grouped into titled sections by status. onCreate binds the
 * views and calls loadOrders, which opens a progress dialog and asks the OrderManager singleton to
 * fetch; the manager answers through the OrdersGETDelegate callbacks onOrdersComplete or
 * onOrdersError. On success the status-keyed map is read back from the manager and turned into one
 * section per key, with a fixed status order first. A tapped row is stored on the same manager
 * before OrderDetails opens. onResume fetches again whenever the manager's responded flag is set.
 */
package com.altario.s2g.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Order;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.s2g.business.OrderManager;
import com.altario.s2g.business.ServicesApiEntryManager;
import com.altario.s2g.business.callbacks.OrdersGETDelegate;
import com.altario.s2g.gui.adapters.OrdersListArrayAdapter;
import com.altario.s2g.gui.adapters.SectionedListAdapter;
import com.altario.util.ActivityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class OrderListing extends S2GSlideMainActivity implements AdapterView.OnItemClickListener, OrdersGETDelegate
{
    private ListView listView;

    /**
     * Rebuilt from scratch on each successful load, and read by onItemClick to map a tapped
     * position back to an Order.
     */
    private SectionedListAdapter listAdapter;

    /**
     * Callback method for successful fetching orders
     * @param orders The collection of orders to display
     */
    private void showOrders(final HashMap<String, List<Order>> orders)
    {
        // Handle absence of orders
        if (orders.size() == 0)
        {
            // Hide the table
            this.setViewVisibility(this.listView, true);

            // Show the message
            this.emptyText.setText(this.getString(R.string.message_noOrdersPlaced));
        }

        // Display all retrieved orders
        else
        {
            // The three known statuses go in a fixed order and any other keys follow
            // alphabetically, so keys {"Shipped", "returned", "Cancelled", "New Order"} give
            // sections New Order, Shipped, Cancelled, returned.
            this.listAdapter = new SectionedListAdapter(this);

            // Display new orders
            if (orders.containsKey("New Order"))
            {
                final OrdersListArrayAdapter adapter = new OrdersListArrayAdapter(this, R.layout.s2g_order_row, orders.get("New Order"));
                this.listAdapter.addSection("New Order", adapter);
            }

            // Display orders that are being processed
            if (orders.containsKey("Processing"))
            {
                final OrdersListArrayAdapter adapter = new OrdersListArrayAdapter(this, R.layout.s2g_order_row, orders.get("Processing"));
                this.listAdapter.addSection("Processing", adapter);
            }

            // Display shipped orders
            if (orders.containsKey("Shipped"))
            {
                final OrdersListArrayAdapter adapter = new OrdersListArrayAdapter(this, R.layout.s2g_order_row, orders.get("Shipped"));
                this.listAdapter.addSection("Shipped", adapter);
            }

            // Display remaining orders
            final List<String> sectionLabels = new ArrayList<String>(orders.keySet());
            // Case-insensitive, so "returned" sorts after "Cancelled"; plain String order would
            // put every capitalised label before any lower-case one.
            Collections.sort(sectionLabels, String.CASE_INSENSITIVE_ORDER);
            for (final String sectionLabel : sectionLabels)
            {
                // Skips the three statuses already added above, so each key becomes exactly one
                // section.
                if (!sectionLabel.equals("New Order") && !sectionLabel.equals("Processing") && !sectionLabel.equals("Shipped"))
                {
                    final OrdersListArrayAdapter adapter = new OrdersListArrayAdapter(this, R.layout.s2g_order_row, orders.get(sectionLabel));
                    this.listAdapter.addSection(sectionLabel, adapter);
                }
            }

            // Set the adapter for the List view
            this.listView.setAdapter(this.listAdapter);
            // Passing false undoes the hidden state set by the empty branch or a 204 error, so a
            // reload that now finds orders shows the list again.
            this.setViewVisibility(this.listView, false);
            // Clears any "no orders" message left over from an earlier load.
            this.emptyText.setText("");
        }

        // Closes the progress dialog opened by loadOrders, in both the empty and the filled case.
        ActivityUtil.dismissDialog(this);
    }

    /**
     * Hands the base class this screen's layout resource.
     */
    @Override
    protected int setupAdView()
    {
        return R.layout.s2g_order_listing;
    }

    /*
     * Callback method for handling UI change on success.
     */
    @Override
    protected void onSuccess()
    {

    }

    /**
     * Called from onCreate, from onResume when the responded flag is set, and from the Retry
     * button of the error alert; each call opens a new progress dialog that a callback must close.
     */
    final void loadOrders()
    {
        ActivityUtil.showProgressDialog(this);

        // Fetch orders
        OrderManager.getInstance().fetchOrders(this);
    }

    @Override
    public void onOrdersComplete()
    {
        // The callback carries no data, so the result is read back from the manager's shared
        // state.
        this.showOrders(OrderManager.getInstance().getOrders());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the title for the activity
        TextView textTitle = (TextView) this.findViewById(R.id.title_bar_title_text);
        textTitle.setText(this.getString(R.string.ordersListScreen_title));

        // Populate the instance variables with related views objects
        this.listView = (ListView) this.findViewById(R.id.order_listing_list);
        this.listView.setOnItemClickListener(this);
        this.emptyText = (TextView) this.findViewById(R.id.order_listing_no_content_label);

        // onSuccess has an empty body in this class.
        this.onSuccess();
        // Start fetching orders
        this.loadOrders();
    }

    /**
     * Show the order details for a given order
     */
    @Override
    public void onItemClick(final AdapterView parent, final View v, final int position, final long id)
    {
        // Stores the tapped order on the OrderManager singleton before launching OrderDetails; the
        // cast expects the sectioned adapter to return an Order at this position.
        OrderManager.getInstance().setOrder((Order) this.listAdapter.getItem(position));
        ActivityUtil.launchActivityWithAnimation(this, OrderDetails.class, false, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Shows the progress dialog once for a pending authentication and clears the flag, so
        // neither onPause nor onResume shows it a second time.
        if (ServicesApiEntryManager.getInstance().getAuthenticationPending())
        {
            ActivityUtil.showProgressDialog(this);
            ServicesApiEntryManager.getInstance().setAuthenticationPending(false);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        this.onSuccess();

        // Log the page view
        Logger.getInstance().logPageView("/mcom/ManageOrders/");
        // Builds the event map as an anonymous HashMap subclass whose instance initializer fills
        // the keys.
        Logger.getInstance().logData(new HashMap()
        {
            {
                this.put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
                this.put("KeyLotameScreenName", "/mcom/ManageOrders/");
                this.put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
            }
        });
        
        // Show progress dialog if authentication is pending
        if (ServicesApiEntryManager.getInstance().getAuthenticationPending())
        {
            ActivityUtil.showProgressDialog(this);
            ServicesApiEntryManager.getInstance().setAuthenticationPending(false);
        }

        // Refresh order information if flag present
        if (OrderManager.getInstance().responded)
        {
            // Reloads only when the manager's responded flag is set; the first fetch was already
            // started in onCreate.
            this.loadOrders();
        }
    }

    @Override
    public void onOrdersError(final ErrorMessage error)
    {
        // Closes the progress dialog before either branch, since both the empty state and the
        // alert replace it.
        ActivityUtil.dismissDialog(this);

        // 204 error means there are zero orders to display.
        if (error.getCode() == 204)
        {
            // Code 204 gets the same empty-state handling as an empty order map in showOrders.
            this.setViewVisibility(this.listView, true);
            this.emptyText.setText(this.getString(R.string.message_noOrdersPlaced));
        }
        else
        {
            // Display an alert so user can retry if there is an error.
            new AlertDialog.Builder(this).setMessage(R.string.message_connectionError).setCancelable(false).setPositiveButton(this.getString(R.string.alert_retry), new DialogInterface.OnClickListener()
            {    
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    dialog.dismiss();
                    // Retry starts a full reload, which shows the progress dialog again and ends
                    // in one of the two callbacks.
                    loadOrders();
                }
                
            }).setNegativeButton(this.getString(R.string.alert_cancel), new DialogInterface.OnClickListener()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    dialog.dismiss();
                    // Cancel leaves this screen instead of leaving it without data.
                    onBackPressed();
                }
            }).create().show();
        }
    }
}
