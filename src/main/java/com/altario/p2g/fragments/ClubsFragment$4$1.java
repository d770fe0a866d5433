package com.altario.p2g.fragments;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;

/**
 * Writes the picked date into the shared calendar, the field and the element's hint (the value sent).
 */
class ClubsFragment$4$1 implements DatePickerDialog.OnDateSetListener
{
	final ClubsFragment$4 listener;

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day)
	{
		listener.calendar.set(year, month, day);
		String date = new SimpleDateFormat("yyyy-MM-dd").format(listener.calendar.getTime());
		listener.element.setHint(date);
		listener.clubGroupEditText.setText(date);
	}

	ClubsFragment$4$1(ClubsFragment$4 listener)
	{
		this.listener = listener;
	}
}
