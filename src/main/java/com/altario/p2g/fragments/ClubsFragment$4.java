package com.altario.p2g.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.altario.CircularData.p2g.data.ClubGroupElement;
import com.altario.p2g.fragments.dialogs.DatePickerFragment;

import java.util.Calendar;

/**
 * Opens the date picker when the field gains focus. Losing focus does nothing.
 */
class ClubsFragment$4
	implements android.view.View.OnFocusChangeListener
{
	final ClubsFragment fragment;
	final ClubGroupElement element;
	final Calendar calendar;
	final EditText clubGroupEditText;

	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
		if(hasFocus)
		{
			FragmentManager fragmentManager = fragment.getFragmentManager();
			DatePickerFragment datePickerFragment = new DatePickerFragment();
			android.os.Bundle bundle = new Bundle();
			// Height and width become the picker's ceiling and floor limits. The keys must match
			// the ones DatePickerFragment reads.
			bundle.putInt("CeilingLimit", element.getHeight());
			bundle.putInt("FloorLimit", element.getWidth());
			datePickerFragment.setArguments(bundle);
			// The calendar is shared with ClubsFragment$5, so both open at the same date.
			datePickerFragment.setInitialDate(calendar);
			datePickerFragment.setDateSetListener(new ClubsFragment$4$1(this));
			// Uses the same tag as ClubsFragment$5.
			datePickerFragment.show(fragmentManager, "date_picker_fragment");
		}
	}

	ClubsFragment$4(ClubsFragment fragment, ClubGroupElement element, Calendar calendar, EditText editText)
	{
		this.fragment = fragment;
		this.element = element;
		this.calendar = calendar;
		clubGroupEditText = editText;
	}
}
