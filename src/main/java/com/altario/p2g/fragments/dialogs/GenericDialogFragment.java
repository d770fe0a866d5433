package com.altario.p2g.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A wrapper for setting a DialogFragment from a Dialog instance
 */
public class GenericDialogFragment extends DialogFragment {
	
	private Dialog dialog = null;

	public void setDialog (Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) {
		// Returns whatever setDialog supplied; null if setDialog was not called on this instance.
		return dialog;
	}
}
