/*
 * Shows one store's details and lets the user make it the preferred store: address, phone, hours,
 * services, a sister-store notice, and a delivery check by zip code. onCreateView picks the store
 * in this order: the retained fragment, then the fragment argument, then StoreManager's current
 * store. It then binds the static sections and starts loads whose results arrive as broadcasts.
 * Two receivers, registered in onResume and unregistered in onPause, send success and error
 * actions to methods that update the delivery and sister-store views and control the progress
 * dialog. The zip code check chains the checkout options' "delivery" value with the typed zip
 * code. Choosing the preferred store passes through confirmation dialogs into setAsPreferredStore.
 */
package com.altario.s2g.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnEditorAction;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.MwgService;
import com.altario.CircularData.p2g.data.Store;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Payment;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.common.fragments.BaseFragment;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.activities.HomeActivity;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.StoreManager;
import com.altario.p2g.business.callbacks.StoreDetailsDelegate;
import com.altario.p2g.fragments.RetainedFragment;
import com.altario.s2g.activities.S2GFeaturedActivity;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.CartManager;
import com.altario.s2g.business.CheckoutManager;
import com.altario.s2g.business.PaymentManager;
import com.altario.s2g.business.ServicesApiEntryManager;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.DisplayUtils;

import icepick.Icepick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StoreInformationFragment extends BaseFragment {

    /**
     * Key of the serialized Store in the arguments bundle. Whether it is present decides the
     * fragment's mode (see hasStoreExtra).
     */
    private static final String EXTRA_STORE = StoreInformationFragment.class.getSimpleName() + "_extra_store";

    /**
     * onSaveInstanceState stores selectedStore under this tag and key; the next onCreateView reads
     * it and then clears it.
     */
    private static final String RETAINED_FRAGMENT_TAG =
            StoreInformationFragment.class.getSimpleName() + "_retained_fragment";
    private static final String RETAINED_STORE_KEY = RETAINED_FRAGMENT_TAG + "_retained_store";

    /**
     * Assigned by the generated injector in onCreateView and nulled by ButterKnife.reset in
     * onDestroyView, so they are valid only while the view exists.
     */
    @InjectView(R.id.store_details_address_street_tv) TextView addressText;
    @InjectView(R.id.store_details_sister_store_layout_divider) View sisterStoreDivider;
    @InjectView(R.id.store_details_delivery_enter_zipcode_et) EditText zipCodeEditText;
    @InjectView(R.id.store_details_delivery_range_response_tv) TextView deliveryRangeResponseText;
    @InjectView(R.id.storeLocator_preferredStore_button) Button preferredStoreBtn;
    @InjectView(R.id.store_details_phone_layout) RelativeLayout phoneLayout;
    @InjectView(R.id.store_details_delivery_services_range_layout) LinearLayout deliveryRangeLayout;
    @InjectView(R.id.store_details_delivery_range_text) TextView deliveryRangeTitle;
    @InjectView(R.id.store_details_sister_store_tag) TextView sisterStoreTitle;
    @InjectView(R.id.store_details_sister_store_layout) RelativeLayout sisterStoreLayout;
    @InjectView(R.id.store_details_sister_store_tv) TextView sisterStoreInformationalText;

    /**
     * Set in onCreateView. Every method that reads it expects a store, so none of them may run
     * before onCreateView.
     */
    Store selectedStore;
    /**
     * Holds the delivery value taken from the checkout options in handleDeliveryInfo and is null
     * until then. It is never cleared, so it keeps the last value it was given.
     */
    String deliveryValue;
    private StoreLocatorListingFragment.OnStoreSelectedListener storeSelectedListener;
    private StoreAddressButtonCallback addressCallback;
    /**
     * Created lazily on the first resume and reused afterwards. The primary receiver handles
     * success actions and the secondary one handles error actions.
     */
    private BroadcastReceiver primaryReceiver;
    private BroadcastReceiver secondaryReceiver;
    /**
     * Each filter matches a single action and is created once. A receiver is registered once per
     * filter, so it gets three registrations.
     */
    private IntentFilter checkoutFilter;
    private IntentFilter errorFilter;
    private IntentFilter deliveryFilter;
    private IntentFilter deliveryErrorFilter;
    private IntentFilter rangeFilter;
    private IntentFilter rangeErrorFilter;
    /**
     * True when the fragment was opened with a store argument. In that mode it shows the
     * preferred-store button and may load service entry points. Otherwise it shows the current
     * store, fetches checkout data and hides the button.
     */
    boolean hasStoreExtra;
    private final SharedPreferences prefs;

    {
        // Assigned in the instance initializer, so the preferences are available before any
        // lifecycle method. Several methods read the "OnShop2Grow" flag from them.
        prefs = DataUtils.getAppPreferences();
    }

    public interface StoreAddressButtonCallback {
        void onStoreAddressClicked(Store selectedStore);
    }

    /**
     * Builds three lines from the getters as named: name, then phone, then "state, zip email". For
     * example, values N, P, S, Z and E give "N\nP\nS, Z E".
     */
    private String formatAddress() {
        return String.format("%s\n%s\n%s, %s %s", selectedStore.getName(), selectedStore.getPhone(),
                selectedStore.getState(), selectedStore.getZip(), selectedStore.getEmail());
    }

    /**
     * Uses the raw user preference "delivery.range.zipcode" only when it is non-blank and passes
     * isValidZipCode. Otherwise it falls back to the stored "UserZipcode", or to "" when that is
     * absent too.
     */
    private String getInitialZipCode() {
        String s = DataUtils.getUserPreferenceRaw("delivery.range.zipcode");
        return (DataUtils.isBlank(s) || !DisplayUtils.isValidZipCode(s)) ? prefs.getString("UserZipcode", "") : s;
    }

    /**
     * Reads the "strid" query parameter from the service URI and looks the store up in the local
     * database. If the store is found, it is passed to StoreManager and its name is shown at once.
     * If not, a progress dialog is shown and the store details are fetched asynchronously with the
     * id passed through stripFirstToken.
     */
    private void loadSisterStore(MwgService service) {
        Uri uri = Uri.parse(service.getUri());
        final String storeId = uri.getQueryParameter("strid");
        Store store = ApplicationDatabaseAdapter.getInstance().findStoreByStoreId(storeId);

        if (store == null) {
            StoreManager.getInstance().setSisterLookup(true);
            ActivityUtil.showProgressDialog(getActivity());
            // The delegate dismisses the progress dialog on both success and failure. On success
            // it also updates StoreManager and shows the sister store's name.
            StoreManager.getInstance().fetchStoreDetails(
                    StoreManager.getInstance().stripFirstToken(storeId), new StoreDetailsDelegate() {
                        @Override
                        public void onStoreDetailsFailed() {
                            ActivityUtil.dismissDialog(getActivity());
                        }

                        @Override
                        public void onStoreDetailsLoaded(Store store) {
                            StoreManager.getInstance().updateStore(store);
                            showSisterStore(store.getName());
                            ActivityUtil.dismissDialog(getActivity());
                        }
                    });
        } else {
            StoreManager.getInstance().updateStore(ApplicationDatabaseAdapter.getInstance().findStoreByStoreId(storeId));
            showSisterStore(ApplicationDatabaseAdapter.getInstance().findStoreByStoreId(storeId).getName());
        }
    }

    /**
     * Returns true only when the "DisableS2G" setting equals "false", ignoring case. A missing
     * setting defaults to "true", so the feature is off. "FALSE" enables it; "no" does not.
     */
    private boolean isS2GEnabled() {
        String disable = ConfigurationManager.getInstance()
                .getAppSettingOrDefault("DisableS2G", Boolean.toString(true));
        return disable.equalsIgnoreCase(Boolean.toString(false));
    }

    /**
     * Called from every onResume. The null checks make sure the receiver and filter objects are
     * built once, so onPause can unregister the same receiver instances.
     */
    private void registerStoreReceivers() {
        if (primaryReceiver == null) {

            primaryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Picks the handler by exact action string. An action that matches no branch
                    // is ignored.
                    if (intent.getAction().equals(BusinessConstants.ACTION_ENTRY_POINTS_SUCCESS)) {
                        reloadCheckout();
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_FULFILLMENTS_SUCCESS)) {
                        handleDeliveryInfo();
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_DELIVERY_RANGE_SUCCESS)) {
                        showDeliveryRange();
                    } else if (intent.getAction().equals(
                            com.altario.p2g.business.BusinessConstants.ACTION_STORE_DETAILS_SUCCESS)) {
                        showSisterStoreResult(intent);
                    }
                }
            };
        }

        if (secondaryReceiver == null) {

            secondaryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (intent.getAction().equals(BusinessConstants.ACTION_ENTRY_POINTS_ERROR)) {
                        showErrorDialog(intent);
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_FULFILLMENTS_ERROR)) {
                        showDeliveryError(intent);
                    } else if (intent.getAction().equals(BusinessConstants.ACTION_DELIVERY_RANGE_ERROR)) {
                        showRangeError(intent);
                    } else if (intent.getAction().equals(
                            com.altario.p2g.business.BusinessConstants.ACTION_STORE_DETAILS_FAILURE)) {
                        dismissLoading();
                    }
                }
            };
        }

        if (checkoutFilter == null) {
            checkoutFilter = new IntentFilter(BusinessConstants.ACTION_ENTRY_POINTS_SUCCESS);
        }

        if (errorFilter == null) {
            errorFilter = new IntentFilter(BusinessConstants.ACTION_ENTRY_POINTS_ERROR);
        }

        if (deliveryFilter == null) {
            deliveryFilter = new IntentFilter(BusinessConstants.ACTION_FULFILLMENTS_SUCCESS);
        }

        if (deliveryErrorFilter == null) {
            deliveryErrorFilter = new IntentFilter(BusinessConstants.ACTION_FULFILLMENTS_ERROR);
        }

        if (rangeFilter == null) {
            rangeFilter = new IntentFilter(BusinessConstants.ACTION_DELIVERY_RANGE_SUCCESS);
        }

        if (rangeErrorFilter == null) {
            rangeErrorFilter = new IntentFilter(BusinessConstants.ACTION_DELIVERY_RANGE_ERROR);
        }

        // Each receiver is registered three times with different filters. A single
        // unregisterReceiver call in onPause removes all of its filters.
        getActivity().registerReceiver(primaryReceiver, checkoutFilter);
        getActivity().registerReceiver(primaryReceiver, deliveryFilter);
        getActivity().registerReceiver(primaryReceiver, rangeFilter);
        getActivity().registerReceiver(secondaryReceiver, errorFilter);
        getActivity().registerReceiver(secondaryReceiver, deliveryErrorFilter);
        getActivity().registerReceiver(secondaryReceiver, rangeErrorFilter);
    }

    /**
     * Runs when service entry points load successfully and restarts the checkout fetch.
     */
    final void reloadCheckout() {
        fetchCheckoutData();
    }

    /**
     * Takes the "delivery" entry from the checkout options. If there is none and no earlier value,
     * it hides the delivery section. Otherwise it joins the value, after removePlaceholders, with
     * the current zip text (for example "X" and "12345" give "X12345") and fetches fulfillment
     * information, but only when the zip text is non-empty. Unlike onZipCodeEditorAction, it does
     * not validate the zip here.
     */
    final void handleDeliveryInfo() {
        Set<String> keys = (Set<String>) CheckoutManager.getInstance().getOptions().keySet();

        for (String key : keys) {
            if (key.equals("delivery")) {
                deliveryValue = (String) CheckoutManager.getInstance().getOptions().get(key);
            }
        }

        if (deliveryValue == null) {
            deliveryRangeLayout.setVisibility(View.GONE);
            deliveryRangeTitle.setVisibility(View.GONE);
            ActivityUtil.dismissDialog(getActivity());
        } else {
            StringBuilder urlDelivery = new StringBuilder(DataUtils.removePlaceholders(deliveryValue));
            urlDelivery.append(zipCodeEditText.getText().toString());
            // The dialog is shown before the empty-zip check, so the empty case shows it and
            // dismisses it straight away.
            ActivityUtil.showProgressDialog(getActivity());

            if (!zipCodeEditText.getText().toString().isEmpty()) {
                CheckoutManager.getInstance().fetchFulfillmentInfo(new Object[]{urlDelivery.toString()});
            } else {
                ActivityUtil.dismissDialog(getActivity());
            }
        }
    }

    /**
     * With a null store no arguments are set, so the fragment opens in current-store mode.
     */
    public static StoreInformationFragment newInstance(Store store) {
        StoreInformationFragment fragment = new StoreInformationFragment();
        if (store != null) {
            Bundle args = new Bundle();
            args.putSerializable(EXTRA_STORE, store);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Appends a newline after each line, then deletes the final character. ["A","B"] gives "A\nB".
     * An empty list would make deleteCharAt(-1) throw, which is why bindServices only calls it
     * with a non-empty list.
     */
    private String joinLines(List<String> lines) {
        StringBuilder sb = new StringBuilder();

        for (String line : lines) {
            sb.append(line).append("\n");
        }

        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    /**
     * Puts the getCountry value into the phone text view, which is looked up by id rather than
     * injected. When the value is blank, the whole phone row is hidden instead.
     */
    private void bindPhone(View view) {
        if (!DataUtils.isBlank(selectedStore.getCountry())) {
            TextView tvPhone = ButterKnife.findById(view, R.id.store_details_address_phone_tv);
            tvPhone.setText(selectedStore.getCountry());
        } else {
            phoneLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The success broadcast carries no data; the result is read from CheckoutManager's
     * fulfillment. An empty delivery-options list gives the red "does not deliver" text, and any
     * other list gives the black "delivers" text.
     */
    final void showDeliveryRange() {
        ActivityUtil.dismissDialog(getActivity());
        if (CheckoutManager.getInstance().getFulfillment().getDeliveryOptions().isEmpty()) {
            deliveryRangeResponseText.setText(getResources().getString(R.string.storeDetails_notDeliversToZip));
            deliveryRangeResponseText.setTextColor(Color.RED);
        } else {
            deliveryRangeResponseText.setText(getResources().getString(R.string.storeDetails_deliversToZip));
            deliveryRangeResponseText.setTextColor(Color.BLACK);
        }

        deliveryRangeResponseText.setVisibility(View.VISIBLE);
    }

    final void dismissLoading() {
        ActivityUtil.dismissDialog(getActivity());
    }

    /**
     * Shows a progress dialog that the broadcast handlers dismiss later. The search term is sent
     * when "OnShop2Grow" is off or when a store argument is present. Only when the flag is on and
     * there is no store argument is the "fulfillments" service URL sent.
     */
    final void fetchCheckoutData() {
        ActivityUtil.showProgressDialog(getActivity());

        if (isShop2GrowDisabled()) {
            CheckoutManager.getInstance().sendCheckout(new Object[]{StoreManager.getInstance().getSearchTerm()});
        } else {
            Bundle args = getArguments();

            if (args == null || !args.containsKey(EXTRA_STORE)) {
                CheckoutManager.getInstance().sendCheckout(new Object[]{DataUtils.getServiceUrl("fulfillments")});
            } else {
                CheckoutManager.getInstance().sendCheckout(new Object[]{StoreManager.getInstance().getSearchTerm()});
            }
        }
    }

    /**
     * With a current store, the message is that store's name, a space, and the change message.
     * Without one, the set message is formatted with the selected store's name. Yes calls
     * setAsPreferredStore. The dialog cannot be cancelled, so the user has to press yes or no.
     */
    private void showChangePreferredDialog() {

        Store currentStore = StoreManager.getInstance().getCurrentStore();
        final StringBuffer s = new StringBuffer();

        AlertDialog.Builder changePreferredDialog = new AlertDialog.Builder(getActivity()).setPositiveButton(
                R.string.alert_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setAsPreferredStore();
                    }
                }).setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityUtil.dismissDialog(getActivity());
                    }
                });

        if (currentStore != null) {
            changePreferredDialog.setMessage(
                    s.append(currentStore.getName()).append(" ").append(
                            getResources().getString(R.string.message_changePreferredStore)));
        } else {
            changePreferredDialog.setMessage(String.format(getResources().getString(R.string.message_setPreferredStore), selectedStore.getName()));
        }

        changePreferredDialog.setCancelable(false);
        changePreferredDialog.create().show();
    }

    /**
     * A nine-character value starting with '0' is grouped for display, so "012345678" becomes
     * "(01) 234 5678". Any other value is shown unchanged. The OK button dials the raw getCountry
     * value, not the formatted text.
     */
    private void showCallConfirmation() {
        String message = getString(R.string.message_callConfirmation);
        String phoneNumber = (selectedStore.getCountry().charAt(0) == '0' && selectedStore.getCountry().length() == 9) ?
                "(" + selectedStore.getCountry().substring(0, 2) + ") " + selectedStore.getCountry().substring(2, 5) +
                        " " + selectedStore.getCountry().substring(5) : selectedStore.getCountry();

        final String separator = System.getProperty("line.separator");

        AlertDialog.Builder confirmationWindow = new AlertDialog.Builder(getActivity());
        confirmationWindow.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityUtil.dialPhoneNumber(getActivity(), selectedStore.getCountry());
            }
        });
        confirmationWindow.setNegativeButton(R.string.alert_cancel, null);
        confirmationWindow.setMessage(message + separator + phoneNumber + "?");
        confirmationWindow.setCancelable(false);
        confirmationWindow.create().show();
    }

    /**
     * Logs the analytics event, clears the cart and payment state, and makes StoreManager select
     * this store. It refreshes the current store only for a signed-in user with "OnShop2Grow" on.
     * The button is marked as "my store" and made unclickable but stays enabled. Then it either
     * notifies the activity or opens another screen, depending on the flag.
     */
    final void setAsPreferredStore() {
        final String name = selectedStore.getName();

        // A double-brace initialiser: an anonymous HashMap subclass fills itself in its instance
        // initialiser. name must be final to be captured.
        Map<String, Object> analyticsData = new HashMap<String, Object>() {{
            put("KeyEventCategory", "Store Detail");
            put("KeyEventAction", "Set as Preferred Store");
            put("KeyEventLabel", name);
            put("KeyEventValue", -1);
        }};

        Logger.getInstance().logAnalytics(analyticsData);
        clearCartAndPayment();
        StoreManager.getInstance().selectStore(selectedStore);

        if (SignInManager.getInstance().hasUserEmail() && prefs.getBoolean("OnShop2Grow", false)) {
            StoreManager.getInstance().refreshCurrentStore();
        }

        preferredStoreBtn.setBackgroundResource(R.drawable.generic_pressed_rounded_shape);
        preferredStoreBtn.setClickable(false);
        preferredStoreBtn.setText(getResources().getString(R.string.storeDetails_myStore));

        if (isShop2GrowDisabled()) {
            notifyStoreSelected();
        } else {
            openS2GOrHome();
        }
    }

    /**
     * Returns true when the "OnShop2Grow" flag is absent or false.
     */
    private boolean isShop2GrowDisabled() {
        return !prefs.getBoolean("OnShop2Grow", false);
    }

    /**
     * An open store (getOpen true) launches S2GFeaturedActivity. Otherwise the home screen opens.
     */
    private void openS2GOrHome() {
        if (selectedStore.getOpen()) {
            ActivityUtil.launchActivityWithAnimationAndFlags(
                    getActivity(), S2GFeaturedActivity.class, true, R.anim.slide_in_right, R.anim.slide_out_left, true);
        } else {
            openHome();
        }
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so the
     * cleared flag is already visible when the home activity starts.
     */
    private void openHome() {
        prefs.edit()
                .putBoolean("OnShop2Grow", false)
                .apply();

        ActivityUtil.launchActivityWithAnimationAndFlags(getActivity(), HomeActivity.class, true,
                R.anim.slide_in_right, R.anim.slide_out_left, true);
    }

    /**
     * The listener is set in onAttach, which throws if the activity does not implement it, so it
     * is non-null here.
     */
    private void notifyStoreSelected() {
        storeSelectedListener.onStoreConfirmed();
    }

    /**
     * Stops the cart timer, clears cached preferences, and nulls the payment, store credits and
     * gift cards before the store changes.
     */
    private void clearCartAndPayment() {

        CartManager.getInstance().cancelTimer();
        ActivityUtil.clearCachedPreferences((Context) getActivity());

        PaymentManager.getInstance().setPayment((Payment) null);
        PaymentManager.getInstance().setStoreCredits(null);
        PaymentManager.getInstance().setGiftCards(null);
    }

    /**
     * Runs only when isS2GEnabled. If the store's getOpen is false and getPickupAvailable is true,
     * each department named "S2GSisterStore" (any case) is loaded as a sister store. In every
     * other enabled case only the divider is hidden. When the feature is off, both the layout and
     * the divider are hidden.
     */
    private void bindSisterStore() {
        if (isS2GEnabled()) {
            if (!selectedStore.getOpen() && selectedStore.getPickupAvailable()) {
                List<MwgService> storeServices = (List<MwgService>) selectedStore.getDepartments();

                for (MwgService service : storeServices) {
                    if ("S2GSisterStore".equalsIgnoreCase(service.getName())) {
                        loadSisterStore(service);
                    }
                }
            } else {
                sisterStoreDivider.setVisibility(View.GONE);
            }
        } else {
            sisterStoreLayout.setVisibility(View.GONE);
            sisterStoreDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Falls back to a default message when the "Error Message" extra is missing. It checks
     * getActivity for null before building the dialog. Pressing OK pops the back stack, which
     * leaves this screen.
     */
    private void showErrorDialog(Intent intent) {
        ErrorMessage em = (ErrorMessage) intent.getSerializableExtra("Error Message");

        if (em == null) {
            em = new ErrorMessage();
            em.setMessage(getString(R.string.message_entryPoints));
        }

        if (getActivity() != null) {
            ActivityUtil.dismissDialog(getActivity());
            new AlertDialog.Builder(getActivity()).setMessage(em.getMessage()).setCancelable(false).setPositiveButton(
                    getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }).create().show();
        }
    }

    /**
     * Hides the hours row when formatHours returns an empty string.
     */
    private void bindHours(View view) {
        String hours = formatHours(selectedStore.getHours());

        if (!hours.isEmpty()) {
            TextView tvHours = ButterKnife.findById(view, R.id.store_details_hours_tv);
            tvHours.setText(hours);
        } else {
            RelativeLayout hoursLayout = ButterKnife.findById(view, R.id.store_details_hours_layout);
            hoursLayout.setVisibility(View.GONE);
        }
    }

    private void showSisterStore(String name) {
        sisterStoreTitle.setVisibility(View.VISIBLE);
        sisterStoreLayout.setVisibility(View.VISIBLE);
        sisterStoreInformationalText.setText(String.format(getString(R.string.storeDetails_sisterStore_message_format), name));
    }

    /**
     * Turns " | " into a newline first, then any remaining "|", then drops one trailing newline.
     * "9-5 | 10-4|" becomes "9-5\n10-4|", then "9-5\n10-4\n", then "9-5\n10-4". Swapping the two
     * replacements would leave spaces around the breaks.
     */
    private String formatHours(String rawHours) {
        StringBuilder hours = new StringBuilder(rawHours.replace(" | ", "\n").replace("|", "\n"));

        if (hours.length() > 0 && hours.charAt(hours.length() - 1) == '\n') {
            hours.deleteCharAt(hours.length() - 1);
        }

        return hours.toString();
    }

    /**
     * Unlike setAsPreferredStore, this also disables the button, not only making it unclickable.
     */
    private void disablePreferredButton() {
        preferredStoreBtn.setBackgroundResource(R.drawable.generic_pressed_rounded_shape);
        preferredStoreBtn.setClickable(false);
        preferredStoreBtn.setEnabled(false);
    }

    /**
     * Hides the delivery section before showing the error. Retry calls fetchCheckoutData again;
     * Cancel only closes the dialog.
     */
    private void showDeliveryError(Intent intent) {
        ActivityUtil.dismissDialog(getActivity());
        deliveryRangeLayout.setVisibility(View.GONE);
        deliveryRangeTitle.setVisibility(View.GONE);
        ErrorMessage em = (ErrorMessage) intent.getSerializableExtra("Error Message");
        AlertDialog.Builder deliveryErrorAlert;
        if (em == null) {
            em = new ErrorMessage();
            em.setMessage(getString(R.string.message_genericConnectionError));
        }

        deliveryErrorAlert = new AlertDialog.Builder(getActivity());
        deliveryErrorAlert.setMessage(em.getMessage()).setCancelable(false).setPositiveButton(
                getResources().getString(R.string.alert_retry), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        fetchCheckoutData();
                    }
                }).setNegativeButton(getResources().getString(R.string.alert_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        deliveryErrorAlert.create().show();
    }

    /**
     * A null or empty getItems list hides the services row, so joinLines never gets an empty list.
     */
    private void bindServices(View view) {
        List<String> services = selectedStore.getItems();
        if (services != null && !services.isEmpty()) {
            TextView textView = ButterKnife.findById(view, R.id.store_details_available_services_tv);
            textView.setText(joinLines(services));
        } else {
            RelativeLayout servicesLayout = ButterKnife.findById(view, R.id.store_details_services_layout);
            servicesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * An "Error code" extra of 204 means the store does not deliver to that zip code, shown inline
     * without changing the text colour. A missing code reads as -1 and goes to the dialog branch,
     * where OK pops the back stack.
     */
    private void showRangeError(Intent intent) {
        int errorCode = intent.getIntExtra("Error code", -1);
        if (errorCode == 204) {
            ActivityUtil.dismissDialog(getActivity());
            deliveryRangeResponseText.setText(getResources().getString(R.string.storeDetails_notDeliversToZip));
            deliveryRangeResponseText.setVisibility(View.VISIBLE);
        } else {
            ActivityUtil.dismissDialog(getActivity());
            ErrorMessage em = (ErrorMessage) intent.getSerializableExtra("Error Message");
            AlertDialog.Builder rangeErrorAlert;
            if (em == null) {
                em = new ErrorMessage();
                em.setMessage(getString(R.string.message_connectionAuthorizationError));
            }
            rangeErrorAlert = new AlertDialog.Builder(getActivity());
            rangeErrorAlert.setMessage(em.getMessage()).setCancelable(false).setPositiveButton(
                    getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }).create().show();
        }
    }

    /**
     * The Store arrives in the "Result list" extra and its name fills the sister-store text.
     */
    private void showSisterStoreResult(Intent intent) {
        Store store = (Store) intent.getSerializableExtra("Result list");
        sisterStoreTitle.setVisibility(View.VISIBLE);
        sisterStoreLayout.setVisibility(View.VISIBLE);
        sisterStoreInformationalText.setText(String.format(getString(R.string.storeDetails_sisterStore_message_format), store.getName()));
        ActivityUtil.dismissDialog(getActivity());
    }

    @Override
    public void onDestroyView() {
        // Nulls the injected fields before the superclass tears down the view.
        ButterKnife.reset(this);

        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Injection must happen before any injected field is used below.
        View v = inflater.inflate(R.layout.common_store_details, container, false);
        ButterKnife.inject(this, v);

        hasStoreExtra = getArguments() != null && getArguments().getSerializable(EXTRA_STORE) != null;

        Icepick.restoreInstanceState(this, savedInstanceState);

        zipCodeEditText.setText(getInitialZipCode());

        // Stops the cart timer.
        CartManager.getInstance().cancelTimer();

        RetainedFragment retainedFragment = RetainedFragment.findRetainedFragment(
                getActivity().getSupportFragmentManager(), RETAINED_FRAGMENT_TAG);

        // A store left in the retained fragment takes priority over the arguments. The slot is
        // cleared after use so that a later fresh view does not pick up a stale store.
        if (retainedFragment != null && retainedFragment.getObject(RETAINED_STORE_KEY) != null) {
            selectedStore = (Store) retainedFragment.getObject(RETAINED_STORE_KEY);
            retainedFragment.putObject(RETAINED_STORE_KEY, null);
        } else {
            selectedStore = hasStoreExtra ? (Store) getArguments().getSerializable(EXTRA_STORE) :
                    StoreManager.getInstance().getCurrentStore();
        }

        // Needs a non-null selectedStore. In current-store mode that depends on StoreManager
        // having a current store.
        setTitle2(selectedStore.getName());

        if (hasStoreExtra) {
            // The selected store counts as the user's own store when its street equals the current
            // store's street. The button then shows "my store" and is disabled.
            if (StoreManager.getInstance().getCurrentStore() != null && selectedStore.getStreet()
                    .equals(StoreManager.getInstance().getCurrentStore().getStreet())) {
                disablePreferredButton();
                preferredStoreBtn.setText(getResources().getString(R.string.storeDetails_myStore));
            }

            // Service entry points load only when S2G is enabled, the store's getOpen is true and
            // the user is signed in. Otherwise the delivery section and its divider are hidden.
            if (isS2GEnabled() && selectedStore.getOpen() && SignInManager.getInstance().hasUserEmail()) {
                ActivityUtil.showProgressDialog(getActivity());
                ServicesApiEntryManager.getInstance().loadServicesEntry(new Object[]{selectedStore, false});
            } else {
                deliveryRangeLayout.setVisibility(View.GONE);
                ButterKnife.findById(v, R.id.store_details_sister_range_layout_divider).setVisibility(View.GONE);
            }
        } else {
            // Current-store mode fetches checkout data and hides the preferred-store button.
            fetchCheckoutData();
            preferredStoreBtn.setVisibility(View.GONE);
        }

        addressText.setText(formatAddress());
        bindSisterStore();
        bindPhone(v);
        bindHours(v);
        bindServices(v);

        return v;
    }

    /**
     * Requires the activity to implement both callbacks and throws IllegalStateException as soon
     * as one is missing, checking the store-selected listener first.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        if (activity instanceof StoreLocatorListingFragment.OnStoreSelectedListener) {
            storeSelectedListener = (StoreLocatorListingFragment.OnStoreSelectedListener) activity;
        } else {
            throw new IllegalStateException(
                    "Must be attached to an Activity that implements OnStoreSelectedListener");
        }

        if (activity instanceof StoreAddressButtonCallback) {
            addressCallback = (StoreAddressButtonCallback) activity;
        } else {
            throw new IllegalStateException(
                    "Must be attached to an Activity that implements StoreAddressButtonCallback");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);

        // Store any retained data into the retained fragment
        RetainedFragment retainedFragment =
                RetainedFragment.getOrCreateRetainedFragment(
                        getActivity().getSupportFragmentManager(), RETAINED_FRAGMENT_TAG);
        // Puts the current store into the retained fragment for the next onCreateView.
        retainedFragment.putObject(RETAINED_STORE_KEY, selectedStore);
    }

    @OnClick(R.id.storeLocator_details_address_relativeLayout)
    public void onClickAddressLayout() {
        addressCallback.onStoreAddressClicked(selectedStore);
    }

    /**
     * Devices whose phone type is PHONE_TYPE_NONE get no dialog, so the tap does nothing.
     */
    @OnClick(R.id.store_details_phone_layout)
    public void onClickPhoneLayout() {
        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            showCallConfirmation();
        }
    }

    /**
     * With "OnShop2Grow" on, a store whose getOpen is false gets a warning dialog (yes sets the
     * store, no does nothing); an open store gets the change dialog. With the flag off, the store
     * is set directly when there is no current store, and the change dialog is shown otherwise.
     */
    @OnClick(R.id.storeLocator_preferredStore_button)
    public void onClickPreferredStore() {
        if (prefs.getBoolean("OnShop2Grow", false)) {
            if (!selectedStore.getOpen()) {
                AlertDialog.Builder changePreferredDialog = new AlertDialog.Builder(
                        getActivity()).setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setAsPreferredStore();
                    }
                }).setNegativeButton(R.string.alert_no, null);

                changePreferredDialog.setMessage(R.string.message_storeWithoutS2G);
                changePreferredDialog.setCancelable(false);
                changePreferredDialog.create().show();
            } else {
                showChangePreferredDialog();
            }
        } else if (StoreManager.getInstance().getCurrentStore() == null) {
            setAsPreferredStore();
        } else {
            showChangePreferredDialog();
        }
    }

    /**
     * Acts when the event is null or a key-down, and the action is IME_ACTION_GO, the event is
     * null, or the key is Enter. A null event from the soft keyboard counts; for a hardware Enter
     * only the key-down counts. Empty text and invalid zip codes show an alert that returns focus
     * to the field. Returning true consumes the event even when it was not acted on.
     */
    @OnEditorAction(R.id.store_details_delivery_enter_zipcode_et)
    public boolean onZipCodeEditorAction(int actionId, KeyEvent event) {

        boolean shouldHandle = (event == null || event.getAction() == KeyEvent.ACTION_DOWN) &&
                (actionId == EditorInfo.IME_ACTION_GO || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER);

        if (shouldHandle) {
            int messageId = 0;
            if (!zipCodeEditText.getText().toString().isEmpty()) {
                if (DisplayUtils.isValidZipCode(zipCodeEditText.getText().toString())) {
                    ActivityUtil.showProgressDialog(getActivity());
                    CheckoutManager.getInstance().fetchFulfillmentInfo(new Object[]{
                            DataUtils.removePlaceholders(deliveryValue) + zipCodeEditText.getText().toString()});
                } else {
                    messageId = R.string.message_zipCodeInvalid;
                }
            } else {
                messageId = R.string.message_64;
                zipCodeEditText.setText("");
            }
            if (messageId != 0) {
                AlertDialog.Builder rangeErrorAlert = new AlertDialog.Builder(getActivity());

                rangeErrorAlert.setMessage(getResources().getString(messageId)).setCancelable(false).setPositiveButton(
                        R.string.alert_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                zipCodeEditText.requestFocus();
                            }
                        });

                rangeErrorAlert.create().show();
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Replaces the "{Store Name}" placeholder with the store's name, for example
        // "/general/storeinformation/Main/".
        final String screenName = "/general/storeinformation/{Store Name}/".replace("{Store Name}", selectedStore.getName());

        Logger.getInstance().logPageView(screenName);
        Logger.getInstance().logData(new HashMap<String, Object>() {{
            put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
            put("KeyLotameScreenName", screenName);
            put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        }});

        registerStoreReceivers();

        // If authentication is still pending, the progress dialog is shown again and the flag is
        // cleared.
        if (ServicesApiEntryManager.getInstance().getAuthenticationPending()) {
            ActivityUtil.showProgressDialog(getActivity());
            ServicesApiEntryManager.getInstance().setAuthenticationPending(false);
        }
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause, matching the registration in onResume. Each call
        // removes all three filters of that receiver.
        getActivity().unregisterReceiver(primaryReceiver);
        getActivity().unregisterReceiver(secondaryReceiver);

        super.onPause();
    }
}
