package com.altario.p2g.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.FeaturedProduct;
import com.altario.CircularData.p2g.data.enums.ProductDetailsEnum;
import com.altario.p2g.activities.ProductDetailsActivity;

/**
 * Product Detail Fragment used for displaying scan results in the
 * ProductDetailsActivity. The logic on this class is much simpler than the other
 * product detail fragments, due to the fact that the Scan Result activity will
 * always consist of a list of size 1.
 */
public class ProductDetailsScanFragment extends ProductDetailsBaseFragment {

	/**
	 * Read from the arguments in onCreate; the only page is built from it.
	 */
	private FeaturedProduct product;

	public static ProductDetailsScanFragment newInstance(FeaturedProduct aFeaturedProduct) {
		ProductDetailsScanFragment fragment = new ProductDetailsScanFragment();
		Bundle bundle = new Bundle();

		bundle.putSerializable("featuredProduct", aFeaturedProduct);
		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * get the page count; a scan result is always a single product.
	 *
	 * @return 1
	 */
	@Override
	protected int getPageCount() {
		// Always one page, so createPageFragment ignores aPosition.
		return 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = super.onCreateView(inflater, container, savedInstanceState);

		((RelativeLayout) parent.findViewById(R.id.product_count_slide_layout)).setVisibility(View.GONE);

		// The slide counter is hidden because there is never more than one page.
		setupPager(0);

		return parent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			product = (FeaturedProduct) getArguments().getSerializable("featuredProduct");
		}
	}

	@Override
	protected int getAdType() {
		return 14;
	}

	/**
	 *
	 * @param aPosition
	 *            the page number
	 * @return the page fragment at this position
	 */
	@Override
	protected Fragment createPageFragment(final int aPosition) {
		FeaturedProductFragment lFragment = new FeaturedProductFragment();
		// Needs the "featuredProduct" argument, since product is dereferenced here.
		lFragment.setArguments(createArguments(product, ProductDetailsEnum.SCAN, product.getId()));
		return lFragment;
	}

	@Override
	public void onRefresh() {
		// Updates the count first, then lets the base class close the screen if the list is empty.
		updateSlideCount();
		super.finishIfListEmpty();

	}

	/**
	 * set the scan results title
	 */
	@Override
	protected void updateTitleBar(int aPosition) {
		((ProductDetailsActivity) getActivity()).setTitleBar(getString(R.string.productDetail_title_scan_results));
	}
}
