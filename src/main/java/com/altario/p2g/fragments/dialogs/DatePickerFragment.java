/*
 * Wraps a DatePickerDialog whose selectable range is a window of days counted from the current
 * time. Before the dialog is created, the caller must call setInitialDate and setDateSetListener
 * and pass arguments with the int keys "FloorLimit" and "CeilingLimit"; the chosen date goes to
 * that listener. On API 11 and later the platform picker enforces the limits, while on older
 * devices a subclass moves choices outside the window back.
 */
package com.altario.p2g.fragments.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePickerFragment extends DialogFragment {

	/**
	 * Read only in onCreateDialog, so it must be set before the dialog is created.
	 */
	private Calendar initialDate;
	private DatePickerDialog.OnDateSetListener dateSetListener;

	public void setDateSetListener (DatePickerDialog.OnDateSetListener listener) {
		this.dateSetListener = listener;
	}

	public void setInitialDate (Calendar initialDate) {
		this.initialDate = initialDate;
	}

	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) {
		Bundle args = getArguments ();
		// Both limits are offsets in days from now, and a negative floor puts the minimum date in
		// the past; a missing key reads as 0.
		int floorLimit = args.getInt ("FloorLimit");
		int ceilingLimit = args.getInt ("CeilingLimit");
		// Use the initial date as the default date in the picker
		final int year = initialDate.get (Calendar.YEAR);
		final int month = initialDate.get (Calendar.MONTH);
		int day = initialDate.get (Calendar.DAY_OF_MONTH);
		// Create a dialog with min and max date limits
		DatePickerDialog dialog = null;
		// This is 86,400,000 ms. The L suffix makes ceilingLimit * millisecondsPerDay a long
		// product, so 30 days gives 2,592,000,000 without int overflow.
		long millisecondsPerDay = 24 * 60 * 60 * 1000L;
		final Calendar maxDate = new GregorianCalendar ();
		// Both limits keep the current time of day, so a ceiling of 7 means exactly seven days
		// from this moment.
		maxDate.setTimeInMillis (maxDate.getTimeInMillis () + ceilingLimit * millisecondsPerDay);
		final Calendar minDate = new GregorianCalendar ();
		minDate.setTimeInMillis (minDate.getTimeInMillis () + floorLimit * millisecondsPerDay);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dialog = new DatePickerDialog (getActivity () , dateSetListener, year, month, day);
			DatePicker picker = dialog.getDatePicker ();
			picker.setMinDate (minDate.getTimeInMillis ());
			picker.setMaxDate (maxDate.getTimeInMillis ());
		} else {
			// Create our own picker with limits/if this device is running earlier than 3.0
			int actualYear = year;
			int actualMonth = month;
			int actualDay = day;
			// The older picker has no max-date setter, so an initial date beyond the ceiling opens
			// the picker at maxDate instead.
			if (initialDate.after (maxDate)) {
				actualYear = maxDate.get (Calendar.YEAR);
				actualMonth = maxDate.get (Calendar.MONTH);
				actualDay = maxDate.get (Calendar.DAY_OF_MONTH);
			}

			dialog = new DatePickerDialog (getActivity (), dateSetListener, actualYear, actualMonth, actualDay) {

				@Override
				public void onDateChanged (DatePicker view, int selectedYear, int selectedMonthOfYear, int selectedDayOfMonth) {
					Calendar selectedDate = new GregorianCalendar (selectedYear, selectedMonthOfYear, selectedDayOfMonth);
					// A date outside the window on either side moves the view to maxDate.
					if (selectedDate.after (maxDate) || selectedDate.before (minDate)) {
						// Reset the view to the latest allowed date
						view.updateDate (maxDate.get (Calendar.YEAR), maxDate.get (Calendar.MONTH), maxDate.get (Calendar.DAY_OF_MONTH));
					}
				}
			};
		}
		return dialog;
	}
}
