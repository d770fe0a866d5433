package com.altario.p2g.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.altario.CircularData.p2g.data.ClubGroupElement;
import com.altario.p2g.fragments.dialogs.DatePickerFragment;

import java.util.Calendar;

/**
 * Same picker set-up as ClubsFragment$4, run on click, for taps on a field that already has focus.
 * Any change to the limits or keys must be made in both classes.
 */
class ClubsFragment$5
	implements android.view.View.OnClickListener
{
	final ClubsFragment fragment;
	final ClubGroupElement element;
	final Calendar calendar;
	final EditText clubGroupEditText;

	@Override
	public void onClick(View view)
	{
		FragmentManager fragmentManager = fragment.getFragmentManager();
		DatePickerFragment datePickerFragment = new DatePickerFragment();
		android.os.Bundle bundle = new Bundle();
		bundle.putInt("CeilingLimit", element.getHeight());
		bundle.putInt("FloorLimit", element.getWidth());
		datePickerFragment.setArguments(bundle);
		datePickerFragment.setInitialDate(calendar);
		datePickerFragment.setDateSetListener(new ClubsFragment$5$1(this));
		datePickerFragment.show(fragmentManager, "date_picker_fragment");
	}

	ClubsFragment$5(ClubsFragment fragment, ClubGroupElement element, Calendar calendar, EditText editText)
	{
		this.fragment = fragment;
		this.element = element;
		this.calendar = calendar;
		clubGroupEditText = editText;
	}
}
