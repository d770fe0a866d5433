/*
 * Shows coupons in a ViewPager whose pages and count come from the subclass through getCoupon and
 * getCouponCount. Left and right buttons change pages, and a label shows the position and total.
 * On resume, while SignInManager's logged-in flag is set, it reloads coupons from
 * DigitalCouponManager behind a progress dialog. onCouponsRetrieved then moves the pager to the
 * manager's current coupon and either reports that the coupon is already loaded or passes this
 * fragment and the coupon to the first pending sign-in method and runs it. It always clears the
 * flag afterwards.
 */
package com.altario.p2g.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.MethodInfo;
import com.altario.CircularData.p2g.data.Coupon;
import com.altario.CircularData.p2g.data.WSConstants;
import com.altario.CircularData.p2g.data.enums.MenuEnum;
import com.altario.p2g.business.DigitalCouponManager;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.callbacks.CouponsRetrieveDelegate;
import com.altario.p2g.business.callbacks.CouponsUpdateDelegate;
import com.altario.util.ActivityUtil;

public abstract class CouponDetailsBaseFragment extends AdvertisedFragment implements ViewPager.OnPageChangeListener, View.OnClickListener,
																					  CouponsRetrieveDelegate, CouponsUpdateDelegate
{
	/**
	 * Both fields are assigned in onCreateView; subclasses may use them only after calling
	 * super.onCreateView.
	 */
	protected ViewPager pager;
	protected PagerAdapter pagerAdapter;

	private TextView slideCountView;

	private void loadCoupons()
	{
		// Closed again by onCouponsRetrieved or onCouponsRetrieveFailed.
		ActivityUtil.showProgressDialog(getActivity());
		DigitalCouponManager.getInstance().retrieveCoupons(this, MenuEnum.COUPONS_ITEM);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// Inflate and assign the views.
		mainContainerStub.setLayoutResource(R.layout.p2g_coupon_detail);
		// The pager, label and buttons live in the inflated layout, so this must come before the
		// lookups below.
		mainContainerStub.inflate();

		slideCountView = (TextView) v.findViewById(R.id.coupons_slide_count);
		pager = (ViewPager) v.findViewById(R.id.pager);

		ImageButton btnLeftNav = (ImageButton) v.findViewById(R.id.couponsDetail_leftNavigation_imageButton);
		ImageButton btnRightNav = (ImageButton) v.findViewById(R.id.couponsDetail_rightNavigation_imageButton);
		btnLeftNav.setOnClickListener(this);
		btnRightNav.setOnClickListener(this);

		// Set the page margin from resources.
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.details_view_pager_margin),
													 getResources().getDisplayMetrics());
		pager.setPageMargin(-margin);

		// Pages are fragments nested in this one, so they use the child fragment manager.
		pagerAdapter = new CouponDetailsBaseFragment$CouponPagerAdapter(this, getChildFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		return v;
	}

	protected abstract Coupon getCoupon(int position);

	protected abstract int getCouponCount();

	protected void updateSlideCount(int position, int count)
	{
		// The label receives the values already formatted into the string resource.
		slideCountView.setText(String.format(getString(R.string.mcNavigation_productListingProgress_text, position, count)));
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{

	}

	@Override
	public void onPageSelected(int position)
	{
		// The count shown is one less than the adapter's page count, matching
		// CouponDetailsFragment's extra wrap-around page; e.g. 5 coupons give 6 pages and a total
		// of 5.
		updateSlideCount(pager.getCurrentItem() + 1, pagerAdapter.getCount() - 1);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{

	}

	@Override
	public void onCouponUpdated(Coupon coupon)
	{
		ActivityUtil.dismissDialog(getActivity());
		// The adapter returns POSITION_NONE for every page, so this rebuilds all pages with the
		// updated coupon.
		pagerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCouponsRetrieveFailed(String message)
	{
		ActivityUtil.dismissDialog(getActivity());
	}

	@Override
	public void onCouponUpdateFailed()
	{
		ActivityUtil.dismissDialog(getActivity());
		new AlertDialog.Builder(getActivity()).setPositiveButton(R.string.alert_ok, new UpdateFailedOkListener(this))
				.setMessage(getResources().getString(R.string.message_connectionError)).setCancelable(false).create().show();
	}

	@Override
	public void onCouponsRetrieved()
	{
		// Rebuilds the pages before the pager is moved to the current coupon.
		pagerAdapter.notifyDataSetChanged();
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setPositiveButton(R.string.alert_ok, null);

		if(DigitalCouponManager.getInstance().getCurrentCoupon() == null)
		{
			ActivityUtil.dismissDialog(getActivity());
			// A missing current coupon is reported as a connection error; the pager is not moved.
			dialog.setMessage(getString(R.string.message_genericConnectionError)).create().show();
		}
		else
		{
			// The pager moves to the current coupon's index in the displayed list.
			pager.setCurrentItem(DigitalCouponManager.getInstance().getDisplayedCoupons().indexOf(DigitalCouponManager.getInstance().getCurrentCoupon()));
			updateSlideCount(pager.getCurrentItem() + 1, pagerAdapter.getCount() - 1);
			if(DigitalCouponManager.getInstance().getCurrentCoupon().getDetails().equals(WSConstants.COUPON_STATUS_LOADED))
			{
				ActivityUtil.dismissDialog(getActivity());
				// The coupon is already loaded, so the pending sign-in methods are dropped rather
				// than run.
				dialog.setMessage(getString(R.string.signInAlert_couponAlreadyLoaded)).setCancelable(false).create().show();
				SignInManager.getInstance().getPendingMethods().clear();
			}
			else if(SignInManager.getInstance().isLoggedIn())
			{
				Object[] args = {this, DigitalCouponManager.getInstance().getCurrentCoupon()};
				((MethodInfo) SignInManager.getInstance().getPendingMethods().get(0)).setArgs(args);
				SignInManager.getInstance().runNextMethod();
			}
			// Clearing the flag stops onResume from reloading again.
			SignInManager.getInstance().setLoggedIn(false);
		}
	}

	@Override
	public void onClick(View v)
	{

		// Modify the current selected page based on the button that was clicked.
		if(v.getId() == R.id.couponsDetail_leftNavigation_imageButton)
			pager.setCurrentItem(pager.getCurrentItem() - 1);
		else if(v.getId() == R.id.couponsDetail_rightNavigation_imageButton)
			pager.setCurrentItem(pager.getCurrentItem() + 1);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloads only while the sign-in flag is set. onCouponsRetrieved clears it.
		if(SignInManager.getInstance().isLoggedIn())
			loadCoupons();
	}

	/**
	 * OK on the connection error rebuilds the pages, so a coupon whose clip failed shows its state again.
	 */
	private static class UpdateFailedOkListener implements DialogInterface.OnClickListener
	{
		final CouponDetailsBaseFragment fragment;

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			fragment.pagerAdapter.notifyDataSetChanged();
		}

		UpdateFailedOkListener(CouponDetailsBaseFragment fragment)
		{
			this.fragment = fragment;
		}
	}
}
