/*
 * Drives the shopping-cart screen. It lists the cart's line items in alphabetically sorted
 * sections, lets the user change quantities, sizes, substitutions and notes, and runs the checkout
 * flow. Most work is asynchronous: the activity calls CartManager or CheckoutManager, and each
 * outcome returns as a broadcast. productReceiver (success actions) or cartReceiver (error
 * actions) routes that broadcast to a handler, which updates the views or sends the next request.
 * Checkout chains fetchCheckout, then refreshCheckout, then the fulfillments request, and finally
 * opens a fulfillment screen chosen by how many options came back. Several handlers rebuild the
 * shared list adapter, footer view and productSections, and the footer is attached only while the
 * cart has products.
 */
package com.altario.s2g.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Product;
import com.altario.common.views.BackAwareEditText;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.CartManager;
import com.altario.s2g.business.CheckoutManager;
import com.altario.s2g.business.ServicesApiEntryManager;
import com.altario.s2g.gui.adapters.ProductListArrayAdapter;
import com.altario.s2g.gui.adapters.SectionedListAdapter;
import com.altario.s2g.gui.delegates.KeyboardDelegate;
import com.altario.s2g.gui.delegates.ProductListingRowDelegate;
import com.altario.s2g.gui.misc.ProductListViewHolder;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.DisplayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the contents of the shopping cart.
 */
public class Cart extends S2GSlideMainActivity implements KeyboardDelegate, ProductListingRowDelegate
{
    /**
     * Filters to catch broadcasts.
     */
    private IntentFilter refreshCartFilter, cartErrorFilter, cartChangedFilter, checkoutFilter, checkoutErrorFilter,
            cartNoteFilter, cartMessageErrorFilter, fulfillmentFilter, fulfillmentErrorFilter,
            fulfillmentsChangedFilter, connectionErrorFilter, substitutionToggleFilter,
            substitutionsErrorFilter, substitutionsFilter, commentsErrorFilter, commentsUpdateFilter, commentsFilter;

    // UI objects
    SectionedListAdapter sectionAdapter;
    /**
     * Footer row inflated once in onCreate; it holds the comments field, the substitutions toggle
     * and its details text, and the empty-cart button. It is attached to productList only while
     * the cart has products and is detached when the last product is removed.
     */
    View listFooterView;
    /**
     * Bottom bar with the subtotal and the checkout button; while the comments field is being
     * edited it is hidden and addNotesToolbar is shown in its place.
     */
    RelativeLayout checkoutLayout;
    /**
     * Toolbar whose OK button saves the comments; it is visible only while the comments are being
     * edited, and it takes the place of checkoutLayout.
     */
    RelativeLayout addNotesToolbar;
    /**
     * Disabled and drawn at alpha 160 of 255 (about 63% opaque) when the cart is flagged as
     * checked out, and faded out and made unclickable when the cart is empty.
     */
    Button checkoutButton;
    private Button emptyCartButton;
    private TextView allowSubstitutionsDetails;
    /**
     * Its image mirrors the cart's substitutions flag. The flag is flipped locally before the
     * server is told, and flipped back if that request fails.
     */
    ImageButton allowSubstitutionsButton;
    /**
     * Comments field in the footer. Its text reaches the server only through the notes OK button
     * or a save retry, and dismissing the keyboard with back resets it to the last saved note.
     */
    BackAwareEditText commentsEditText;

    /**
     * Maps a section name to a List of Product, taken from the cart's line items. Row callbacks
     * index into it with the section and position that the adapter reports, so it must hold the
     * same lists the adapter is showing.
     */
    Map productSections;
    /**
     * One alert shared by the substitutions and comments errors, so at most one of those alerts is
     * on screen at a time.
     */
    private AlertDialog substitutionsCommentsErrorDialog;

    /** True while the receivers registered in onCreate have not yet been seen by onResume. */
    private boolean receiversRegisteredInCreate;

    /**
     * Read in unregisterSlideReceivers for the UserGuid and PseudoStoreId values that are put into
     * the cart URL.
     */
    private final SharedPreferences prefs = DataUtils.getAppPreferences();

    /**
     * Second checkout step, run after ACTION_CHECKOUT_FETCHED. Success arrives as
     * ACTION_CHECKOUT_REFRESHED and failure goes to showStatusError.
     */
    final void proceedToCheckout() {
        CheckoutManager.getInstance().refreshCheckout();
    }

    /**
     * Handles ACTION_CHECKOUT_REFRESHED by starting the third checkout step, the fulfillments
     * request.
     */
    final void refreshFulfillments() {
        requestFulfillments();
    }

    /**
     * Calls CartManager.checkout(); refreshCart calls it once a non-empty cart has been shown.
     */
    private void clearCart() {
        CartManager.getInstance().checkout();
    }

    /**
     * Handles ACTION_SUBSTITUTIONS_LOADED. The toggle image follows the cart's substitutions flag,
     * and then the comments are requested, so a substitutions load also leads to restoreComments
     * or to the comments-load error.
     */
    final void updateSubstitutionToggle() {
        // Set the toggle state
        if (CartManager.getInstance().getCart().getSubstitutions().getEnabled()) {
            allowSubstitutionsButton.setImageResource(R.drawable.mcomm_toggle_on);
        } else {
            allowSubstitutionsButton.setImageResource(R.drawable.mcomm_toggle_off);
        }

        refreshCartState();
    }

    /**
     * Called after onClick has already flipped the local flag and image. A failure comes back as
     * ACTION_SUBSTITUTIONS_ERROR, and its handler flips both back.
     */
    private void persistSubstitutions() {
        // Update the toggle value on the server
        CartManager.getInstance().requestSubstitutions();
    }

    /**
     * Only requests the comments from the server; restoreComments handles the reply on
     * ACTION_COMMENTS_LOADED.
     */
    private void refreshCartState() {
        final CartManager cartManager = CartManager.getInstance();
        cartManager.requestComments();
    }

    /**
     * Handles ACTION_COMMENTS_LOADED. It puts the cart note into the footer field, replacing
     * anything the user typed, and closes any open progress dialog.
     */
    final void restoreComments() {
        commentsEditText.setText(CartManager.getInstance().getCart().getCartNote());
        ActivityUtil.dismissDialog(this);
    }

    /**
     * Handles ACTION_COMMENTS_LOAD_ERROR. It only dismisses the progress dialog, so a failed
     * comments load shows no alert and leaves the field unchanged.
     */
    final void hideKeyboard() {
        ActivityUtil.dismissDialog(this);
    }

    /**
     * Sends the field text, trimmed and passed through DataUtils.escapeChar with the double-quote
     * character, in a one-element array. For example, "  leave at door  " is sent as "leave at
     * door". Success arrives as ACTION_COMMENTS_SAVED (updateComments); failure arrives as
     * ACTION_COMMENTS_SAVE_ERROR (showCommentsError, whose retry calls this method again).
     */
    final void saveComments() {
        // Always want this to be pushed when the button is clicked (even if it's blank), so avoid updateComments()
        CartManager.getInstance().saveComments(new Object[]{DataUtils.escapeChar(commentsEditText.getText().toString().trim(), '\"')});
    }

    /**
     * Handles ACTION_COMMENTS_SAVED by copying the field text into the local cart note, untrimmed.
     * Later resets in onKeyboardDismissed then show the saved text.
     */
    final void updateComments() {
        CartManager.getInstance().getCart().setCartNote(commentsEditText.getText().toString());
    }

    /**
     * Enables the checkout button unless the cart is flagged as checked out. Alpha 160 of 255 dims
     * it to about 63% opacity, and 255 restores full opacity. refreshCart and updateCart repeat
     * this same check inline.
     */
    private void updateCheckoutButton() {
        if (CartManager.getInstance().getCart().isCheckedOut()) {
            checkoutButton.setEnabled(false);
            checkoutButton.getBackground().setAlpha(160);
        } else {
            checkoutButton.setEnabled(true);
            checkoutButton.getBackground().setAlpha(255);
        }
    }

