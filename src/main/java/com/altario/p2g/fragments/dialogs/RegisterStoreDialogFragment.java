/*
 * Asks the user to confirm a store, either one passed in through setStore or, when none is set,
 * the currently selected store, and reports the result to the fragment set as target. onResume
 * fills the header, the name text and the button labels depending on whether a store was passed,
 * and it also takes the target fragment as the navigation callback, throwing if the target does
 * not implement StoreDialogNavigationCallback. onClick uses that callback, so clicks are handled
 * only after onResume has run. Confirming a passed store selects it through StoreManager and logs
 * an analytics event.
 */
package com.altario.p2g.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Store;
import com.altario.logging.Logger;
import com.altario.p2g.business.StoreManager;

import java.util.HashMap;

public class RegisterStoreDialogFragment extends DialogFragment implements View.OnClickListener {

	private ImageView closeButton;
	private Button topButton;
	private Button bottomButton;
	private TextView storeNameHeader;
	private TextView storeNameText;
	/**
	 * The store offered for confirmation; when it is null the dialog shows the current store
	 * instead.
	 */
	private Store store;

	/**
	 * Assigned in onResume from the target fragment, not in onCreateDialog.
	 */
	private StoreDialogNavigationCallback navigationCallback;

	public void setStore (Store store) {
		this.store = store;
	}

	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder (getActivity ())
		.setInverseBackgroundForced (Build.VERSION.SDK_INT < 11);
		View dialogView  = getActivity ().getLayoutInflater ().inflate (R.layout.common_register_store_dialog, null);
		builder.setView (dialogView);
		storeNameHeader = (TextView) dialogView.findViewById (R.id.register_store_dialog_store_name_header);
		storeNameText = (TextView) dialogView.findViewById (R.id.register_store_dialog_store_name);
		topButton = (Button) dialogView.findViewById (R.id.register_store_dialog_button_top);
		bottomButton = (Button) dialogView.findViewById (R.id.register_store_dialog_button_bottom);
		closeButton = (ImageView) dialogView.findViewById (R.id.register_store_dialog_close_button);

		topButton.setOnClickListener (this);
		bottomButton.setOnClickListener (this);
		closeButton.setOnClickListener (this);

		// Create the AlertDialog object and return it
		return builder.create ();
	}

	
	@Override
	public void onClick (View view) {
		if (view == topButton) {
			// With no passed store, the top button keeps its layout label and asks the target to
			// open the store change.
			if( store == null) {
				navigationCallback.onChangeStoreRequested();
				dismiss();
			} else {
			Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
				put("KeyEventCategory", "Register");
				put("KeyEventAction", "Set As My Store");
				put("KeyEventLabel", "");
				put("KeyEventValue", -1);
			}});
			// The store is selected before the target is notified, so the callback already sees it
			// as the current store.
			StoreManager.getInstance().selectStore (store);
			navigationCallback.onStoreRegistered();
			// Close this dialog
			dismiss ();
			// Cleared after dismissing, so any later use of this instance treats it as having no
			// passed store.
			store = null;
			}
		} else if (view == bottomButton) {
			// With no passed store, the bottom button only closes the dialog.
			if(store == null) {
				dismiss();
			} else {
				Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
					put("KeyEventCategory", "Register");
					put("KeyEventAction", "Different Store");
					put("KeyEventLabel", "");
					put("KeyEventValue", -1);
				}});
				// The found store is not selected here; the target is only asked to let the user
				// choose another.
				navigationCallback.onChangeStoreRequested();
				dismiss();
			}
		} else if (view == closeButton) {
			dismiss ();
		}
	}

	@Override
	public void onResume () {
		super.onResume ();
		String storeName;
		if (store != null) {
			// Name and phone are joined by one space, for example "Main St 555-0100".
			storeName = store.getName () + " " + store.getPhone ();
			storeNameHeader.setText (getString (R.string.register_store_dialog_foundStore));
			storeNameText.setText (storeName);
			topButton.setText (R.string.register_store_dialog_foundStore_button_text);
			bottomButton.setText (R.string.register_store_dialog_changeFoundStore_button_text);
		} else {
			// A current store must already be set, because its name and phone are read directly.
			storeName = StoreManager.getInstance ().getCurrentStore ().getName ()
					+ " " + StoreManager.getInstance ().getCurrentStore ().getPhone ();
			storeNameHeader.setText (getString (R.string.register_store_dialog_currentStore_info));
			storeNameText.setText (storeName);
		}
		// Configure the callback for listening on navigation events
		if (getTargetFragment() instanceof StoreDialogNavigationCallback) {
			navigationCallback = (StoreDialogNavigationCallback) getTargetFragment();
		} else {
			// Checked on each resume, so a missing or wrong setTargetFragment fails as soon as the
			// dialog appears, before any click uses the callback.
			throw new IllegalStateException ("Make sure to use setTargetFragment with fragment that implements StoreDialogNavigationCallback");
		}
	}

	/**
	 * Interface for receiving information about user's desire to change their stores
	 * and to signal that the new store was successfully registered
	 */
	public static interface StoreDialogNavigationCallback {
		/**
		 * Called after the passed store has been selected through StoreManager.
		 */
		void onStoreRegistered ();
		/**
		 * Called from the top button when no store was passed, or from the bottom button when one
		 * was.
		 */
		void onChangeStoreRequested ();
	}
}
