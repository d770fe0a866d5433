package com.altario.p2g.fragments;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.altario.CircularData.p2g.data.Club;

/**
 * Enrolls or leaves the club with its checkbox; the group fields show only while enrolled.
 */
class ClubsFragment$1 implements CompoundButton.OnCheckedChangeListener
{
	final ClubsFragment fragment;
	final Club club;
	final LinearLayout groupContainer;

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked)
	{
		club.setEnrollmentStatus(isChecked ? 1 : 0);
		groupContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}

	ClubsFragment$1(ClubsFragment fragment, Club club, LinearLayout groupContainer)
	{
		this.fragment = fragment;
		this.club = club;
		this.groupContainer = groupContainer;
	}
}
