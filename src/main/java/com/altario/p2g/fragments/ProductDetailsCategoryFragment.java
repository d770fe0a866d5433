/*
 * Shows a swipeable pager of product details for the items in SpecialsListManager's list, opened
 * from a category. newInstance packs the category id, start position and product id into the
 * arguments, and onCreate reads them back. onCreateView builds the pager at that position and logs
 * a page view for the opening product. onPageSelected logs one for each item swiped to. The page
 * count and createPageFragment both read the same shared list, so a page position is an index into
 * that list.
 */
package com.altario.p2g.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.CircularData.p2g.data.enums.ProductDetailsEnum;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.activities.ProductDetailsActivity;
import com.altario.p2g.business.SpecialsListManager;
import com.altario.util.DataUtils;

import java.util.HashMap;

public class ProductDetailsCategoryFragment extends ProductDetailsBaseFragment {

	/**
	 * Passed into every page's arguments by createPageFragment; tracking uses the category
	 * selected in SpecialsListManager instead.
	 */
	private long categoryId;
	/**
	 * Index in the specials list of the item the pager opens on.
	 */
	private int currentPosition;
	/**
	 * Used only to look up the product for the first tracking call.
	 */
	private long productId;

	/**
	 * @param aCategoryId
	 *            The category id the product belongs to
	 * @param aCurrentPosition
	 *            the current position in the page
	 * @param aProductId
	 *            the id of the current product
	 * @return the new Category Fragment
	 */
	public static ProductDetailsCategoryFragment newInstance(final long aCategoryId, final int aCurrentPosition, final long aProductId) {
		// These keys must match the ones onCreate reads: "fromCategoryId", "currentPosition" and
		// "productId".
		ProductDetailsCategoryFragment lFragment = new ProductDetailsCategoryFragment();
		Bundle args = new Bundle();
		args.putLong("fromCategoryId", aCategoryId);
		args.putInt("currentPosition", aCurrentPosition);
		args.putLong("productId", aProductId);
		lFragment.setArguments(args);
		return lFragment;
	}

	/**
	 * get the page count from the specials list
	 *
	 * @return the number of items in the specials list
	 */
	@Override
	protected int getPageCount() {
		// The pager runs from 0 to size minus 1, the same range createPageFragment indexes.
		return SpecialsListManager.getInstance().getItems().size();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onCreate runs before onCreateView, so currentPosition and productId are already read
		// from the arguments here.
		View lParent = super.onCreateView(inflater, container, savedInstanceState);
		setupPager(currentPosition);
		// findItemById may give null; trackProductDetail then returns early and nothing is logged.
		ProductItem product = SpecialsListManager.getInstance().findItemById(productId);

		trackProductDetail(product);

		return lParent;
	}

	/**
	 * Builds the screen name from the selected category's name, with '&' escaped by
	 * DataUtils.escapeChar, and the product name. It logs it as a page view, then sends it with
	 * the event id and the retailer's ChainID. For example, category "Fruit" and product "Apple"
	 * give "/planning/circular/category/Fruit/detail/Apple".
	 */
	protected void trackProductDetail(ProductItem product)
	{
		// A null category, category name or product skips all logging, because these values feed
		// String.replace, which throws on a null replacement.
		if ((SpecialsListManager.getInstance().getSelectedCategory() == null) ||
				(SpecialsListManager.getInstance().getSelectedCategory().getName() == null) ||
				(product == null))
		{
			return;
		}

		// Declared final so the anonymous map below can capture it.
		final String pageName = "/planning/circular/category/{Category}/detail/{item}"
		  .replace("{Category}", DataUtils.escapeChar(SpecialsListManager.getInstance().getSelectedCategory().getName(), '&'))
		  .replace("{item}", product.getName());

		Logger.getInstance().logPageView(pageName);
		// The anonymous HashMap subclass fills itself in its instance initializer, so the map is
		// complete when it is passed to logData.
		Logger.getInstance().logData(new HashMap<String, Object>()
		{
			{
				put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
				put("KeyLotameScreenName", pageName);
				put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
			}
		});
	}

	@Override
	public void onPageSelected(int aPage) {
		// Builds the same name as trackProductDetail from the item at aPage, but without its null
		// checks, so a selected category with a name must exist whenever a page is selected.
		String pageName = "/planning/circular/category/{Category}/detail/{item}"
				.replace("{Category}", DataUtils.escapeChar(SpecialsListManager.getInstance().getSelectedCategory().getName(), '&'))
				.replace("{item}", SpecialsListManager.getInstance().getItems().get(aPage).getName());

		Logger.getInstance().logPageView(pageName);
		Logger.getInstance().logData(new HashMap<String, Object>() {{
			put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
			put("KeyLotameScreenName", pageName);
			put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
		}});

		// Logging runs before the base class handles the page change.
		super.onPageSelected(aPage);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments, all three fields stay 0.
		if (getArguments() != null) {
			categoryId = getArguments().getLong("fromCategoryId");
			currentPosition = getArguments().getInt("currentPosition");
			productId = getArguments().getLong("productId");
		}
	}

	@Override
	protected int getAdType() {
		return 2;
	}

	/**
	 *
	 * @param aPosition
	 *            the page number
	 * @return the page fragment at this position
	 */
	@Override
	protected Fragment createPageFragment(final int aPosition) {
		// Every page is a CircularItemFragment built from the item at that index, with CATEGORY as
		// the origin and categoryId as the id.
		CircularItemFragment fragment = new CircularItemFragment();
		fragment.setArguments(createArguments(SpecialsListManager.getInstance().getItems().get(aPosition),
				ProductDetailsEnum.CATEGORY, categoryId));

		return fragment;
	}

	/**
	 * set the session category title
	 */
	@Override
	protected void updateTitleBar(int aPosition) {
		((ProductDetailsActivity) getActivity()).setTitleBar(SpecialsListManager.getInstance().getSelectedCategory().getName());
	}

}
