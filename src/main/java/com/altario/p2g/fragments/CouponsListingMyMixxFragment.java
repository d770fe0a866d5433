/*
 * Shows the user's MyMixx coupons under a header child fragment that reports the clipped-coupons
 * total. updateRefineState requests the MY_MIXX coupons and the total value together. onSuccess
 * and onFailure fill the header's summary item, and RefreshCouponsTotal reads the total again off
 * the main thread and posts the header update back to it. One footer at a time sits under the
 * list: a view-all button when there are MyMixx coupons, or a message footer, which also holds the
 * empty text when there are none or retrieval failed.
 */
package com.altario.p2g.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Coupon;
import com.altario.CircularData.p2g.data.enums.MenuEnum;
import com.altario.logging.Logger;
import com.altario.p2g.business.DigitalCouponManager;
import com.altario.p2g.business.callbacks.CouponsTotalValueDelegate;
import com.altario.p2g.gui.adapters.CouponsAdapter;
import com.altario.util.FragmentUtil;

import java.util.ArrayList;

public class CouponsListingMyMixxFragment extends CouponsListingBaseFragment implements CouponsTotalValueDelegate {

    private MyMixxHeaderFragment myMixxHeader;
    private View myMixxFooter;
    private boolean totalPending;
    protected View noClippedCouponsFooter;
    /**
     * Holds the total last read by RefreshCouponsTotal on a background thread; volatile so the
     * main thread sees that write when onSuccess compares it.
     */
    volatile String lastTotalKey = "";

    public static CouponsListingMyMixxFragment newInstance() {
        return new CouponsListingMyMixxFragment();
    }

    @Override
    protected int getAdType() {
        return 14;
    }
    
    @Override
    protected void updateRefineState() {
        DigitalCouponManager.getInstance().retrieveCoupons(this, MenuEnum.MY_MIXX);
        DigitalCouponManager.getInstance().retrieveTotalValue(this);
    }
    
    @Override
    protected void setupAdapter() {
        super.setupAdapter();
        // Hides the header's progress once a list arrives; onCouponsRetrieveFailed does the same
        // on failure.
        myMixxHeader.couponsProgress.setVisibility(View.GONE);
        
        // The empty-state text lands in the message footer, because emptyView points into it.
        if (DigitalCouponManager.getInstance().getMyMixxCoupons().isEmpty()) {
            emptyView.setText(R.string.mymixx_no_clipped_coupons_text);
            addFooterIfMissing(listView, noClippedCouponsFooter);
        } else {
            myMixxFooter.setVisibility(View.VISIBLE);
           addFooterIfMissing(listView, myMixxFooter);
        }
    }
    
    @Override
    protected void resetData() {
    }
    
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super builds listView, which the header and footers below need.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        
        // setup header
        myMixxHeader = new MyMixxHeaderFragment();
        View header = inflater.inflate(R.layout.p2g_coupon_list_header, listView, false);
        FragmentUtil.commitFragment(getChildFragmentManager(), myMixxHeader, R.id.coupons_main_container_2, null, false, false);
        
        myMixxFooter = LayoutInflater.from(getActivity()).inflate(R.layout.p2g_my_mixx_footer, listView, false);

        // add header to list
        listView.addHeaderView(header);
        // The header is added before any adapter is set, which older ListView versions require.
        // The adapter set here is not stored in the adapter field, so setupAdapter still builds
        // and installs its own.
        listView.setAdapter(new CouponsAdapter(getActivity(), R.layout.p2g_coupons_row, coupons, this));
        Button viewAllButton = (Button) myMixxFooter.findViewById(R.id.myMixx_couponViewAll_button);
        viewAllButton.setOnClickListener(this);
        totalPending = false;

        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        noClippedCouponsFooter = LayoutInflater.from(getActivity()).inflate(R.layout.p2g_my_mixx_footer_no_clipped_coupons, listView, false);
        noClippedCouponsFooter.setLayoutParams(params);

