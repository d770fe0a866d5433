/*
 * Screen for adding a free-text item that is not in the catalog. The user types a description,
 * size and quantity, and a valid entry becomes a Product sent through CartManager.addItem. Each
 * resume logs analytics and registers two receivers. One listens for the action
 * CartManager.onProductAdded broadcasts on a 201 or 205 response. The other listens for the action
 * it broadcasts on failures other than 401. The add flow shows a progress dialog and raises
 * CartManager's pending count before sending, and whichever receiver fires then shows the outcome
 * alert.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Product;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.CartManager;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.DisplayUtils;

import java.util.HashMap;

public class UserDefined extends S2GSlideMainActivity {

    private EditText sizeField;
    private EditText quantityField;
    private EditText descriptionField;
    private IntentFilter addedFilter;
    private IntentFilter errorFilter;

    /**
     * Supplies this screen's layout resource to the base class; onCreate looks up its views from
     * it.
     */
    @Override
    protected int setupAdView() {
        return R.layout.s2g_user_defined_items;
    }

    /**
     * Runs on every resume because onResume calls it. Receivers and filters are built once and
     * reused, but they are registered again each time to pair with the unregisterReceivers call in
     * onPause.
     */
    @Override
    protected void onSuccess() {
        if(productReceiver == null) {
            productReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Add successes arrive as sticky broadcasts, and registering for a sticky
                    // action delivers the last one at once. Removing it here keeps the success
                    // alert from replaying on the next resume.
                    removeStickyBroadcast(intent);
                    showSuccessDialog(intent);
                }
            };
        }

        if(cartReceiver == null) {
            cartReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Failures are also sent sticky, so they are cleared in the same way before
                    // the dialog is shown.
                    removeStickyBroadcast(intent);
                    showErrorDialog(intent);
                }
            };
        }

        if(addedFilter == null) {
            addedFilter = new IntentFilter(BusinessConstants.j);
        }

        if(errorFilter == null) {
            errorFilter = new IntentFilter(BusinessConstants.k);
        }

        registerReceiver(productReceiver, addedFilter);
        registerReceiver(cartReceiver, errorFilter);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if(view.getId() == R.id.user_defined_add_to_cart_btn) {
            // Analytics is logged on every tap of the add button, before any validation.
            Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
                put("KeyEventCategory", "mComm Home Navigation");
                put("KeyEventAction", "Can't Find it");
                put("KeyEventLabel", "Add to Cart");
                put("KeyEventValue", -1);
            }});
            // All three fields must be non-blank after trimming, so an entry of only spaces counts
            // as empty.
            if(DataUtils.isBlank(descriptionField.getText().toString().trim()) || DataUtils.isBlank(sizeField.getText().toString().trim())
                    || DataUtils.isBlank(quantityField.getText().toString().trim())) {
                new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.cantFindIt_allFieldsRequired)).setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                DisplayUtils.toggleSoftKeyboard(false, UserDefined.this, quantityField);
                            }
                        }).create().show();
            } else if(Integer.parseInt(quantityField.getText().toString().trim()) == 0) {
                // A quantity that parses to 0, such as "0" or "00", gets its own message and
                // nothing is sent.
                new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.cantFindIt_quantityMessage)).setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.alert_ok), null).create().show();
            } else {
                // Fields are filled as follows: description is the fixed marker "userdefined" and
                // the quantity goes into position. The description text goes into size and the
                // size text into display name, each passed through DataUtils.escapeChar with '"'.
                Product product = new Product();
                product.setDescription("userdefined");
                product.setPosition(Integer.parseInt(quantityField.getText().toString().trim()));
                product.setSize(DataUtils.escapeChar(descriptionField.getText().toString().trim(), '"'));
                product.setDisplayName(DataUtils.escapeChar(sizeField.getText().toString().trim(), '"'));
                addToCart(product);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView titleBarTextView = (TextView) findViewById(R.id.title_bar_title_text);
        titleBarTextView.setText(getResources().getString(R.string.cantFindIt_title));

        ((Button) findViewById(R.id.user_defined_add_to_cart_btn)).setOnClickListener(this);
        descriptionField = (EditText) findViewById(R.id.user_defined_description_editText);
        sizeField = (EditText) findViewById(R.id.user_defined_size_editText);
        quantityField = (EditText) findViewById(R.id.user_defined_qty_editText);
        // The quantity defaults to 1 only here; a successful add clears it to empty.
        quantityField.setText("1");

        loadAd(12, R.id.user_defined_ad_layout);
    }

    @Override
    public void onDrawerOpened(View drawer) {
        DisplayUtils.hideKeyboard(descriptionField, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a page view, then a browse event carrying the retailer's ChainID setting.
        Logger.getInstance().logPageView("/mcom/CantFindIt/");
        Logger.getInstance().logData(new HashMap<String, Object>() {{
            put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
            put("KeyLotameScreenName", "/mcom/CantFindIt/");
            put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        }});
        // Receivers are registered last, so a sticky result left from a request still in flight is
        // handled as soon as the screen returns.
        onSuccess();
    }

    /**
     * Method to show success message for adding can't find it item
     */
    private void showSuccessDialog(Intent intent) {
        // Called before the alert so the progress dialog opened by ActivityUtil.showProgressDialog
        // in addToCart is handled first.
        ActivityUtil.dismissDialog(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.create();
        //Show pop-up if not already showing
        if(!alertDialog.isShowing()) {
            builder.setMessage(getResources().getString(R.string.cantFindIt_successMessage)).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }

        // After success the form is emptied. Because quantity is left blank rather than "1", the
        // next add must enter a quantity to pass validation.
        descriptionField.setText("");
        quantityField.setText("");
        sizeField.setText("");

        descriptionField.requestFocus();
        // Removed here as well as in the receiver, so a call with a sticky intent leaves none
        // behind.
        removeStickyBroadcast(intent);
    }

    private void addToCart(Product product) {
        // Raising the count before addItem matters because CartManager.onProductAdded lowers it on
        // each response and only acts at 0. Example: 0 becomes 1 here, the response brings it back
        // to 0, and a summary or reload follows.
        ActivityUtil.showProgressDialog(this);

        //Count one more pending cart request
        CartManager.getInstance().setPendingCount(
                CartManager.getInstance().getPendingCount() + 1);
        // Arguments are, in order, the cart service URL, the product and its quantity (stored in
        // position). CartManager.addItem passes the array unchanged to addOrUpdateProduct.
        CartManager.getInstance().addItem(new Object[]{
                DataUtils.getServiceUrl("cart"), product, product.getPosition()});
    }

    /**
     * Added error handler to notify user
     */
    private void showErrorDialog(Intent intent) {
        // CartManager puts the ErrorMessage under "Error Message". When it is null, a generic
        // string resource is shown instead.
        ErrorMessage errorMessage = (ErrorMessage) intent.getSerializableExtra("Error Message");

        //If error contains no message, hardcode a generic one
        if(errorMessage == null) {
            errorMessage = new ErrorMessage();
            errorMessage.setMessage(getResources().getString(R.string.message_addItemsError));
        }

        ActivityUtil.dismissDialog(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.create();

        //Show the dialog if its not already showing.
        if(!alertDialog.isShowing()) {
            builder.setMessage(errorMessage.getMessage()).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }

        removeStickyBroadcast(intent);
    }
}
