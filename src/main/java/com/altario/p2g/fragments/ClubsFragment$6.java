package com.altario.p2g.fragments;

import android.view.View;

/**
 * The footer's save button.
 */
class ClubsFragment$6 implements View.OnClickListener
{
	final ClubsFragment fragment;

	@Override
	public void onClick(View view)
	{
		fragment.save();
	}

	ClubsFragment$6(ClubsFragment fragment)
	{
		this.fragment = fragment;
	}
}
