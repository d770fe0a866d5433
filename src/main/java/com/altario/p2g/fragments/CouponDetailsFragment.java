package com.altario.p2g.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altario.CircularData.p2g.data.Coupon;
import com.altario.p2g.business.DigitalCouponManager;

/**
 * This fragment is used to present a more detailed view of a coupon to the user.
 */
public class CouponDetailsFragment extends CouponDetailsBaseFragment
{
	/**
	 * Comes from the "position" argument and is 0 when there are no arguments.
	 */
	private int currentCouponPosition;

	/**
	 * A null list gives no pages. For example, 4 coupons give 5 pages, and the last page repeats
	 * coupon 0.
	 */
	@Override
	protected int getCouponCount()
	{
		// One extra page showing the first coupon again, so the pager can wrap around
		return DigitalCouponManager.getInstance().getDisplayedCoupons() != null ? DigitalCouponManager.getInstance().getDisplayedCoupons().size() + 1 : 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);

		pager.setCurrentItem(currentCouponPosition);
		// 1-based position, over the count without the extra page.
		updateSlideCount(pager.getCurrentItem() + 1, pagerAdapter.getCount() - 1);

		return v;
	}

	/**
	 * The page at index size is the copy of the first coupon. Reaching it sets the count to 1 and
	 * jumps to the real first page.
	 */
	@Override
	public void onPageSelected(int position)
	{
		// Reaching the extra last page jumps back to the first coupon
		if(position == DigitalCouponManager.getInstance().getDisplayedCoupons().size())
		{
			updateSlideCount(1, pagerAdapter.getCount() - 1);
			// No animation, so the swap between two identical pages is not visible.
			pager.setCurrentItem(0, false);
		}
		else
			super.onPageSelected(position);
	}

	/**
	 * Use this factory method to create a instance of this fragment
	 * initialized with the position of the coupon to show
	 */
	public static CouponDetailsFragment newInstance(int currentCouponPosition)
	{
		CouponDetailsFragment fragment = new CouponDetailsFragment();
		Bundle args = new Bundle();
		args.putInt("position", currentCouponPosition);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(getArguments() != null)
			currentCouponPosition = getArguments().getInt("position");
	}

	@Override
	protected int getAdType()
	{
		return 6;
	}

	@Override
	protected Coupon getCoupon(int position)
	{
		// Position size maps to the first coupon, matching the extra page from getCouponCount. Any
		// other position must be inside the list.
		return position == DigitalCouponManager.getInstance().getDisplayedCoupons().size() ? (Coupon) DigitalCouponManager.getInstance().getDisplayedCoupons().get(0)
																							: (Coupon) DigitalCouponManager.getInstance()
																																	  .getDisplayedCoupons()
																																	  .get(position);
	}
}
