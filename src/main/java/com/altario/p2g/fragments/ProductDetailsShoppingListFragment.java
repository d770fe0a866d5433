/*
 * Shows a pager over ShoppingListManager's items and picks each page's fragment type and title
 * from the item's getQuantity value. A value of 0 gives a coupon, 1 gives a reward, 5 gives a
 * featured product, and any other value gives a circular item. Each branch casts the item to its
 * matching class. onPageSelected sets the title and logs reward pages, and onRefresh updates the
 * slide count and finishes when the list is empty.
 */
package com.altario.p2g.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.Coupon;
import com.altario.CircularData.p2g.data.FeaturedProduct;
import com.altario.CircularData.p2g.data.Reward;
import com.altario.CircularData.p2g.data.ShoppingListItem;
import com.altario.CircularData.p2g.data.enums.ProductDetailsEnum;
import com.altario.logging.Logger;
import com.altario.p2g.activities.ProductDetailsActivity;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.util.DisplayUtils;

public class ProductDetailsShoppingListFragment extends ProductDetailsBaseFragment {

	/**
	 * Index of the item the pager opens on; it is read from the arguments in onCreate.
	 */
	private int currentPosition;

	/**
	 * Rewards of kind 1 or 2 get the points title, and other rewards get the rewards list title. A
	 * value of 5 falls to the default, the same product title as circular items.
	 */
	private void setTitleForItem(ShoppingListItem item) {
		// Switching on the Integer unboxes it, so a null value throws.
		switch(item.getQuantity()) {
			case 0:
				((ProductDetailsActivity)getActivity()).setTitleBar(getString(R.string.couponDetailScreen_title));
				break;
			case 1:
				//Get appropriate title based on type of reward
				Reward rewardItem = (Reward)item;

				if((rewardItem.getKind() == 1) || (rewardItem.getKind() == 2))
				{
					((ProductDetailsActivity)getActivity()).setTitleBar(getString(R.string.rewardsScreen_Points_title));
				}
				else
				{
					((ProductDetailsActivity)getActivity()).setTitleBar(getString(R.string.rewardsList_title_text));
				}
				break;
			default:
				((ProductDetailsActivity)getActivity()).setTitleBar(getString(R.string.productDetail_title_text));
				break;

		}
	}

	/**
	 * Mirrors setTitleForItem's choice. For example, a Reward of kind 2 gets a
	 * RewardsPointsFragment built with true and given the reward, while kind 3 gets a
	 * RewardsFragment.
	 */
	private Fragment createFragmentFor(ShoppingListItem aItem) {
		Fragment fragment;

		switch(aItem.getQuantity()) {
			case 0:
                // Assumes an item with value 0 is a Coupon.
                fragment = CouponFragment.newInstance((Coupon)aItem);
				break;
			case 1:
				Reward reward = (Reward) aItem;
				if((reward.getKind() == 1) ||
						(reward.getKind() == 2)) {
					//Points
					fragment = RewardsPointsFragment.newInstance(true);
					((RewardsPointsFragment)fragment).setReward(reward);
				} else {
					fragment = RewardsFragment.newInstance();
					((RewardsFragment) fragment).setReward(reward);
				}
				break;
			case 5:
				fragment = new FeaturedProductFragment();
				FeaturedProduct fp = (FeaturedProduct) aItem;
				// Featured products get arguments from createArguments with SHOPPING_LIST and
				// their own id.
				fragment.setArguments(createArguments(fp, ProductDetailsEnum.SHOPPING_LIST, fp.getId()));
				break;
            default:
                // Any unlisted value is assumed to be a CircularItem.
                fragment = new CircularItemFragment();
                CircularItem item = (CircularItem) aItem;
				fragment.setArguments(createArguments(item, ProductDetailsEnum.SHOPPING_LIST, item.getId()));
				break;
		}
		return  fragment;
	}

	/**
	 *
	 *
	 * @param aCurrentPosition
	 *            the current position in the page
	 * @return the new Shopping List Fragment
	 */
	public static ProductDetailsShoppingListFragment newInstance(final int aCurrentPosition) {
		// Only the start position is passed; the items come from ShoppingListManager.
		ProductDetailsShoppingListFragment lFragment = new ProductDetailsShoppingListFragment();
		Bundle args = new Bundle();
		args.putInt("currentPosition", aCurrentPosition);
		lFragment.setArguments(args);
		return lFragment;
	}



	/**
	 * get the page count from the shopping list
	 *
	 * @return the number of items in the shopping list
	 */
	@Override
	protected int getPageCount() {
		// Page positions index this same list in createPageFragment and onPageSelected.
		return ShoppingListManager.getInstance().getItems().size();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View lParent = super.onCreateView(inflater,container, savedInstanceState);
		// onCreate has already set currentPosition.
		setupPager(currentPosition);
		return lParent;
	}

	@Override
	public void onPageSelected(int aPage) {
		// Only items with value 1 log a page view here, named by DisplayUtils.getRewardPageName.
		ShoppingListItem item = ShoppingListManager.getInstance().getItems().get(aPage);
		if (item.getQuantity().equals(1))
		{
			Reward reward = (Reward) item;
			String pageName = DisplayUtils.getRewardPageName(reward);
			Logger.getInstance().logPageView(pageName);
		}

		// The title is set before the base class handles the page change.
		setTitleForItem(item);

		super.onPageSelected(aPage);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// With no arguments, the pager opens at position 0.
			currentPosition = getArguments().getInt("currentPosition");
		}
	}

	@Override
	protected int getAdType() {
		return 3;
	}

	/**
	 *
	 * @param aPosition
	 *            the page number
	 * @return the page fragment at this position
	 */
	@Override
	protected Fragment createPageFragment(final int aPosition) {

		// The fragment is rebuilt from the item now at this position in the shared list.
		return createFragmentFor(ShoppingListManager.getInstance().getItems().get(aPosition));
	}

    @Override
    public void onRefresh() {
        // Updates the slide count, then leaves the base class to finish when the list has become
        // empty.
        updateSlideCount();
        super.finishIfListEmpty();

    }
	/**
	 * set the title for the item at this position
	 */
	@Override
	protected void updateTitleBar(int aPosition) {
		// Skips a null list or a negative position; there is no upper bound check.
		if ((ShoppingListManager.getInstance().getItems() != null) && (aPosition >= 0)) {
			setTitleForItem(ShoppingListManager.getInstance().getItems().get(aPosition));
		}
	}

}
