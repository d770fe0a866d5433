/*
 * Shows the store list for choosing a preferred store and passes store choices to its host
 * activity. onAttach requires the activity to implement OnStoreSelectedListener. onCreateView
 * builds the row adapter, and onViewCreated binds the list view and adds a header spacer before it
 * attaches the adapter. A row button tap goes through onStoreButtonClicked, which either sets the
 * store at once or asks first in a dialog. setAsPreferredStore then clears checkout and payment
 * state, selects the store in StoreManager and tells the listener, while reloadStores rebuilds the
 * rows with the current store pinned first.
 */
package com.altario.s2g.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Store;
import com.altario.logging.Logger;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.StoreManager;
import com.altario.s2g.business.CartManager;
import com.altario.s2g.business.PaymentManager;
import com.altario.s2g.gui.adapters.StoreLocatorRowAdapter;
import com.altario.s2g.gui.delegates.StoreLocatorRowDelegate;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class StoreLocatorListingFragment extends Fragment implements StoreLocatorRowDelegate {

    @InjectView(R.id.store_locator_list)
    ListView storeListingListView;

    /**
     * Created in onCreateView, attached to the list in addHeaderSpacer and filled by populateList.
     */
    private StoreLocatorRowAdapter adapter;
    /**
     * Height of the blank list header. It stays 0 unless setHeaderHeight runs before onViewCreated
     * reads it.
     */
    private int headerHeight;
    private final SharedPreferences preferences = DataUtils.getAppPreferences();

    /**
     * The attached activity, set in onAttach; row selections and confirmed store changes go to it.
     */
    private OnStoreSelectedListener listener;

    public interface OnStoreSelectedListener {
        void onStoreSelected(Store store);
        void onStoreConfirmed();
    }

    public static StoreLocatorListingFragment newInstance() {
        return new StoreLocatorListingFragment();
    }

    /**
     * The current store, if any, becomes the first row. The given list is then cut to stores with
     * a distance of 0 or more and sorted in place, so the caller's list changes too. When a
     * current store exists, any store on the same street is skipped, so the current store is not
     * listed twice.
     */
    private void populateList(List stores) {

        Store currentStore = StoreManager.getInstance().getCurrentStore();
        adapter.clear();
        int startIndex=0;
        if (currentStore != null) {
            adapter.add(currentStore);
            // startIndex only marks that a current store was added; the loop below reads it to
            // decide whether to skip stores on the same street.
            startIndex = 1;
        }

        ArrayList filteredList = new ArrayList();
        // drop stores with a negative distance
        for (Store strs : (List<Store>)stores) {
            if (strs.getDistance() >= 0) {
                filteredList.add(strs);
            }
        }
        stores.clear();
        stores.addAll(filteredList);

        sortStores(stores);

        for (Store store : (List<Store>)stores) {
            if (startIndex != 0) {
                if (store.getStreet().equals(currentStore.getStreet())) {
                    continue;
                }
            }
            adapter.add(store);
        }
        adapter.notifyDataSetChanged();
        storeListingListView.setSelectionFromTop(0,0);
    }

    /**
     * Sorts the given list in place and returns that same list. Example: distances 3, 0 and 1 end
     * up in the order 1, 3, 0.
     */
    private List sortStores(List stores){
        // When both distances are above zero, nearer stores come first. Stores with a zero
        // distance follow all others and are ordered by name among themselves.
        Collections.sort(stores, new Comparator<Store>() {
            @Override
            public int compare(Store lhs, Store rhs) {
                if(lhs.getDistance()>0 && rhs.getDistance()>0 )
                {
                    if ( lhs.getDistance() < rhs.getDistance() )
                        return -1;
                    if ( lhs.getDistance() > rhs.getDistance() )
                        return 1;
                    return 0;
                }
                else if (lhs.getDistance()>0 || rhs.getDistance()>0)
                {
                    return lhs.getDistance()>0 ? -1 : 1;
                }
                else
                {
                    return (lhs.getName().compareTo(rhs.getName()));
                }
            }
        });
        return stores;
    }



    /**
     * Runs once the user has settled on a store. It logs the choice, resets checkout state before
     * the switch, selects the store, and refreshes it only for a user with a stored email. The
     * tapped button is then disabled and relabelled as the user's store, and the activity is told
     * the store is confirmed.
     */
    private void setAsPreferredStore(final Store store, final Button button) {
        final String storeName = store.getName();
        Logger.getInstance().logAnalytics(new HashMap<String, Object>() {
            {
                put("KeyEventCategory", "Store Detail");
                put("KeyEventAction", "Set as Preferred Store");
                put("KeyEventLabel", storeName);
                put("KeyEventValue", -1);
            }
        });

        resetCheckoutState();

        StoreManager.getInstance().selectStore(store);
        if (SignInManager.getInstance().hasUserEmail()) {
            StoreManager.getInstance().refreshCurrentStore();
        }
        button.setClickable(false);
        button.setText(getResources().getString(R.string.storeDetails_myStore));
        button.setEnabled(false);
        button.setBackgroundResource(R.drawable.brandable_action_button_disabled);
        button.invalidate();

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        listener.onStoreConfirmed();
    }

    /**
     * Stops the cart timer, clears cached preferences and drops the payment, store credits and
     * gift cards held by PaymentManager, so none of them stay set when the new store is selected.
     */
    private void resetCheckoutState() {
        CartManager.getInstance().cancelTimer();
        ActivityUtil.clearCachedPreferences(getActivity());
        PaymentManager.getInstance().setPayment(null);
        PaymentManager.getInstance().setStoreCredits(null);
        PaymentManager.getInstance().setGiftCards(null);
    }

    /**
     * Adds a blank, non-selectable header of the given height above the rows. The header goes in
     * before setAdapter, which older ListView versions require.
     */
    private void addHeaderSpacer(int height) {
        View view = new View(getActivity());
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
        view.setLayoutParams(lp);
        storeListingListView.addHeaderView(view, null, false);
        storeListingListView.setAdapter(adapter);
    }

    /**
     * Asks for confirmation before setAsPreferredStore runs. With a current store, the message is
     * that store's name followed by the change-store text. Without one, the set-store text is
     * formatted with the new store's name. The dialog cannot be cancelled, so the user must answer
     * yes or no.
     */
    private void confirmPreferredStoreChange(final Store store, final Button button) {
        Store currentStore = StoreManager.getInstance().getCurrentStore();

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        setAsPreferredStore(store, button);
                    }
                })
                .setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityUtil.dismissDialog(getActivity());
                    }
                });
        if (currentStore != null) {
            StringBuffer storeName = new StringBuffer(currentStore.getName());
            alertBuilder.setMessage(storeName.append(" ").append(getResources().getString(R.string.message_changePreferredStore)));
        } else {
            alertBuilder.setMessage(String.format(getResources().getString(R.string.message_setPreferredStore), store.getName()));
        }
        alertBuilder.setCancelable(false);
        alertBuilder.create().show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.common_store_locator_listing_fragment_layout, container, false);
        // The adapter starts with the stores StoreManager has stored. It must exist before
        // onViewCreated attaches it to the list.
        adapter = new StoreLocatorRowAdapter(getActivity(), StoreManager.getInstance().getStoredStores(), this);
        return  rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at once when the host activity does not implement the listener, since selections
        // and confirmations are later sent to it without a check.
        if (! (activity instanceof OnStoreSelectedListener)) {
            throw new IllegalStateException("Must be attached to an Activity that implements OnStoreSelectedListener");
        }
        listener = (OnStoreSelectedListener) activity;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Injection must come first, because addHeaderSpacer uses the list view it sets.
        ButterKnife.inject(this, view);
        addHeaderSpacer(headerHeight);
    }

    @Override
    public void onStoreSelected(Store store) {
        // Forwards a row selection from the adapter to the host activity.
        listener.onStoreSelected(store);
    }

    @Override
    public void onStoreButtonClicked(final Store store, final Button button) {

        // With the OnShop2Grow preference on, a store whose getOpen is false gets a warning
        // dialog: yes sets it anyway and no only closes the dialog. Open stores go to the usual
        // confirmation.
        if (preferences.getBoolean("OnShop2Grow",false)) {
            if (!store.getOpen()) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setAsPreferredStore(store, button);
                    }
                });
                alertBuilder.setNegativeButton(R.string.alert_no, null);
                alertBuilder.setMessage(R.string.message_storeWithoutS2G);
                alertBuilder.setCancelable(false);
                alertBuilder.create().show();
            } else {
                confirmPreferredStoreChange(store, button);
            }

        } else {

            // With the preference off, a first choice made while no current store exists needs no
            // confirmation.
            if (StoreManager.getInstance().getCurrentStore()==null) {
                setAsPreferredStore(store, button);
                return;
            }

            confirmPreferredStoreChange(store, button);
        }
    }

    public void reloadStores() {
        // Rebuilds the rows from StoreManager's store results; populateList filters and sorts that
        // list in place.
        populateList(StoreManager.getInstance().getStoreResults());

    }

    /**
     * Takes effect only if called before onViewCreated, where the spacer is added once.
     */
    public void setHeaderHeight(int height) {
        headerHeight = height;
    }
}
