/*
 * Shared list screen for coupons backed by the DigitalCouponManager singleton; it is the callback
 * target for coupon retrieval, coupon updates and row actions. onCreateView inflates the list into
 * the superclass's content stub. A fresh start clears all facets and calls the subclass's
 * updateRefineState to request data, while a restored fragment builds the adapter at once.
 * onCouponsRetrieved builds the adapter and then resumes or drops any queued sign-in methods, and
 * every retrieval result clears the logged-in flag that onResume uses to trigger a refresh.
 * fetchData reapplies category filtering and sorting and reports the selected facets to analytics.
 */
package com.altario.p2g.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Coupon;
import com.altario.CircularData.p2g.data.Facet;
import com.altario.CircularData.p2g.data.WSConstants;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.activities.CouponsDetailActivity;
import com.altario.p2g.business.DigitalCouponManager;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.callbacks.CouponsRetrieveDelegate;
import com.altario.p2g.business.callbacks.CouponsUpdateDelegate;
import com.altario.p2g.gui.adapters.CouponsAdapter;
import com.altario.p2g.gui.delegates.CouponsDelegate;
import com.altario.util.ActivityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class CouponsListingBaseFragment extends RefinableFragment implements View.OnClickListener, CouponsRetrieveDelegate, CouponsUpdateDelegate, CouponsDelegate {

    protected ListView listView;
    protected View rootView;
    protected CouponsAdapter adapter;
    protected List coupons;
    protected TextView emptyView;
    
    /**
     * Re-filters the manager's displayed coupons and redraws the list; adapter must already be
     * non-null.
     */
    private void resetCouponState() {
        DigitalCouponManager.getInstance().filterByCategory();
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Subclasses start a coupon request here. It is called on first creation, on retry and on
     * resume while the logged-in flag is set.
     */
    protected abstract void updateRefineState();
    
    @Override
    protected int getAdType() {
        return 6;
    }
    
    /**
     * The adapter is built only once, and only when the manager returns a list. coupons is pointed
     * at the object returned by getDisplayedCoupons on every call, so code that edits coupons
     * afterwards edits that same list object.
     */
    protected void setupAdapter() {
        coupons = DigitalCouponManager.getInstance().getDisplayedCoupons();
        if (coupons != null && adapter == null) {
            adapter = new CouponsAdapter(getActivity(), R.layout.p2g_coupons_row, coupons, this);
            listView.setAdapter(adapter);
        }
    }
    
    @Override
    public void fetchData() {
        // Filtering comes before sorting so the sort applies to the list that will be shown, and
        // scrolling to the top keeps the reordered list from opening part way down.
        resetCouponState();
        DigitalCouponManager.getInstance().sortByCriteria(DigitalCouponManager.getInstance().getDisplayedCoupons());
        listView.smoothScrollToPosition(0);
        
        // collect applied filters for analytics
        StringBuilder couponFilters = new StringBuilder();

        ArrayList<Facet> filters = DigitalCouponManager.getInstance().getSortFacets();
        for (Facet facet : filters) {
            if (facet.isSelected()) {
                couponFilters.append(facet.getKey());
                couponFilters.append(", ");
            }
        }
        
        // get selected coupon categories
        filters = DigitalCouponManager.getInstance().getCategoryFacets();
        for (Facet facet : filters) {
            if (facet.isSelected()) {
                couponFilters.append(facet.getKey());
                couponFilters.append(",");
            }
        }
        
        // strip the trailing separator when one was appended
        if (couponFilters.lastIndexOf(",") != -1) {
            // Cuts at the last comma. Sort A with categories B and C builds "A, B,C," and leaves
            // "A, B,C"; sort A alone builds "A, " and leaves "A".
            couponFilters.setLength(couponFilters.lastIndexOf(","));
        }
        
        // Nothing is logged when no facet is selected. Otherwise the joined text is both the event
        // label and the {Category} part of the screen name.
        if (couponFilters.length() > 0) {
            Logger.getInstance().logAnalytics(new HashMap() {{
                put("KeyEventCategory", "Coupons");
                put("KeyEventAction", "Filter");
                put("KeyEventLabel", couponFilters.toString());
                put("KeyEventValue", -1);
            }});
            
            final String screenName = "/planning/coupons/{Category}/".replace("{Category}", couponFilters.toString());
            Logger.getInstance().logPageView(screenName);
            Logger.getInstance().logData(new HashMap() {{
                put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
                put("KeyLotameScreenName", screenName);
                put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
            }});
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        mContentStub.setLayoutResource(R.layout.p2g_coupon_fragment);
        mContentStub.inflate();

        listView = (ListView) rootView.findViewById(R.id.coupons_list_view);
        emptyView = (TextView) rootView.findViewById(R.id.emptyElement);
        
        coupons = new ArrayList<Coupon>();

        // A fresh start drops any facets left in the manager before the first request; after
        // re-creation the manager's data is reused without a new request.
        if (savedInstanceState == null) {
            // reset all coupon facets
            DigitalCouponManager.getInstance().getCategoryFacets().clear();
            DigitalCouponManager.getInstance().getSortFacets().clear();
            updateRefineState();
            
        } else {
            setupAdapter();
        }

        return rootView;
    }

    /** {@inheritDoc} */
    @Override
    public void onCouponUpdated(Coupon coupon) {
        // Closes the progress dialog opened when the clip request started, then redraws the rows.
        ActivityUtil.dismissDialog(getActivity());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCouponDetails(Coupon coupon, int position) {
        Bundle arguments = new Bundle();
        arguments.putInt("Position", position);
        ActivityUtil.launchActivityWithBundleAnimation(getActivity(), CouponsDetailActivity.class, false, arguments, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onClipCoupon(final Coupon coupon, int position, Button atcButton) {
        final String brand = coupon.getBrand();
        Logger.getInstance().logAnalytics(new HashMap() {{
            put("KeyEventCategory", "Coupons");
            put("KeyEventAction", "Load to card");
            put("KeyEventLabel", brand);
            put("KeyEventValue", -1);
        }});
        
        // Analytics fires on every tap, but a request is sent only when the coupon's details
        // differ from WSConstants.b. The fragment itself goes in the first array slot.
        if (!coupon.getDetails().equals(WSConstants.b)) {
            ActivityUtil.showProgressDialog(getActivity());
            DigitalCouponManager.getInstance().addToShoppingList(new Object[] {this, coupon});
        }
    }

    @Override
    public void onCouponsRetrieveFailed(String errorKey) {
        ActivityUtil.dismissDialog(getActivity());
        // Clearing the flag stops onResume from asking for coupons again after a failed attempt.
        SignInManager.getInstance().setLoggedIn(false);
    }
    
    /**
     * Not cancelable, so the user must pick one button: retry, which calls updateRefineState
     * again, or cancel, which only dismisses the progress dialog.
     */
    protected void showRetryDialog(String message) {
        new AlertDialog.Builder(getActivity())
        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                updateRefineState();
            }})
        .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                ActivityUtil.dismissDialog(getActivity());
            }})
        .setMessage(message)
        .setCancelable(false).create().show();
    }
    
	/** {@inheritDoc} */
	@Override
	public void onCouponUpdateFailed() {
		ActivityUtil.dismissDialog(getActivity());
		new AlertDialog.Builder(getActivity())
		.setPositiveButton(R.string.alert_ok, null)
		.setMessage(getResources().getString(R.string.message_connectionError))
		.setCancelable(false).create().show();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCouponsRetrieved() {
	    setupAdapter();
		ActivityUtil.dismissDialog(getActivity());
		AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity()).setPositiveButton(R.string.alert_ok, null);
		// Queued sign-in methods are handled here. With no current coupon, or one whose details
		// equal WSConstants.b, an error message is shown and the queue is cleared. A signed-in
		// user instead gets the next method run under a progress dialog. If the user is not signed
		// in, the queue is kept.
		if(!SignInManager.getInstance().getPendingMethods().isEmpty())
		{
			if (DigitalCouponManager.getInstance().getCurrentCoupon() == null) {
				AlertDialog.Builder errorLogin = errorDialog.setMessage(getString(R.string.message_genericConnectionError));
				errorLogin.create().show();
				SignInManager.getInstance().getPendingMethods().clear();
			} else if (DigitalCouponManager.getInstance().getCurrentCoupon().getDetails().equals(WSConstants.b)) {
				AlertDialog.Builder errorLogin = errorDialog.setMessage(getString(R.string.signInAlert_couponAlreadyLoaded)).setCancelable(false);
				errorLogin.create().show();
				SignInManager.getInstance().getPendingMethods().clear();
			} else if(SignInManager.getInstance().isLoggedIn()) {
				ActivityUtil.showProgressDialog(getActivity());
				SignInManager.getInstance().runNextMethod();
			}
		}
		
		// Reset after every retrieval, so the refresh in onResume runs again only after something
		// sets the flag anew.
		SignInManager.getInstance().setLoggedIn(false);
	}
	
	private void logScreenView() {
	    Logger.getInstance().logData(new HashMap() {{
            put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
            put("KeyLotameScreenName", "/planning/coupons/");
            put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
        }});
	}

	/** {@inheritDoc} */
	@Override
	public void onResume() {
		super.onResume();
		// The adapter may not exist yet on the first resume, before any retrieval has finished.
		if (adapter != null)
			adapter.notifyDataSetChanged();
		
		logScreenView();
		
		// When the logged-in flag is set on resume, coupons are requested again. Both
		// onCouponsRetrieved and onCouponsRetrieveFailed clear the flag, so one resume triggers
		// one request.
		if (SignInManager.getInstance().isLoggedIn()) {
			getActivity().getIntent().removeExtra("fromScreen");
			updateRefineState();
		}
	}
}
