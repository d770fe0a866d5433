/*
 * Shows the ad landing page products in the pager from ProductDetailsBaseFragment. newInstance
 * stores the starting position, product id and category id as arguments, and onCreate reads them
 * back into fields. onCreateView hides the validity label and opens the pager at the stored
 * position. It then passes the product looked up by id to onProductBound, which is empty here.
 * Each page is a FeaturedProductFragment built from AdLandingPageProductsManager's product list,
 * with AD_LANDING_PAGE as its source screen.
 */
package com.altario.p2g.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.CircularData.p2g.data.enums.ProductDetailsEnum;
import com.altario.p2g.activities.ProductDetailsActivity;
import com.altario.p2g.business.AdLandingPageProductsManager;

public class ProductDetailsAdFragment extends ProductDetailsBaseFragment{


	private int position;
	private long productId;
	private long categoryId;

	public static ProductDetailsAdFragment newInstance(int currentPosition, long productId, long categoryId){

		ProductDetailsAdFragment fragment = new ProductDetailsAdFragment();
		Bundle args = new Bundle();
		args.putInt("currentPosition", currentPosition);
		args.putLong("productId", productId);
		args.putLong("categoryId", categoryId);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	protected Fragment createPageFragment(int position) {
		Fragment adFragement = new FeaturedProductFragment();
		// The position indexes the same manager list that getPageCount sizes. Page content and
		// page count therefore stay consistent only while that list does not change.
		adFragement.setArguments(createArguments(AdLandingPageProductsManager.getInstance().getProducts().get(position), ProductDetailsEnum.AD_LANDING_PAGE, categoryId));
		return adFragement;
	}

	@Override
	protected int getPageCount() {
		return AdLandingPageProductsManager.getInstance().getProducts().size();
	}
	
	@Override
	protected void updateTitleBar(int position) {
		((ProductDetailsActivity) getActivity()).setTitleBar(getString(R.string.productDetail_title_text));
	}
	
	@Override
	protected int getAdType(){
		return 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		//Hides the validity label
		TextView productValidity  = (TextView) view.findViewById(R.id.product_details_validity_label);
		productValidity.setVisibility(View.GONE);
		
		// Needs onCreate to have read the position and super.onCreateView to have found the pager.
		setupPager(position);
		
		// The product is looked up by id, separately from the page shown at the starting position.
		ProductItem product = AdLandingPageProductsManager.getInstance().getProductById(productId);
		
		onProductBound(product);
		return view;
	}
	
	protected void onProductBound(ProductItem product){}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without arguments, position, productId and categoryId all stay 0.
		if(getArguments() != null){
			position = getArguments().getInt("currentPosition");
			productId = getArguments().getLong("productId");
			categoryId = getArguments().getLong("categoryId");
		}
	}
}