        // From here on emptyView is the text inside the no-clipped footer, not the base class's
        // emptyElement view.
        emptyView = (TextView) noClippedCouponsFooter.findViewById(R.id.no_clipped_coupons_for_user);
        return rootView;
    }
    
    /** {@inheritDoc} */
    @Override
    public void onSuccess() {
        // When the total matches the last value read and nothing is pending, the header is
        // refreshed through RefreshCouponsTotal. Otherwise the header is updated directly, but
        // only while this fragment and the header are both attached.
        if (lastTotalKey != null && lastTotalKey.equals(DigitalCouponManager.getInstance().getTotalValue()) && !totalPending) {    
        	new Thread(new RefreshCouponsTotal(this)).start();
        } else {
            if(myMixxHeader != null && myMixxHeader.isAdded() && isAdded()){
	            myMixxHeader.updateSummaryItem(Integer.valueOf(ConfigurationManager.getInstance().getRetailerSetting("MyMixxClippedCouponsPosition")), String.valueOf(DigitalCouponManager.getInstance().getTotalValue()), R.drawable.brandable_icon_main_clipped_coupons,  getString(R.string.mymixx_items_clipped_coupons_text), MenuEnum.CLIPPED_COUPONS);
            }
        }
    }
    
    /**
     * Adds the footer only when the list has none, so at most one footer shows. Once the view-all
     * footer is in, the no-clipped footer is not added, and the reverse.
     */
    protected void addFooterIfMissing(ListView listView, View footer) {
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footer);
        }
    }
    
    /**
     * A static class holding an explicit fragment reference. The fragment can detach between the
     * background read and the posted update, so attachment is checked again on the main thread.
     */
    static class RefreshCouponsTotal implements Runnable {
    	final CouponsListingMyMixxFragment fragment;
    	
    	RefreshCouponsTotal (CouponsListingMyMixxFragment relativeFragment)
    	{
    		fragment = relativeFragment;
    	}
		@Override
		public void run() {
			fragment.lastTotalKey = DigitalCouponManager.getInstance().getTotalValue();
			if(fragment.getActivity() != null){
				fragment.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (fragment.isAdded() && fragment.myMixxHeader != null && fragment.myMixxHeader.isAdded()) {
							fragment.myMixxHeader.updateSummaryItem(Integer.valueOf(ConfigurationManager.getInstance().getRetailerSetting("MyMixxClippedCouponsPosition")), DigitalCouponManager.getInstance().getTotalValue(), R.drawable.brandable_icon_main_clipped_coupons, fragment.getString(R.string.mymixx_items_clipped_coupons_text), MenuEnum.CLIPPED_COUPONS);
						}
					}
				});
			}
		}
    }
    

    /** {@inheritDoc} */
    @Override
    public void onCouponUpdated(Coupon coupon) {
        super.onCouponUpdated(coupon);
        // A value that fails to parse stays 0, so "1.50" refreshes the total while "abc" or "0"
        // does not.
        double addedCouponPrice = 0;
        
        // parse the added coupon's value
        try {
            addedCouponPrice = Double.parseDouble(coupon.getId2());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // refresh the total for a non-zero value
        if (addedCouponPrice != 0) {
            new Thread(new RefreshCouponsTotal(this)).start();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void onCouponsRetrieveFailed(String errorKey) {
        super.onCouponsRetrieveFailed(errorKey);
        myMixxHeader.couponsProgress.setVisibility(View.GONE);
        emptyView.setText(getString(R.string.mymixx_recommended_coupons_error));
        addFooterIfMissing(listView, noClippedCouponsFooter);
    }
    
    /** {@inheritDoc} */
    @Override
    protected void applyFilters(ArrayList filterArray) {
        // no-op
    }
    
    /** {@inheritDoc} */
    @Override
    protected void applySort(ArrayList filterArray) {
        // no-op
    }
    
    /** {@inheritDoc} */
    @Override
    public void onStop() {
        super.onStop();
        DigitalCouponManager.getInstance().fetchCouponLists();
    }
    
    /** {@inheritDoc} */
    @Override
	public void onFailure() {
        if(myMixxHeader != null && myMixxHeader.isAdded() && isAdded()){
	        // Failure shows the fixed text Error code in the summary item, under the same
	        // attachment checks as onSuccess.
	        myMixxHeader.updateSummaryItem(
	        			Integer.valueOf(ConfigurationManager.getInstance().getRetailerSetting("MyMixxClippedCouponsPosition")), 
	        			"Error code", 
	        			R.drawable.brandable_icon_main_clipped_coupons, 
	        			getString(R.string.homeScreen_clipped_coupons_text),
	        			MenuEnum.CLIPPED_COUPONS);
        }
		
	}
    
    /** {@inheritDoc} */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.myMixx_couponViewAll_button) {
            // After setupAdapter, coupons is the list object the manager returned. This refill
            // therefore replaces that list's contents with every MyMixx coupon, and then the
            // footer is removed.
            coupons.clear();
            coupons.addAll(DigitalCouponManager.getInstance().getMyMixxCoupons());
            adapter.notifyDataSetChanged();
            myMixxFooter.setVisibility(View.GONE);
            if (listView.getFooterViewsCount() != 0) {
                listView.removeFooterView(myMixxFooter);
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Rebuilds the manager's displayed list from the MyMixx coupons on each resume. The footer
        // comes back only when there are coupons and the adapter exists.
        DigitalCouponManager.getInstance().fillDisplayedFromMyMixx();
        if (!DigitalCouponManager.getInstance().getMyMixxCoupons().isEmpty() && adapter != null){
        	adapter.notifyDataSetChanged();
        	myMixxFooter.setVisibility(View.VISIBLE);
            addFooterIfMissing(listView, myMixxFooter);
        }
        
        Logger.getInstance().logPageView("/planning/recommendedcoupons/");
    }
}