    private void showCartError(Intent intent) {
        // Every error handler here reads the same "Error Message" extra. This one falls back to
        // message_133 when the extra is missing.
        ErrorMessage error = (ErrorMessage) intent.getSerializableExtra("Error Message");
        if (error == null) {
            error = new ErrorMessage();
            error.setMessage(getString(R.string.message_133));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(Cart.this).setMessage(error.getMessage()).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_retry), new DialogInterface.OnClickListener() {
                    // Retry sends the same empty-cart request again through
                    // unregisterSlideReceivers, which turns the nav-bar progress back on.
                    public void onClick(DialogInterface dialog, int id) {
                        // retry
                        unregisterSlideReceivers();
                    }
                }).setNegativeButton(getResources().getString(R.string.alert_cancel), null);

        builder.create().show();
        // Hides the nav-bar progress that unregisterSlideReceivers turned on, because no reply is
        // pending any more.
        this.navBarCartBtnProgress.setVisibility(View.GONE);
    }

    /**
     * Builds a new SectionedListAdapter from the given map, with one ProductListArrayAdapter per
     * section name, sorted ignoring case. For example, keys "dairy", "Bakery" and "produce" come
     * out as Bakery, dairy, produce. The previous adapter is discarded.
     */
    private void buildSections(Map productSections) {
        sectionAdapter = new SectionedListAdapter(Cart.this);

        // The keys are copied into a list so they can be sorted without touching the map.
        final ArrayList sectionNames = new ArrayList(productSections.keySet());
        Collections.sort(sectionNames, String.CASE_INSENSITIVE_ORDER);

        ProductListArrayAdapter section;

        for (final Iterator sectionNamesIter = sectionNames.iterator(); sectionNamesIter.hasNext();) {
            final String name = (String) sectionNamesIter.next();
            section = new ProductListArrayAdapter(Cart.this, Cart.this, R.layout.s2g_product_row,
                    (List<Product>) productSections.get(name), name, Cart.this, true);
            sectionAdapter.addSection(name, section);
        }
        // The footer, which holds the comments, the substitutions toggle and the empty-cart
        // button, is added only when there are products and it is not there yet. It is added
        // before setAdapter, because on older Android versions addFooterView must come before the
        // adapter is set.
        if (!sectionAdapter.isEmpty()) {
            if (productList.getFooterViewsCount() == 0) {
                productList.addFooterView(listFooterView);
            }
        } else {
            // Empty cart. Every empty path in this file passes true here, and updateCart passes
            // false when items are shown.
            setViewVisibility(productList, true);
            DisplayUtils.fadeOutView(this, checkoutButton, 0L);
            checkoutButton.setClickable(false);
        }
        // Set on every call, including for an empty map, so the list does not keep rows from an
        // older adapter.
        productList.setAdapter(sectionAdapter);
        // The section adapter also receives the list's scroll events.
        productList.setOnScrollListener(sectionAdapter);
    }

    private void showGetCartError(Intent intent) {
        // Handles ACTION_CART_LOAD_ERROR and first closes the progress dialog that
        // onOrdersComplete opened.
        ActivityUtil.dismissDialog(this);

        ErrorMessage errorMessage = (ErrorMessage) intent.getSerializableExtra("Error Message");
        if (errorMessage == null) {
            errorMessage = new ErrorMessage();
            errorMessage.setMessage(getString(R.string.message_getCartError));
        }

        new AlertDialog.Builder(this).setMessage(errorMessage.getMessage()).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry reloads the whole cart through onOrdersComplete, which shows the
                        // progress dialog again; Cancel leaves the screen as it is.
                        dialog.dismiss();
                        // Retry loading the cart
                        onOrdersComplete();
                    }
                }).setNegativeButton(getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                }).create().show();
    }

    /**
     * Called by updateCart and onResume. The first call builds the sections and attaches the
     * footer through buildSections. Later calls replace the adapter through RefreshCart, whose own
     * footer check covers a cart that was emptied and then refilled. The map argument is used only
     * on the first path, because RefreshCart reads the line items again itself.
     */
    private void refreshSections(Map productSections) {

        if (sectionAdapter == null) {
            buildSections(productSections);
        } else {
            // Rebuild the sections on the calling thread
            RefreshCart refresh = new RefreshCart();
            refresh.doInBackground();
            // onPostExecute has to follow doInBackground, because only onPostExecute puts the new
            // adapter on the list.
            refresh.onPostExecute((Void) null);
        }
    }

    /**
     * Handles ACTION_FULFILLMENTS_ERROR, the failure of the third checkout step.
     */
    final void showConnectionError(Intent intent) {
        ActivityUtil.dismissDialog(this);
        ErrorMessage errorMessage = (ErrorMessage) intent.getSerializableExtra("Error Message");
        if (errorMessage == null) {
            errorMessage = new ErrorMessage();
            errorMessage.setMessage(getString(R.string.message_genericConnectionError));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(Cart.this).setMessage(errorMessage.getMessage())
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_retry),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // retry
                                dialog.dismiss();
                                // The progress dialog is shown again because the earlier one was
                                // dismissed when this error arrived. Retry repeats only the
                                // fulfillments request, not the earlier checkout steps.
                                ActivityUtil.showProgressDialog(Cart.this);
                                requestFulfillments();
                            }
                        }).setNegativeButton(getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.create().show();

    }

    /**
     * Handles ACTION_CHECKOUT_FETCH_ERROR, the failure of the first checkout step. Retry restarts
     * the flow from proceedCheckoutFlow, which shows its own progress dialog.
     */
    final void showUpdateError(Intent intent) {
        ActivityUtil.dismissDialog(this);
        ErrorMessage errorMessage = (ErrorMessage) intent.getSerializableExtra("Error Message");
        if (errorMessage == null) {
            errorMessage = new ErrorMessage();
            errorMessage.setMessage(getString(R.string.message_genericConnectionError));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(Cart.this).setMessage(errorMessage.getMessage())
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_retry),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // retry
                                dialog.dismiss();
                                proceedCheckoutFlow();
                            }
                        }).setNegativeButton(getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.create().show();

    }

    /**
     * Handles ACTION_CHECKOUT_REFRESH_ERROR. The "Error code" extra defaults to -1 when it is
     * absent, and -1 takes the retry branch.
     */
    final void showStatusError(Intent intent) {
        final int errorCode = intent.getIntExtra("Error code", -1);
        ActivityUtil.dismissDialog(this);
        ErrorMessage errorMessage = (ErrorMessage) intent.getSerializableExtra("Error Message");
        if (errorMessage == null) {
            errorMessage = new ErrorMessage();
            errorMessage.setMessage(getString(R.string.message_genericConnectionError));
        }

        // A 409 from the refresh is not retried: OK reloads the cart through onOrdersComplete. Any
        // other code, such as 500 or the default -1, offers Retry, which shows the progress dialog
        // and repeats only the refresh step.
        if (errorCode == 409) {
            new AlertDialog.Builder(this).setMessage(errorMessage.getMessage()).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            onOrdersComplete();
                        }
                    }).create().show();
        } else {
            new AlertDialog.Builder(this).setMessage(errorMessage.getMessage()).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.alert_retry), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            ActivityUtil.showProgressDialog(Cart.this);
                            proceedToCheckout();
                        }
                    }).setNegativeButton(getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();
        }

    }

    /**
     * Handles ACTION_SUBSTITUTIONS_ERROR. The alert has only OK, and pressing OK undoes the local
     * toggle that onClick made before persistSubstitutions, with no further server call.
     */
    final void showSubstitutionsError(Intent intent) {

        ErrorMessage errorMessage = (ErrorMessage) intent.getSerializableExtra("Error Message");
        if (errorMessage == null) {
            errorMessage = new ErrorMessage();
            errorMessage.setMessage(getString(R.string.message_substitutionsError));
        }

        // Throw up an alert with the specified message and OK button, which removes the alert once pressed
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorMessage.getMessage())
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Revert the toggle
                        if (CartManager.getInstance().getCart().getSubstitutions().getEnabled()) {
                            allowSubstitutionsButton.setImageResource(R.drawable.mcomm_toggle_off);
                            CartManager.getInstance().getCart().getSubstitutions().setEnabled(false);
                        } else {
                            allowSubstitutionsButton.setImageResource(R.drawable.mcomm_toggle_on);
                            CartManager.getInstance().getCart().getSubstitutions().setEnabled(true);
                        }

                        dialog.dismiss();

                    }
                });
        // The substitutions and comments errors share substitutionsCommentsErrorDialog. While one of them is showing,
        // a second error of either kind is dropped rather than stacked.
        if (substitutionsCommentsErrorDialog == null) {
            substitutionsCommentsErrorDialog = builder.create();
            substitutionsCommentsErrorDialog.show();
        } else {
            if (!substitutionsCommentsErrorDialog.isShowing()) {
                substitutionsCommentsErrorDialog = builder.create();
                substitutionsCommentsErrorDialog.show();
            }
        }

    }

    /**
     * Handles ACTION_COMMENTS_SAVE_ERROR. Retry sends the field's current text through
     * saveComments, so edits made after the failure are included.
     */
    final void showCommentsError(Intent intent) {

        ErrorMessage errorMessage = (ErrorMessage) intent.getSerializableExtra("Error Message");
        if (errorMessage == null) {
            errorMessage = new ErrorMessage();
            errorMessage.setMessage(getString(R.string.message_commentsError));
        }

        // Throw up an alert with the specified message and retry/cancel buttons
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorMessage.getMessage()).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // try again, persist comments
                        dialog.dismiss();
                        saveComments();
                    }
                }).setNegativeButton(getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        if (substitutionsCommentsErrorDialog == null) {
            substitutionsCommentsErrorDialog = builder.create();
            substitutionsCommentsErrorDialog.show();
        } else {
            if (!substitutionsCommentsErrorDialog.isShowing()) {
                substitutionsCommentsErrorDialog = builder.create();
                substitutionsCommentsErrorDialog.show();
            }
        }

    }

    /**
     * Sends the empty-cart request: the "cart" service URL with its placeholders filled in, passed
     * to removeItem. A null URL becomes an empty string, because calling replace on null would
     * throw. Success is broadcast as ACTION_CART_EMPTIED (updateCartButton) and failure as
     * ACTION_CART_EMPTY_ERROR (showCartError).
     */
    final void unregisterSlideReceivers() {
        // Ask the service to empty the cart, using the cart URL for this user and store
        String url = DataUtils.getServiceUrl("cart");
        if (url == null) {
            url = "";
        }
        // Each placeholder is replaced by the stored preference, or by an empty string when that
        // preference is unset. A template without either placeholder passes through unchanged.
        url = url.replace("{userId}", prefs.getString("UserGuid", "")).replace("{storeId}", prefs.getString("PseudoStoreId", ""));

        CartManager.getInstance().removeItem(new Object[]{url});

        // The nav-bar cart button shows progress, and the summary is marked pending, until the
        // reply arrives.
        this.navBarCartBtnProgress.setVisibility(View.VISIBLE);
        CartManager.getInstance().setSummaryPending(true);
    }

    /**
     * Handles ACTION_CART_EMPTIED by dropping all sections and the footer and showing the empty
     * state. sectionAdapter must already exist. That holds here, because the empty-cart button
     * lives in the footer, which is attached only after an adapter is built.
     */
    final void updateCartButton() {
        sectionAdapter.clearSections();
        productList.removeFooterView(listFooterView);
        setViewVisibility(productList, true);
        DisplayUtils.fadeOutView(this, checkoutButton, 0L);
        checkoutButton.setClickable(false);

        // Notifies the list so the rows from the cleared sections are redrawn.
        sectionAdapter.notifyDataSetChanged();

    }

    /**
     * Handles ACTION_CART_LOADED. It sets the checkout button from the checked-out flag. For an
     * empty cart it shows the empty state and the subtotal. Otherwise it builds the sections,
     * sizes and sets the nav-bar subtotal, and calls clearCart.
     */
    final void refreshCart() {
        if (CartManager.getInstance().getCart().isCheckedOut()) {
            checkoutButton.setEnabled(false);
            checkoutButton.getBackground().setAlpha(160);
        } else {
            checkoutButton.setEnabled(true);
            checkoutButton.getBackground().setAlpha(255);
        }

        // productSections is replaced before the size check so that row callbacks see the freshly
        // loaded cart.
        productSections = CartManager.getInstance().getCart().getLineItems();

        // Only the empty branch dismisses the progress dialog from onOrdersComplete; the non-empty
        // branch does not dismiss it.
        if (productSections.size() == 0) {
            // if the cart is empty, hide the checkOut button
            setViewVisibility(productList, true);
            DisplayUtils.fadeOutView(this, checkoutButton, 0L);
            checkoutButton.setClickable(false);

            // The summary may be absent, in which case the subtotal line keeps its old text.
            if (CartManager.getInstance().getCart().getSummary() != null) {
                // The subtotal line is the cartScreen_subtotal_text string, two spaces, then the
                // subtotal: a label L and "$12.50" give "L  $12.50".
                this.subtotalText.setText(this.getResources().getString(R.string.cartScreen_subtotal_text) + "  "
                        + CartManager.getInstance().getCart().getSummary().getSubtotal());
            }
            ActivityUtil.dismissDialog(this);
        } else {
            // The line items are read again from the same getter that filled productSections, so
            // both hold the same map.
            buildSections(CartManager.getInstance().getCart().getLineItems());
            if (CartManager.getInstance().getCart().getSummary() != null && CartManager.getInstance().getCart().getSummary().getSubtotal() != null) {
                // The nav-bar text size follows the subtotal's length. "$123.45" (7 characters)
                // and "$1,234.56" (9) get the nine-char size, "$12,345.67" (10) the ten-char size,
                // and "$123,456.78" (11) the eleven-char size. Longer strings keep the current
                // size.
                if (CartManager.getInstance().getCart().getSummary().getSubtotal().length() <= 9) {
                    cartText.setTextSize(getResources().getInteger(R.integer.nav_bar_shopping_cart_text_textSize_nine_char));
                } else if (CartManager.getInstance().getCart().getSummary().getSubtotal().length() == 10) {
                    cartText.setTextSize(getResources().getInteger(R.integer.nav_bar_shopping_cart_text_textSize_ten_char));
                } else if (CartManager.getInstance().getCart().getSummary().getSubtotal().length() == 11) {
                    cartText.setTextSize(getResources().getInteger(R.integer.nav_bar_shopping_cart_text_textSize_eleven_char));
                }
                // The nav-bar cart text shows the bare subtotal string, without the label.
                cartText.setText(CartManager.getInstance().getCart().getSummary().getSubtotal());
                this.subtotalText.setText(this.getResources().getString(R.string.cartScreen_subtotal_text) + "  "
                        + CartManager.getInstance().getCart().getSummary().getSubtotal());
            }
            clearCart();
        }
    }

    /**
     * Handles ACTION_CART_UPDATED. It hides the nav-bar progress that a quantity change, size
     * change or empty-cart request turned on, and it sets the checkout button. It then either
     * shows the empty state or rebuilds the list and requests checkout and the comments again.
     */
    final void updateCart() {
        this.navBarCartBtnProgress.setVisibility(View.GONE);

        if (CartManager.getInstance().getCart().isCheckedOut()) {
            checkoutButton.setEnabled(false);
            checkoutButton.getBackground().setAlpha(160);
        } else {
            checkoutButton.setEnabled(true);
            checkoutButton.getBackground().setAlpha(255);
        }
        // Empty cart: the list keeps its current adapter here, and only the empty state and the
        // checkout button change.
        if (CartManager.getInstance().getCart().getLineItems().size() == 0) {
            setViewVisibility(productList, true);
            DisplayUtils.fadeOutView(this, checkoutButton, 0L);
            checkoutButton.setClickable(false);
            ActivityUtil.dismissDialog(this);
        } else {
            productSections = CartManager.getInstance().getCart().getLineItems();
            refreshSections(productSections);
            // The same CartManager.checkout() call that clearCart makes, followed by a comments
            // request whose reply refills the footer note.
            CartManager.getInstance().checkout();
            CartManager.getInstance().requestComments();

            // false is passed when items are present, and the checkout button is faded in and made
            // clickable again after any earlier empty state.
            setViewVisibility(productList, false);
            DisplayUtils.fadeInView(this, checkoutButton, 0L);
            checkoutButton.setClickable(true);
            if (CartManager.getInstance().getCart().getSummary() != null && CartManager.getInstance().getCart().getSummary().getSubtotal() != null) {
                if (CartManager.getInstance().getCart().getSummary().getSubtotal().length() <= 9) {
                    cartText.setTextSize(getResources().getInteger(R.integer.nav_bar_shopping_cart_text_textSize_nine_char));
                } else if (CartManager.getInstance().getCart().getSummary().getSubtotal().length() == 10) {
                    cartText.setTextSize(getResources().getInteger(R.integer.nav_bar_shopping_cart_text_textSize_ten_char));
                } else if (CartManager.getInstance().getCart().getSummary().getSubtotal().length() == 11) {
                    cartText.setTextSize(getResources().getInteger(R.integer.nav_bar_shopping_cart_text_textSize_eleven_char));
                }
                cartText.setText(CartManager.getInstance().getCart().getSummary().getSubtotal());
                this.subtotalText.setText(this.getResources().getString(R.string.cartScreen_subtotal_text) + "  "
                        + CartManager.getInstance().getCart().getSummary().getSubtotal());
            }
        }

    }

    /**
     * Third checkout step: sends the "fulfillments" service URL to CheckoutManager. Success
     * returns as ACTION_FULFILLMENTS_LOADED and failure as ACTION_FULFILLMENTS_ERROR.
     */
    final void requestFulfillments() {
        final String url = DataUtils.getServiceUrl("fulfillments");
        CheckoutManager.getInstance().sendCheckout(new Object[]{url});
    }

    /**
     * Handles ACTION_FULFILLMENTS_LOADED, the last checkout step. It closes the progress dialog
     * from proceedCheckoutFlow before choosing where to go.
     */
    final void proceedToFulfillment() {

        ActivityUtil.dismissDialog(this);

        // With two or more options, let the user choose; with a single one, go straight to its information screen.
        if (CheckoutManager.getInstance().getOptions().size() >= 2) {

            ActivityUtil.launchActivityWithAnimation(this, CheckoutFulfillmentOptions.class, false,
                    R.anim.slide_in_right, R.anim.slide_out_left);

        } else if (CheckoutManager.getInstance().getOptions().size() == 0) {

            // With no options there is an alert with only OK, and the user stays on the cart.
            new AlertDialog.Builder(this).setMessage(getString(R.string.cartScreen_noFullfilments)).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                        }
                    }).create().show();

        } else {
            Map.Entry entry;

            String slotId;
            // Exactly one option, so the loop sees a single entry. A "pickup" or "delivery" key
            // records that slot and opens FulfillmentInformation; any other key opens nothing, and
            // the cart stays on screen.
            for (Iterator mapIter = CheckoutManager.getInstance().getOptions().entrySet().iterator(); mapIter.hasNext();) {
                entry = (Map.Entry) mapIter.next();
                slotId = (String) entry.getKey();
                if (slotId.equals("pickup")) {
                    CheckoutManager.getInstance().setSlotId("pickup");

                    ActivityUtil.launchActivityWithAnimation(this, FulfillmentInformation.class, false,
                            R.anim.slide_in_right, R.anim.slide_out_left);
                } else if (slotId.equals("delivery")) {
                    CheckoutManager.getInstance().setSlotId("delivery");

                    ActivityUtil.launchActivityWithAnimation(this, FulfillmentInformation.class, false,
                            R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        }
    }

    /**
     * First checkout step, started from the checkout button or from a fetch-error retry. Success
     * returns as ACTION_CHECKOUT_FETCHED and failure as ACTION_CHECKOUT_FETCH_ERROR.
     */
    final void proceedCheckoutFlow() {
        ActivityUtil.showProgressDialog(this);
        CheckoutManager.getInstance().fetchCheckout();

    }

    /**
     * Handles ACTION_CHECKOUT_FETCHED by moving on to the refresh step.
     */
    final void onCheckoutRequested() {

        proceedToCheckout();
    }

    /**
     * This method is called when a product cell is selected in the cart
     * 
     * It launches the product details page of the selected product, with animation
     */
    @Override
    public void openProductDetails(int sectionLabelPosition, String sectionLabel) {
        Bundle productExtras = new Bundle();
        // The product is looked up in the cart's line items by section label and position. Its
        // index in CartManager's product list is passed as ProductListId; when the product is not
        // in that list, indexOf yields -1 and -1 is what is sent.
        productExtras.putInt("ProductListId", CartManager.getInstance().getProductList()
                .indexOf((((List) CartManager.getInstance().getCart().getLineItems().get(sectionLabel))).get(sectionLabelPosition)));
        // Tells the details screen that it was opened from the cart.
        productExtras.putString("ActivityContent", "ProductDetailsFromCart");

        ActivityUtil.launchActivityWithBundleAnimation(this, ProductDetailsFragmentActivity.class, false, productExtras,
                R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Row callback; the clicked view's id selects the plus, minus or sizes path. section and
     * position index into productSections, so that map must still hold the lists the rows were
     * built from.
     */
    @Override
    public void onRowAction(final View callerView, final ProductListViewHolder holder, final String section,
            final int position) {

        if (callerView.getId() == R.id.browse_product_row_plus_button) {
            // The product's getStartDate() value is used as the analytics label for this row.
            final String productKey = ((Product) ((List) productSections.get(section)).get(position)).getStartDate();
            HashMap<String, Object> omnitureData = new HashMap<String, Object>() {
                {
                    put("KeyEventCategory", "Shopping Cart");
                    put("KeyEventAction", "Increase Quantity");
                    put("KeyEventLabel", productKey);
                    put("KeyEventValue", -1);
                }
            };
            Logger.getInstance().logAnalytics(omnitureData);

            // The nav-bar progress stays on until updateCart hides it.
            this.navBarCartBtnProgress.setVisibility(View.VISIBLE);
            CartManager.getInstance().setSummaryPending(true);
            ((Product) ((List) productSections.get(section)).get(position)).setPosition(((Product) ((List) productSections
                    .get(section)).get(position)).getPosition() + 1);

            // The quantity shown is the product's getPosition() value, already incremented: a 3
            // shows as 4 before the server has been told.
            holder.quantityButton.setText(Integer.toString(((Product) ((List) productSections.get(section)).get(position))
                    .getPosition()));

            ((Product) ((List) productSections.get(section)).get(position)).setTaxable(true);

            // Update quantity in Cart and take note of the pending request(s)
            holder.itemPriceText.setVisibility(View.GONE);
            // The row swaps its price for a spinner until the cart update rebuilds the row.
            holder.spinner.setVisibility(View.VISIBLE);

            // At max_quantity the plus button is disabled and dimmed to wash_alpha. The minus path
            // re-enables it once the quantity drops below the maximum.
            if (((Product) ((List) productSections.get(section)).get(position)).getPosition() == this.getResources()
                    .getInteger(R.integer.max_quantity)) {
                holder.plusButton.setEnabled(false);
                holder.plusButton.getBackground().setAlpha(this.getResources().getInteger(R.integer.wash_alpha));
            }
            // isAvailable() true means no request is counted for the row yet. The first tap of a
            // burst clears it and adds one to the pending count, later taps before the timer fires
            // add nothing, and the timer task sets it back to true when it sends.
            if (((Product) ((List) productSections.get(section)).get(position)).isAvailable()) {
                ((Product) ((List) productSections.get(section)).get(position)).setAvailable(false);
                CartManager.getInstance().setPendingCount(CartManager.getInstance().getPendingCount() + 1);
            }

            // Cancelling the previous timer debounces taps. Taps that take the quantity from 2 to
            // 3 to 4 within 500 ms cancel the first send, so one updateItem with 4 goes out and
            // the pending count rises only once.
            holder.updateTimer.cancel();
            holder.updateTimer.purge();

            // A java.util.Timer that has been cancelled rejects new tasks, so a new Timer is
            // created for every tap.
            holder.updateTimer = new Timer();
            // This runs 500 ms later on the Timer's own thread, not the UI thread. It uses the
            // product that was tapped, marks the row available again, and sends its
            // getPosition() value at that moment.
            final Product timerProduct = (Product) ((List) productSections.get(section)).get(position);
            holder.updateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerProduct.setAvailable(true);
                    CartManager.getInstance().updateItem(new Object[]{
                            timerProduct.getExtras().get("self"),
                            timerProduct,
                            timerProduct.getPosition()});
                }
            }, 500);

        } else if (callerView.getId() == R.id.browse_product_row_minus_button) {
            // The progress and the summary flag are set for every minus tap, before the quantity
            // is examined.
            this.navBarCartBtnProgress.setVisibility(View.VISIBLE);
            CartManager.getInstance().setSummaryPending(true);

            // Above 2, a decrease is debounced the same way as on the plus path: taps from 5 to 4
            // to 3 within 500 ms send a single update with 3.
            if (productSections != null
                    && ((Product) ((List) productSections.get(section)).get(position)).getPosition() > 2) {
                // Decrement the quantity
                final String productKey = ((Product) ((List) productSections.get(section)).get(position))
                        .getStartDate();
                HashMap<String, Object> omnitureData = new HashMap<String, Object>() {
                    {
                        put("KeyEventCategory", "Shopping Cart");
                        put("KeyEventAction", "Decrease Quantity");
                        put("KeyEventLabel", productKey);
                        put("KeyEventValue", -1);
                    }
                };
                Logger.getInstance().logAnalytics(omnitureData);

                ((Product) ((List) productSections.get(section)).get(position)).setPosition(((Product) ((List) productSections
                        .get(section)).get(position)).getPosition() - 1);

                holder.quantityButton.setText(Integer.toString(((Product) ((List) productSections.get(section)).get(position))
                        .getPosition()));

                ((Product) ((List) productSections.get(section)).get(position)).setTaxable(true);

                // Update quantity in Cart and take note of the pending request(s)
                holder.itemPriceText.setVisibility(View.GONE);
                holder.spinner.setVisibility(View.VISIBLE);

                // Any quantity below max_quantity re-enables the plus button at max_alpha, undoing
                // the plus path's disable.
                if (((Product) ((List) productSections.get(section)).get(position)).getPosition() < this.getResources()
                        .getInteger(R.integer.max_quantity)) {
                    holder.plusButton.setEnabled(true);
                    holder.plusButton.getBackground().setAlpha(this.getResources().getInteger(R.integer.max_alpha));
                }
                if (((Product) ((List) productSections.get(section)).get(position)).isAvailable()) {
                    ((Product) ((List) productSections.get(section)).get(position)).setAvailable(false);
                    CartManager.getInstance().setPendingCount(CartManager.getInstance().getPendingCount() + 1);
                }

                holder.updateTimer.cancel();
                holder.updateTimer.purge();

                holder.updateTimer = new Timer();
                final Product timerProduct = (Product) ((List) productSections.get(section)).get(position);
                holder.updateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timerProduct.setAvailable(true);
                        CartManager.getInstance().updateItem(new Object[]{
                                timerProduct.getExtras().get("self"),
                                timerProduct,
                                timerProduct.getPosition()});
                    }
                }, 500);
            } else if ((productSections != null ? ((Product) ((List) productSections.get(section)).get(position))
                    .getPosition() : 0) == 2) {
                final String productKey = ((Product) ((List) productSections.get(section)).get(position))
                        .getStartDate();
                HashMap<String, Object> omnitureData = new HashMap<String, Object>() {
                    {
                        put("KeyEventCategory", "Shopping Cart");
                        put("KeyEventAction", "Decrease Quantity");
                        put("KeyEventLabel", productKey);
                        put("KeyEventValue", -1);
                    }
                };
                Logger.getInstance().logAnalytics(omnitureData);

                ((Product) ((List) productSections.get(section)).get(position)).setPosition(((Product) ((List) productSections
                        .get(section)).get(position)).getPosition() - 1);

                holder.quantityButton.setText(Integer.toString(((Product) ((List) productSections.get(section)).get(position))
                        .getPosition()));

                ((Product) ((List) productSections.get(section)).get(position)).setTaxable(true);

                // Update quantity in Cart and take note of the pending request(s)
                holder.itemPriceText.setVisibility(View.GONE);
                holder.spinner.setVisibility(View.VISIBLE);

                holder.updateTimer.cancel();
                holder.updateTimer.purge();

                // If the row was available, nothing has been counted yet, so one is added. If a
                // debounced send was pending, its count is already included and its cancelled
                // timer will not run, so only the flag is reset and the count stays as it is.
                if (((Product) ((List) productSections.get(section)).get(position)).isAvailable()) {
                    CartManager.getInstance().setPendingCount(CartManager.getInstance().getPendingCount() + 1);

                } else {
                    ((Product) ((List) productSections.get(section)).get(position)).setAvailable(true);

                }
                // The request is issued directly here rather than from a timer task, with the
                // "self" extra, the product and the new quantity.
                CartManager.getInstance().updateItem(new Object[]{
                        ((Product) ((List) productSections.get(section)).get(position)).getExtras().get("self"),
                        ((List) productSections.get(section)).get(position),
                        ((Product) ((List) productSections.get(section)).get(position)).getPosition()});
            } else if (((Product) ((List) productSections.get(section)).get(position)).getPosition() == 1) {
                final String productKey = ((Product) ((List) productSections.get(section)).get(position))
                        .getStartDate();
                HashMap<String, Object> omnitureData = new HashMap<String, Object>() {
                    {
                        put("KeyEventCategory", "Shopping Cart");
                        put("KeyEventAction", "Remove Item");
                        put("KeyEventLabel", productKey);
                        put("KeyEventValue", -1);
                    }
                };
                Logger.getInstance().logAnalytics(omnitureData);

                CartManager.getInstance().setPendingCount(CartManager.getInstance().getPendingCount() + 1);
                CartManager.getInstance().deleteItem(new Object[]{
                        ((Product) ((List) productSections.get(section)).get(position)).getExtras().get("self"),
                        ((List) productSections.get(section)).get(position)});
                CartManager.getInstance().getProductList().remove(((List) productSections.get(section)).get(position));

                // If the section has other products, only this row is removed. Removing the last
                // one drops the whole section, and when no section is left the footer is detached
                // and the empty state is shown.
                if (((List) productSections.get(section)).size() > 1) {
                    ((List) productSections.get(section)).remove(position);
                    sectionAdapter.notifyDataSetChanged();
                } else {
                    productSections.remove(section);
                    sectionAdapter.removeSection(section);
                    if (sectionAdapter.isEmpty()) {
                        productList.removeFooterView(listFooterView);
                        setViewVisibility(productList, true);
                        DisplayUtils.fadeOutView(this, checkoutButton, 0L);
                        checkoutButton.setClickable(false);

                    }
                    sectionAdapter.notifyDataSetChanged();
                }
                // If any remaining product is marked selected, the cart is flagged as not checked
                // out; with none selected it is flagged as checked out, and updateCheckoutButton
                // then disables and dims the button. For example, two products left with
                // isSelected false and true give anySelected true, so the button stays enabled.
                boolean anySelected = false;
                for (Iterator sectionsIter = productSections.keySet().iterator(); sectionsIter.hasNext();) {
                    final String keyName = (String) sectionsIter.next();
                    for (final Iterator productIter = ((List) productSections.get(keyName)).iterator(); productIter
                            .hasNext();) {
                        final Product product = (Product) productIter.next();
                        if (product.isSelected()) {
                            anySelected = true;
                        }
                    }
                }
                if (anySelected) {
                    CartManager.getInstance().getCart().setCheckedOut(false);
                } else {
                    CartManager.getInstance().getCart().setCheckedOut(true);
                }

                updateCheckoutButton();
            }
        } else if (callerView.getId() == R.id.browse_product_row_sizes_button) {

            // The size choices are the keys of the product's labels map, sorted in natural String
            // order. The dialog preselects the entry equal to the display name, or none when
            // ArrayAdapter.getPosition finds no match and returns -1.
            List sortable = new ArrayList(((Product) ((List) productSections.get(section)).get(position)).getLabels()
                    .keySet());
            Collections.sort(sortable);

            final ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.select_dialog_singlechoice, sortable);

            adapter.setDropDownViewResource(R.layout.p2g_spinner_dropdown_item);

            new AlertDialog.Builder(this).setSingleChoiceItems(adapter,
                    adapter.getPosition((((Product) ((List) productSections.get(section)).get(position)).getDisplayName())),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing a size marks the product featured, adds one pending request
                            // and passes the row, the chosen key and that key's label value to
                            // holder.updateProduct. The chosen key is read from the position
                            // currently checked in this dialog's list.
                            Cart.this.navBarCartBtnProgress.setVisibility(View.VISIBLE);
                            CartManager.getInstance().setSummaryPending(true);

                            // Update quantity in Cart and take note of the pending request(s)
                            holder.progressLayout.setVisibility(View.VISIBLE);
                            ((Product) ((List) productSections.get(section)).get(position)).setTaxable(true);

                            // Update quantity in Cart and take note of the pending request(s)
                            holder.itemPriceText.setVisibility(View.GONE);
                            holder.spinner.setVisibility(View.VISIBLE);

                            ((Product) ((List) productSections.get(section)).get(position)).setFeatured(true);
                            // Unlike the quantity paths, this path adds one to the pending count
                            // every time, without checking isAvailable.
                            CartManager.getInstance().setPendingCount(CartManager.getInstance().getPendingCount() + 1);
                            holder.updateProduct(
                                    (Product) ((List) productSections.get(section)).get(position),
                                    (String) adapter.getItem(((AlertDialog) dialog).getListView().getCheckedItemPosition()),
                                    (String) ((Product) ((List) productSections.get(section)).get(position)).getLabels().get(
                                            adapter.getItem(((AlertDialog) dialog).getListView()
                                                    .getCheckedItemPosition())));

                            dialog.dismiss();
                        }
                    }).create().show();
        }

    }

    /**
     * Required by the scroll listener interface; it does nothing.
     */
    @Override
    public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
    }

    /**
     * Runs when the back key closes the keyboard. The checkout bar comes back, the notes toolbar
     * goes away, and the field is reset to the cart note, so text typed since the last save is
     * dropped.
     */
    @Override
    public void onKeyboardDismissed(BackAwareEditText editText) {

        if (checkoutLayout.getVisibility() != View.VISIBLE) {
            checkoutLayout.setVisibility(View.VISIBLE);
        }

        if (addNotesToolbar.getVisibility() != View.GONE) {
            addNotesToolbar.setVisibility(View.GONE);
        }

        commentsEditText.clearFocus();
        commentsEditText.setText(CartManager.getInstance().getCart().getCartNote());
    }

    /**
     * Adds a section for a label that is already a key in productSections; sectionAdapter must
     * already exist.
     */
    public void addSection(String sectionLabel) {
        ProductListArrayAdapter section = new ProductListArrayAdapter(this, this, R.layout.s2g_product_row,
                (List<Product>) productSections.get(sectionLabel), sectionLabel, this, true);
        sectionAdapter.addSection(sectionLabel, section);
    }

    /**
     * Returns the cart screen's layout resource id.
     */
    @Override
    protected int setupAdView() {
        return R.layout.s2g_cart;
    }

    /**
     * Creates the two receivers and all filters on first use only, then registers them. onCreate
     * and onResume both call this method, and the null checks keep the same objects across calls.
     */
    @Override
    protected void onSuccess() {
        if (productReceiver == null) {
            // Define a shared broadcast receiver that will be used for registering and unregistering
            // If an action is found that matches one of the broadcast signals that we care about,
            // perform some action
            productReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Success actions: each one maps to a single handler, and any other action is
                    // ignored.
                    if (intent.getAction().equals(BusinessConstants.ACTION_CART_LOADED)) {
                        refreshCart();
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_CART_UPDATED)) {
                        updateCart();
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_FULFILLMENTS_LOADED)) {
                        proceedToFulfillment();
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_CHECKOUT_FETCHED)) {
                        onCheckoutRequested();
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_CHECKOUT_REFRESHED)) {
                        refreshFulfillments();
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_SUBSTITUTIONS_LOADED)) {
                        updateSubstitutionToggle();
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_COMMENTS_LOADED)) {
                        restoreComments();
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_COMMENTS_SAVED)) {
                        updateComments();
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_CART_EMPTIED)) {
                        updateCartButton();
                    }
                }
            };
        }

        if (cartReceiver == null) {
            // Define a shared broadcast receiver that will be used for registering and unregistering
            // If an action is found that matches one of the broadcast signals that we care about,
            // perform some action
            cartReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Error actions: each opens its own alert, except the comments-load error,
                    // which only closes the progress dialog.
                    if (intent.getAction().equals(BusinessConstants.ACTION_CART_LOAD_ERROR)) {
                        showGetCartError(intent);
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_FULFILLMENTS_ERROR)) {
                        showConnectionError(intent);
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_CHECKOUT_FETCH_ERROR)) {
                        showUpdateError(intent);
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_CHECKOUT_REFRESH_ERROR)) {
                        showStatusError(intent);
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_SUBSTITUTIONS_ERROR)) {
                        showSubstitutionsError(intent);
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_COMMENTS_LOAD_ERROR)) {
                        hideKeyboard();
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_COMMENTS_SAVE_ERROR)) {
                        showCommentsError(intent);
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_CART_EMPTY_ERROR)) {
                        showCartError(intent);
                    }
                }
            };
        }

        if (refreshCartFilter == null) {
            refreshCartFilter = new IntentFilter(BusinessConstants.ACTION_CART_LOADED);
        }
        if (cartErrorFilter == null) {
            cartErrorFilter = new IntentFilter(BusinessConstants.ACTION_CART_LOAD_ERROR);
        }
        if (cartChangedFilter == null) {
            cartChangedFilter = new IntentFilter(BusinessConstants.ACTION_CART_UPDATED);
        }
        if (fulfillmentsChangedFilter == null) {
            fulfillmentsChangedFilter = new IntentFilter(BusinessConstants.ACTION_FULFILLMENTS_LOADED);
        }

        if (connectionErrorFilter == null) {
            connectionErrorFilter = new IntentFilter(BusinessConstants.ACTION_FULFILLMENTS_ERROR);
        }
        // checkoutFilter
        if (checkoutFilter == null) {
            checkoutFilter = new IntentFilter(BusinessConstants.ACTION_CHECKOUT_FETCHED);
        }

        // checkoutErrorFilter
        if (checkoutErrorFilter == null) {
            checkoutErrorFilter = new IntentFilter(BusinessConstants.ACTION_CHECKOUT_FETCH_ERROR);
        }

        // fulfillmentFilter
        if (fulfillmentFilter == null) {
            fulfillmentFilter = new IntentFilter(BusinessConstants.ACTION_CHECKOUT_REFRESHED);
        }
        // fulfillmentErrorFilter
        if (fulfillmentErrorFilter == null) {
            fulfillmentErrorFilter = new IntentFilter(BusinessConstants.ACTION_CHECKOUT_REFRESH_ERROR);
        }

        // substitutionToggleFilter
        if (substitutionToggleFilter == null) {
            substitutionToggleFilter = new IntentFilter(BusinessConstants.ACTION_SUBSTITUTIONS_LOADED);
        }

        // substitutionsErrorFilter
        if (substitutionsErrorFilter == null) {
            substitutionsErrorFilter = new IntentFilter(BusinessConstants.ACTION_SUBSTITUTIONS_ERROR);
        }

        // substitutionsFilter
        if (substitutionsFilter == null) {
            substitutionsFilter = new IntentFilter(BusinessConstants.ACTION_COMMENTS_LOADED);
        }
        // commentsErrorFilter
        if (commentsErrorFilter == null) {
            commentsErrorFilter = new IntentFilter(BusinessConstants.ACTION_COMMENTS_LOAD_ERROR);
        }
        // commentsUpdateFilter
        if (commentsUpdateFilter == null) {
            commentsUpdateFilter = new IntentFilter(BusinessConstants.ACTION_COMMENTS_SAVED);
        }
        // commentsFilter
        if (commentsFilter == null) {
            commentsFilter = new IntentFilter(BusinessConstants.ACTION_COMMENTS_SAVE_ERROR);
        }

        if (cartMessageErrorFilter == null) {
            cartMessageErrorFilter = new IntentFilter(BusinessConstants.ACTION_CART_EMPTY_ERROR);
        }
        if (cartNoteFilter == null) {
            cartNoteFilter = new IntentFilter(BusinessConstants.ACTION_CART_EMPTIED);
        }

        // Each filter carries one action, and that action, not the filter's name, decides the
        // handler: substitutionsFilter, for instance, carries ACTION_COMMENTS_LOADED. Nine actions
        // go to productReceiver and eight to cartReceiver.
        registerReceiver(productReceiver, refreshCartFilter);
        registerReceiver(productReceiver, cartChangedFilter);
        registerReceiver(productReceiver, fulfillmentsChangedFilter);
        registerReceiver(productReceiver, checkoutFilter);
        registerReceiver(productReceiver, fulfillmentFilter);
        registerReceiver(productReceiver, substitutionToggleFilter);
        registerReceiver(productReceiver, substitutionsFilter);
        registerReceiver(productReceiver, commentsUpdateFilter);
        registerReceiver(productReceiver, cartNoteFilter);

        registerReceiver(cartReceiver, cartErrorFilter);
        registerReceiver(cartReceiver, connectionErrorFilter);
        registerReceiver(cartReceiver, checkoutErrorFilter);
        registerReceiver(cartReceiver, fulfillmentErrorFilter);
        registerReceiver(cartReceiver, substitutionsErrorFilter);
        registerReceiver(cartReceiver, commentsErrorFilter);
        registerReceiver(cartReceiver, commentsFilter);
        registerReceiver(cartReceiver, cartMessageErrorFilter);
    }

    /**
     * Shows the progress dialog and loads the cart.
     */
    public void onOrdersComplete() {
        ActivityUtil.showProgressDialog(this);
        // The reload flag is passed as false. The reply arrives as ACTION_CART_LOADED
        // (refreshCart) or as ACTION_CART_LOAD_ERROR (showGetCartError).
        boolean fullReload = false;
        CartManager.getInstance().loadCart(new Object[]{fullReload});
    }

    @Override
    public void onClick(View callerView) {
        // The base class handles its own views first; the branches below match only this screen's
        // views, compared by identity.
        super.onClick(callerView);

        if (callerView == checkoutButton) {
            final HashMap<String, Object> omnitureData = new HashMap<String, Object>() {
                {
                    put("KeyEventCategory", "Cart Page");
                    put("KeyEventAction", "Allow Substitutions");
                    put("KeyEventLabel", "Checkout");
                    put("KeyEventValue", -1);
                }
            };
            Logger.getInstance().logAnalytics(omnitureData);
            // Starts the first checkout step after the analytics event is logged.
            proceedCheckoutFlow();
        } else if (callerView == allowSubstitutionsButton) {
            HashMap<String, Object> omnitureData = new HashMap<String, Object>() {
                {
                    put("KeyEventCategory", "Cart Page");
                    put("KeyEventAction", "Allow Substitutions");
                    put("KeyEventLabel", "");
                    put("KeyEventValue", -1);
                }
            };
            Logger.getInstance().logAnalytics(omnitureData);
            // The local flag and image flip before the server call; showSubstitutionsError flips
            // them back if the call fails.
            if (CartManager.getInstance().getCart().getSubstitutions().getEnabled()) {
                allowSubstitutionsButton.setImageResource(R.drawable.mcomm_toggle_off);
                CartManager.getInstance().getCart().getSubstitutions().setEnabled(false);
            } else {
                allowSubstitutionsButton.setImageResource(R.drawable.mcomm_toggle_on);
                CartManager.getInstance().getCart().getSubstitutions().setEnabled(true);
            }

            persistSubstitutions();

        } else if (callerView == allowSubstitutionsDetails) {
            // Shows the substitutions message held in the cart; OK only closes the alert.
            new AlertDialog.Builder(this).setMessage(CartManager.getInstance().getCart().getSubstitutions().getMessage()).setCancelable(false)
                    .setPositiveButton(R.string.alert_ok, null).create().show();
        } else if (callerView == emptyCartButton) {
            HashMap<String, Object> omnitureData = new HashMap<String, Object>() {
                {
                    put("KeyEventCategory", "Cart Page");
                    put("KeyEventAction", "Empty Cart");
                    put("KeyEventLabel", "");
                    put("KeyEventValue", -1);
                }
            };
            Logger.getInstance().logAnalytics(omnitureData);

            // Asks for confirmation first; only Yes sends the empty-cart request.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.cartScreen_emptyCartAlert_title);
            builder.setMessage(R.string.cartScreen_emptyCartAlert_text).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            unregisterSlideReceivers();
                        }
                    }).setNegativeButton(getResources().getString(R.string.alert_no), null);
            builder.create().show();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(this);
        ((TextView) findViewById(R.id.title_bar_title_text)).setText(this.getResources().getString(
                R.string.panelView_cart_text));
        // The nav-bar cart button is disabled while this screen is showing.
        this.cartButtonLayout.setEnabled(false);

        productList = (ListView) findViewById(R.id.cart_list);

        checkoutLayout = (RelativeLayout) findViewById(R.id.cart_proceed_checkout_layout);
        subtotalText = (TextView) findViewById(R.id.cart_proceed_checkout_subtotal);
        checkoutButton = (Button) findViewById(R.id.cart_proceed_checkout_btn);
        checkoutButton.setOnClickListener(this);

        // Inflated with productList as the parent for layout parameters but not attached;
        // buildSections and RefreshCart attach it when the cart has products.
        listFooterView = inflater.inflate(R.layout.s2g_cart_list_footer, productList, false);
        final RelativeLayout footerLayout = (RelativeLayout) listFooterView
                .findViewById(R.id.cart_footer_comments_layout);
        footerLayout.requestFocus();

        emptyCartButton = (Button) listFooterView.findViewById(R.id.empty_cart);
        emptyCartButton.setOnClickListener(this);

        allowSubstitutionsButton = (ImageButton) listFooterView
                .findViewById(R.id.cart_footer_allow_substitutions_btn);
        allowSubstitutionsButton.setOnClickListener(this);

        allowSubstitutionsDetails = (TextView) listFooterView
                .findViewById(R.id.cart_footer_allow_substitutions_details);
        allowSubstitutionsDetails.setOnClickListener(this);

        commentsEditText = (BackAwareEditText) listFooterView
                .findViewById(R.id.cart_footer_comments_editText);
        // The field reports back-key keyboard dismissal to onKeyboardDismissed.
        commentsEditText.setKeyboardDelegate(this);
        // Tapping the field and the field gaining focus both swap the checkout bar for the notes
        // toolbar.
        commentsEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (checkoutLayout.getVisibility() != View.GONE) {
                    checkoutLayout.setVisibility(View.GONE);
                }

                if (addNotesToolbar.getVisibility() != View.VISIBLE) {
                    addNotesToolbar.setVisibility(View.VISIBLE);
                }
            }
        });

        commentsEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Upon getting focus, show the notes toolbar instead of the checkout bar
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.isFocused()) {

                    if (checkoutLayout.getVisibility() != View.GONE) {
                        checkoutLayout.setVisibility(View.GONE);
                    }

                    if (addNotesToolbar.getVisibility() != View.VISIBLE) {
                        addNotesToolbar.setVisibility(View.VISIBLE);
                    }
                }
            }

        });

        // Assigned after the listeners above that use it; those listeners read the field when they
        // fire, not when they are created.
        addNotesToolbar = (RelativeLayout) findViewById(R.id.cart_add_notes_toolbar);
        Button addNotesToolbarOK = (Button) findViewById(R.id.cart_add_notes_ok_btn);
        // OK restores the checkout bar, hides the keyboard, sends the text through saveComments
        // and clears focus.
        addNotesToolbarOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                final HashMap<String, Object> omnitureData01 = new HashMap<String, Object>() {
                    {
                        put("KeyEventCategory", "Cart Page");
                        put("KeyEventAction", "Add Notes");
                        put("KeyEventLabel", "Checkout");
                        put("KeyEventValue", -1);
                    }
                };
                Logger.getInstance().logAnalytics(omnitureData01);

                if (checkoutLayout.getVisibility() != View.VISIBLE) {
                    checkoutLayout.setVisibility(View.VISIBLE);
                }

                if (addNotesToolbar.getVisibility() != View.GONE) {
                    addNotesToolbar.setVisibility(View.GONE);
                }

                DisplayUtils.hideKeyboard(commentsEditText, Cart.this);
                saveComments();
                commentsEditText.clearFocus();
            }

        });
        // The receivers are registered before the cart is requested, so the load result has a
        // receiver waiting for it. The flag stops onResume from registering them again right
        // afterwards.
        onSuccess();
        receiversRegisteredInCreate = true;
        // When CartManager already has an update pending, no second load is started here.
        if (!CartManager.getInstance().isUpdatePending()) {
            onOrdersComplete();
        } else {
            ActivityUtil.showProgressDialog(this);
        }

        emptyText = (TextView) findViewById(R.id.receipts_no_content_label);
    }

    /**
     * When the drawer closes, the comments field can take touch focus again and the keyboard is
     * shown for it.
     */
    @Override
    public void onDrawerClosed(View arg0) {
        commentsEditText.setFocusableInTouchMode(true);
        DisplayUtils.showKeyboard(commentsEditText, getApplicationContext());
    }

    /**
     * While the drawer is open, the comments field cannot take touch focus, the checkout bar is
     * restored, and the keyboard is hidden.
     */
    @Override
    public void onDrawerOpened(View arg0) {
        commentsEditText.setFocusableInTouchMode(false);
        checkoutLayout.setVisibility(View.VISIBLE);
        addNotesToolbar.setVisibility(View.GONE);
        DisplayUtils.hideKeyboard(commentsEditText, getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with refreshProductHolders in onResume.
        this.recycleProductHolders();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first onResume after onCreate skips registration because onCreate already
        // registered; each later resume registers again through onSuccess.
        if (!receiversRegisteredInCreate) {
            onSuccess();
        }
        receiversRegisteredInCreate = false;
        this.refreshProductHolders();
        if (!isFinishing()) {
            // The page view and the screen data are logged only when the activity is not
            // finishing.
            Logger.getInstance().logPageView("/mcom/Cart/");
            Logger.getInstance().logData(new HashMap<String, Object>() {
                {
                    put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
                    put("KeyLotameScreenName", "/mcom/Cart/");
                    put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
                }
            });
        }

        // While authentication is pending, only the progress dialog is shown and the flag is
        // cleared. Otherwise the list is rebuilt if it was built before, and the subtotal and
        // checkout button are refreshed from the cart.
        if (ServicesApiEntryManager.getInstance().getAuthenticationPending()) {
            ActivityUtil.showProgressDialog(this);
            ServicesApiEntryManager.getInstance().setAuthenticationPending(false);
        } else {
            if (this.sectionAdapter != null) {
                refreshSections(CartManager.getInstance().getCart().getLineItems());
            }
            if (CartManager.getInstance().getCart().getSummary() != null) {
                this.subtotalText.setText(this.getResources().getString(R.string.cartScreen_subtotal_text) + "  "
                        + CartManager.getInstance().getCart().getSummary().getSubtotal());
            }

            updateCheckoutButton();
        }

    }

    /**
     * Rebuilds sectionAdapter from the current line items. refreshSections calls its two methods
     * directly, one after the other, on the calling thread: doInBackground creates the adapter and
     * onPostExecute puts it on the list.
     */
    class RefreshCart extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... arg0) {

            // An empty old adapter means the footer was removed when the cart emptied. It is added
            // back here once the cart has products again, before onPostExecute sets the new adapter.
            if (sectionAdapter.isEmpty() && !CartManager.getInstance().getCart().getLineItems().isEmpty()) {
                productList.addFooterView(listFooterView);
            }
            // productSections is replaced as well, so row callbacks index the same lists that the
            // new adapter shows.
            productSections = CartManager.getInstance().getCart().getLineItems();
            sectionAdapter = new SectionedListAdapter(Cart.this);

            final ArrayList sectionNames = new ArrayList(productSections.keySet());
            Collections.sort(sectionNames, String.CASE_INSENSITIVE_ORDER);

            ProductListArrayAdapter section;
            for (final Iterator sectionNamesIter = sectionNames.iterator(); sectionNamesIter.hasNext();) {
                final String name = (String) sectionNamesIter.next();
                section = new ProductListArrayAdapter(Cart.this, Cart.this, R.layout.s2g_product_row,
                        (List<Product>) productSections.get(name), name, Cart.this, true);
                sectionAdapter.addSection(name, section);
            }
            // Empty result: the empty state is shown, and the checkout button is faded out and
            // made unclickable.
            if (sectionAdapter.isEmpty()) {
                setViewVisibility(productList, true);
                DisplayUtils.fadeOutView(Cart.this, checkoutButton, 0L);
                checkoutButton.setClickable(false);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Setting the new adapter and invalidating the views makes every visible row redraw
            // from the new sections.
            productList.setAdapter(sectionAdapter);
            productList.invalidateViews();
        }

    }
}
