package com.altario.s2g.activities;

import android.content.DialogInterface;

/**
 * Alert button listener that reports whether the positive button was pressed.
 */
public class CustomDialog {

	public static abstract class OnButtonClickListener implements DialogInterface.OnClickListener {

		public abstract void onClick(boolean isPositive);

		@Override
		public void onClick(DialogInterface dialog, int which) {
			onClick(which == DialogInterface.BUTTON_POSITIVE);
		}
	}
}
