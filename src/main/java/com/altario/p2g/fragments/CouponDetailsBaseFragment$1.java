package com.altario.p2g.fragments;

import android.content.DialogInterface;

/**
 * OK on the connection error rebuilds the pages, so a coupon whose clip failed shows its state again.
 */
class CouponDetailsBaseFragment$1 implements DialogInterface.OnClickListener
{
	final CouponDetailsBaseFragment fragment;

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		fragment.pagerAdapter.notifyDataSetChanged();
	}

	CouponDetailsBaseFragment$1(CouponDetailsBaseFragment fragment)
	{
		this.fragment = fragment;
	}
}
