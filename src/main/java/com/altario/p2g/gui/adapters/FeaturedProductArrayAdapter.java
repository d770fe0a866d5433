/*
 * Featured-product variant of the base product list adapter: rows come from p2g_product_row, the
 * price, price-validity and preview-label views are hidden, and the brand name is shown instead.
 */
package com.altario.p2g.gui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.p2g.gui.delegates.ProductRowDelegate;
import com.altario.p2g.gui.misc.ProductListViewHolder;

import java.util.List;

public class FeaturedProductArrayAdapter extends BaseProductListArrayAdapter {
	public FeaturedProductArrayAdapter(Activity activity, List items, ProductRowDelegate delegate) {
		super(activity, items, delegate);
	}


	@Override protected View createRowView(ViewGroup parent, int position) {
		return inflater.inflate(R.layout.p2g_product_row, parent, false);
	}


	@Override protected View initViewHolder(ViewGroup parent, ProductListViewHolder holder, int position) {
		//Call base class to do all the base layout stuff
		return super.initViewHolder(parent, holder, position);
	}


	@Override protected void bindExtraFields(ProductListViewHolder holder, ProductItem item) {
		// INVISIBLE rather than GONE keeps the space these views take, so the row keeps the
		// arrangement the shared layout gives it.
		holder.productPrice.setVisibility(View.INVISIBLE);
		holder.priceValidity.setVisibility(View.INVISIBLE);
		holder.previewLabel.setVisibility(View.INVISIBLE);

		bindQuantityHandler(holder, item);
	}


	/**
	 * Featured rows need no position-dependent visibility changes.
	 */
	@Override void setExtraVisibility(ProductListViewHolder holder, int position) {

	}


	/**
	 * Fills and shows the brand name; no quantity controls are touched here.
	 */
	private void bindQuantityHandler(ProductListViewHolder holder, ProductItem item) {
		holder.brandName.setText(item.getBrand());
		holder.brandName.setVisibility(View.VISIBLE);
	}
}
