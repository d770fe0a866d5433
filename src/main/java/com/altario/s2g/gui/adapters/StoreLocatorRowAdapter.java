/*
 * Fills store rows and forwards row taps and store choices to a StoreLocatorRowDelegate. Each bind
 * takes the Store at that position and fills in the name, the phone, a state/zip/email line and
 * the distance. It then shows or hides the logo area by configuration and store status, and marks
 * the row whose street matches the StoreManager's current store. Tapping a row calls
 * onStoreSelected through the adapter's own onClick, using the position stored as the row's id.
 * Tapping the row's button opens an OK/Cancel dialog, and only OK calls onStoreButtonClicked.
 */
package com.altario.s2g.gui.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Store;
import com.altario.p2g.business.StoreManager;
import com.altario.s2g.gui.delegates.StoreLocatorRowDelegate;
import com.altario.util.DataUtils;
import com.altario.util.DisplayUtils;

import java.util.List;

public class StoreLocatorRowAdapter extends ArrayAdapter implements View.OnClickListener {
    /**
     * Kept as the Activity passed in, so it can back the AlertDialog builder and the string
     * lookups.
     */
    private final Context context;
    StoreLocatorRowDelegate delegate;
    private LayoutInflater inflater;

    public StoreLocatorRowAdapter(Activity context, List storesList, StoreLocatorRowDelegate delegate) {
        super(context, R.layout.common_store_row, storesList);
        this.context = context;
        this.delegate = delegate;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {

        ViewHolder holder;
        View rowView = contentView;

        if (rowView == null) {
            // Inflate a new View for the row
            rowView = inflater.inflate(R.layout.common_store_row, parent, false);

            // Create a holder to cache the view references so that the UI is as smooth as possible
            holder = new ViewHolder();

            holder.storeName = (TextView)rowView.findViewById(R.id.storeRow_storeName);
            holder.storeAddress = (TextView)rowView.findViewById(R.id.storeRow_storeAddress);
            holder.storeCityState = (TextView)rowView.findViewById(R.id.storeRow_storeCityState);
            holder.storeDistance = (TextView)rowView.findViewById(R.id.storeRow_storeDistance);
            holder.preferredIcon = (ImageView)rowView.findViewById(R.id.storeRow_storePreferredIcon);
            holder.s2gLogoLayout = (RelativeLayout)rowView.findViewById(R.id.storeRow_storeS2GLogo_layout);

            holder.addressLayout = (RelativeLayout)rowView
                    .findViewById(R.id.storeLocator_details_address_relativeLayout);
            holder.setAsMyStoreButton = (Button)rowView.findViewById(R.id.storeLocator_setAsMyStore_button);

            // Claim the holder in the rowView
            rowView.setTag(holder);

        } else {

            // Get the holder back out of the rowView
            holder = (ViewHolder)rowView.getTag();

        }

        // Final so the dialog listener built below refers to the store bound now; that listener is
        // replaced on each bind.
        final Store current = (Store)getItem(position);

        // Assign the name to a TextView
        if (!DataUtils.isBlank(current.getName())) {
            holder.storeName.setVisibility(View.VISIBLE);
            holder.storeName.setText(current.getName());
        } else {
            holder.storeName.setVisibility(View.GONE);
        }

        // Build store address.
        if (!DataUtils.isBlank(current.getPhone())) {
            // The view named for the address shows the store's phone number, trimmed; a blank
            // phone hides the view.
            holder.storeAddress.setVisibility(View.VISIBLE);
            holder.storeAddress.setText(current.getPhone().trim());
        } else {
            holder.storeAddress.setVisibility(View.GONE);
        }

        // Build state, email, zip
        StringBuilder cityStateAndZip = new StringBuilder();
        // The line always starts with the state and ", " and ends with the email. The zip and a
        // space go in between only when the retailer flag FeatureShowAdminAreaInAddress is set, so
        // state "CA" and zip "12345" give "CA, 12345 " followed by the email.
        cityStateAndZip.append(current.getState()).append(", ");
        if (ConfigurationManager.getInstance().getRetailerFlag("FeatureShowAdminAreaInAddress")) {
            cityStateAndZip.append(current.getZip()).append(" ");
        }
        cityStateAndZip.append(current.getEmail());

        if (!DataUtils.isBlank(cityStateAndZip.toString())) {
            holder.storeCityState.setText(cityStateAndZip);
        } else {
            holder.storeCityState.setText(cityStateAndZip);
        }

        // A distance of zero or less leaves the label empty; anything larger is formatted and
        // placed into the storeLocator_storeList_distance string.
        if (current.getDistance() <= 0) {
            holder.storeDistance.setText("");
        } else {
            holder.storeDistance.setText(context.getString(R.string.storeLocator_storeList_distance,
                    DisplayUtils.formatDistance(current.getDistance())));
        }

        // Make sure the logo is shown/hidden appropriately.
        if (ConfigurationManager.getInstance().getAppSetting("DisableS2G")
                .equalsIgnoreCase(Boolean.toString(Boolean.FALSE))) {
            // Reached only when DisableS2G reads "false" in any letter case. A store that is
            // neither open nor offers pickup keeps the logo's space but hides it; any other
            // DisableS2G value removes the logo area.
            if (!current.getOpen() && !current.getPickupAvailable()) {
                holder.s2gLogoLayout.setVisibility(View.INVISIBLE);
            } else {
                holder.s2gLogoLayout.setVisibility(View.VISIBLE);
            }
        } else {
            holder.s2gLogoLayout.setVisibility(View.GONE);
        }

        // The current store is matched by street text. The matching row shows the preferred icon
        // and a disabled button with the my-store label; every other row gets the enabled select
        // label.
        if (StoreManager.getInstance().getCurrentStore() != null &&
                current.getStreet().equals(StoreManager.getInstance().getCurrentStore().getStreet())) {
            holder.preferredIcon.setVisibility(View.VISIBLE);
            holder.setAsMyStoreButton.setEnabled(false);
            holder.setAsMyStoreButton.setText(R.string.storeDetails_myStore);
        } else {
            holder.preferredIcon.setVisibility(View.INVISIBLE);
            holder.setAsMyStoreButton.setEnabled(true);
            holder.setAsMyStoreButton.setText(R.string.storeDetails_selectStore);
        }

        // Bind the click event for the layout
        rowView.setId(position);
        // The row's id was just set to its position, so onClick can find the Store again with
        // getItem(v.getId()).
        rowView.setOnClickListener(this);

        holder.setAsMyStoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Show confirmation dialog box
                // Call the delegate method with selected store
                Dialog setMyStoreDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.storeLocator_setAsMyStoreTitle)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The clicked view is cast to Button, since this listener is set
                                // only on setAsMyStoreButton.
                                delegate.onStoreButtonClicked(current, (Button) v);
                                dialog.dismiss();
                            }
                        }).setNegativeButton(android.R.string.cancel, null).create();
                setMyStoreDialog.show();
            }
        });
        return rowView;
    }

    @Override
    public void onClick(View v) {
        // When the user clicks a row, we get the matching Store, and pass it to the delegate's handler.
        delegate.onStoreSelected((Store)getItem(v.getId()));
    }

    /**
     * Caches the row's child views in the row tag, so binding a reused row skips the findViewById
     * lookups.
     */
    class ViewHolder {
        TextView storeName;
        TextView storeAddress;
        TextView storeCityState;
        TextView storeDistance;
        ImageView preferredIcon;
        Button setAsMyStoreButton;
        RelativeLayout s2gLogoLayout;
        RelativeLayout addressLayout;
    }
}
