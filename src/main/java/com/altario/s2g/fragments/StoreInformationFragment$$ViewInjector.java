/*
 * Connects the store-details fragment to its inflated layout and clears those links again. inject
 * looks up each required view by resource id through the Finder, casts it to the type of the
 * matching field, and assigns it. Where the fragment has a handler method, inject also attaches a
 * listener that forwards to it: an editor-action handler for the zip code box, and debounced click
 * handlers for the preferred-store button, the phone row and the address row. The fragment calls
 * inject from onCreateView after inflating, and reset from onDestroyView. reset nulls the same
 * eleven fields but leaves the listeners on the views.
 */
package com.altario.s2g.fragments;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;
import butterknife.internal.DebouncingOnClickListener;

import com.altario.AlbertsonsMarketCircular.R;

public class StoreInformationFragment$$ViewInjector implements Injector<StoreInformationFragment> {
    /**
     * The third argument to every findRequiredView and castView call is a description naming the
     * field or method that needs the view. The finder uses it in the error it reports when the id
     * is missing from the layout or the view has the wrong type.
     */
    @Override public void inject(Finder finder, final StoreInformationFragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.store_details_address_street_tv, "field 'addressText'");
        target.addressText = finder.castView(view, R.id.store_details_address_street_tv, "field 'addressText'");
        view = finder.findRequiredView(source, R.id.store_details_sister_store_layout_divider, "field 'sisterStoreDivider'");
        // The divider field is declared as a plain View, so it is assigned without castView.
        target.sisterStoreDivider = view;
        view = finder.findRequiredView(source, R.id.store_details_delivery_enter_zipcode_et, "field 'zipCodeEditText' and method 'onZipCodeEditorAction'");
        // castView returns the field's own type through generics, here EditText. The listener is
        // then added to that same view object.
        target.zipCodeEditText = finder.castView(view, R.id.store_details_delivery_enter_zipcode_et, "field 'zipCodeEditText'");
        ((TextView) view).setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override public boolean onEditorAction(
                            TextView textView,
                            int actionId,
                            KeyEvent event) {
                        // Only actionId and event are forwarded; the TextView argument is dropped.
                        // The handler's boolean becomes the listener's result, which tells the
                        // framework whether the action was consumed.
                        return target.onZipCodeEditorAction(
                                actionId,
                                event);
                    }
                });
        view = finder.findRequiredView(source, R.id.store_details_delivery_range_response_tv, "field 'deliveryRangeResponseText'");
        target.deliveryRangeResponseText = finder.castView(view, R.id.store_details_delivery_range_response_tv, "field 'deliveryRangeResponseText'");
        view = finder.findRequiredView(source, R.id.storeLocator_preferredStore_button, "field 'preferredStoreBtn' and method 'onClickPreferredStore'");
        target.preferredStoreBtn = finder.castView(view, R.id.storeLocator_preferredStore_button, "field 'preferredStoreBtn'");
        // DebouncingOnClickListener runs doClick for the first click and ignores further clicks
        // that arrive before it re-arms, so a quick double tap calls the handler once.
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View v) {
                        target.onClickPreferredStore();
                    }
                });
        view = finder.findRequiredView(source, R.id.store_details_phone_layout, "field 'phoneLayout' and method 'onClickPhoneLayout'");
        target.phoneLayout = finder.castView(view, R.id.store_details_phone_layout, "field 'phoneLayout'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View v) {
                        target.onClickPhoneLayout();
                    }
                });
        view = finder.findRequiredView(source, R.id.store_details_delivery_services_range_layout, "field 'deliveryRangeLayout'");
        target.deliveryRangeLayout = finder.castView(view, R.id.store_details_delivery_services_range_layout, "field 'deliveryRangeLayout'");
        view = finder.findRequiredView(source, R.id.store_details_delivery_range_text, "field 'deliveryRangeTitle'");
        target.deliveryRangeTitle = finder.castView(view, R.id.store_details_delivery_range_text, "field 'deliveryRangeTitle'");
        view = finder.findRequiredView(source, R.id.store_details_sister_store_tag, "field 'sisterStoreTitle'");
        target.sisterStoreTitle = finder.castView(view, R.id.store_details_sister_store_tag, "field 'sisterStoreTitle'");
        view = finder.findRequiredView(source, R.id.store_details_sister_store_layout, "field 'sisterStoreLayout'");
        target.sisterStoreLayout = finder.castView(view, R.id.store_details_sister_store_layout, "field 'sisterStoreLayout'");
        view = finder.findRequiredView(source, R.id.store_details_sister_store_tv, "field 'sisterStoreInformationalText'");
        target.sisterStoreInformationalText = finder.castView(view, R.id.store_details_sister_store_tv, "field 'sisterStoreInformationalText'");
        // The address row has no field, only a click handler, so the view is looked up but never
        // stored, and reset has nothing to clear for it.
        view = finder.findRequiredView(source, R.id.storeLocator_details_address_relativeLayout, "method 'onClickAddressLayout'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View v) {
                        target.onClickAddressLayout();
                    }
                });
    }

    /**
     * Drops the fragment's references to the views so they are not used after the view hierarchy
     * is gone; any code touching these fields afterwards sees null.
     */
    @Override public void reset(StoreInformationFragment target) {
        target.addressText = null;
        target.sisterStoreDivider = null;
        target.zipCodeEditText = null;
        target.deliveryRangeResponseText = null;
        target.preferredStoreBtn = null;
        target.phoneLayout = null;
        target.deliveryRangeLayout = null;
        target.deliveryRangeTitle = null;
        target.sisterStoreTitle = null;
        target.sisterStoreLayout = null;
        target.sisterStoreInformationalText = null;
    }
}
