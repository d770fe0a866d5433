/*
 * Lists all available coupons with category and sort facets, using the base listing's flow.
 * updateRefineState requests COUPONS_ITEM coupons under a progress dialog, and setupAdapter then
 * shows the manager's facets and sets the empty view. The chosen filters and sort are stored back
 * in the manager, where the base fetchData reads them. A failed retrieval offers a retry, with a
 * message chosen by the error key.
 */
package com.altario.p2g.fragments;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.enums.MenuEnum;
import com.altario.logging.Logger;
import com.altario.p2g.business.DigitalCouponManager;
import com.altario.util.ActivityUtil;

import java.util.ArrayList;

/**
 * This fragment list available coupons
 */
public class CouponsListingFragment extends CouponsListingBaseFragment {

    public static CouponsListingFragment newInstance() {
        return new CouponsListingFragment();
    }
    
    @Override
    protected void updateRefineState() {
    	DigitalCouponManager.getInstance().retrieveCoupons(this, MenuEnum.COUPONS_ITEM);
    	ActivityUtil.showProgressDialog(getActivity());
    }
    
    @Override
    protected void setupAdapter() {
        super.setupAdapter();
        showFacets(DigitalCouponManager.getInstance().getCategoryFacets(),DigitalCouponManager.getInstance().getSortFacets());
        listView.setEmptyView(emptyView);
    }

	    /** {@inheritDoc} */
    @Override
    protected void resetData() {
    }
    
    @Override
    public void onCouponsRetrieveFailed(String errorKey) {
        super.onCouponsRetrieveFailed(errorKey);
        // Only the key coupons_not_found gets the card-number message; every other key gets the
        // connection error.
        if (errorKey.equals("coupons_not_found")) {
            showRetryDialog(getString(R.string.message_badAssociatedCardNumber));
        } else {
            showRetryDialog(getString(R.string.message_connectionError));
        }
    }
    
    /** {@inheritDoc} */
    @Override
    protected void applyFilters(ArrayList appliedFilters) {
        // Stored in the manager, which fetchData reads back when it filters.
        DigitalCouponManager.getInstance().setCategoryFacets(appliedFilters);
    }
    
    /** {@inheritDoc} */
    @Override
    protected void applySort(ArrayList appliedFilter) {
        DigitalCouponManager.getInstance().setSortFacets(appliedFilter);
    }
    
    /** {@inheritDoc} */
    @Override
    public void onStop() {
        super.onStop();
        DigitalCouponManager.getInstance().fetchCouponsList();
    }
    
    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();
        Logger.getInstance().logPageView("/planning/coupons/");
    }
    
    @Override
    public void onPause() {
        // A cancel event stamped with the current time ends any touch the list is tracking, so no
        // row stays pressed while the screen is paused.
        MotionEvent motion = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
        listView.dispatchTouchEvent(motion);
        
        super.onPause();
    }
}
