/*
 * Shows a rate-the-app prompt with three buttons and saves the user's choice as boolean flags in
 * the private "RATE_APP" preferences, where other code can check them before prompting again.
 * onCreateDialog inflates the layout and sends all three buttons to the single onClick, which
 * tells them apart by reference, writes a flag, logs an analytics event and dismisses. onResume
 * logs a page view and an audience-data event each time the dialog becomes visible.
 */
package com.altario.p2g.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.webservice.WebServiceManager;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.util.BrowserUtils;

import java.util.HashMap;

public class AppRatingDialogFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Kept as fields so onClick can identify the clicked view by identity; they are set in
	 * onCreateDialog and are null before the dialog is built.
	 */
	private Button rateButton;
	private Button rateLaterButton;
	private Button noRateButton;

	public static AppRatingDialogFragment newInstance () {
		return new AppRatingDialogFragment ();
	}
	
	/**
	 * Shows a separate alert that cannot be cancelled; its OK button dismisses this fragment, not
	 * only the alert.
	 */
	private void showMessageDialog (String message) {
		new AlertDialog.Builder (getActivity ())
				.setMessage (message)
				.setPositiveButton (R.string.alert_ok, new DialogInterface.OnClickListener () {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						dismiss ();
					}
				})
				.setCancelable (false)
				.create ().show ();
	}


	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder (getActivity ())
		.setInverseBackgroundForced (Build.VERSION.SDK_INT < 11);
		
		View dialogView = getActivity ().getLayoutInflater ().inflate (R.layout.common_rate_app_dialog, null);
		builder.setView (dialogView);

		rateButton = (Button) dialogView.findViewById (R.id.rate);
		rateLaterButton = (Button) dialogView.findViewById (R.id.rate_later);
		noRateButton = (Button) dialogView.findViewById (R.id.no_rate);

		rateButton.setOnClickListener (this);
		rateLaterButton.setOnClickListener (this);
		noRateButton.setOnClickListener (this);

		// Create the AlertDialog object and return it
		return builder.create ();
	}


	
	@Override
	public void onClick (View v) {
		// Every branch writes to this one editor, and the single apply at the end saves whatever
		// flag the branch set, in the background, or nothing if it set none.
		SharedPreferences prefs = getActivity ().getSharedPreferences ("RATE_APP", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit ();
		if (v == rateButton) {
			if (WebServiceManager.isNetworkAvailable ()) {
				try {
					// PREF_NO_RATING is set only if the store page opened without throwing; if no
					// activity can handle it, the stack trace is printed and no flag is written,
					// but the analytics event below is still logged.
					BrowserUtils.openAppStorePage (getActivity (), getActivity ().getPackageName ());
					editor.putBoolean ("PREF_NO_RATING", true);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace ();
				}
				
				Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
					put("KeyEventCategory", "Rating Popup");
					put("KeyEventAction", "rate app");
					put("KeyEventLabel", "");
					put("KeyEventValue", -1);
				}});
				
			} else {

				// When offline, no flag is written, so the saved prompt state stays as it was;
				// this fragment is still dismissed at the end of onClick.
				showMessageDialog (getString (R.string.rate_app_message_connectionError));
			}
		} else if (v == rateLaterButton) {
			// Remind-later sets only its own flag and leaves PREF_NO_RATING as it was.
			editor.putBoolean ("PREF_REMIND_LATER", true);
						
			Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
				put("KeyEventCategory", "Rating Popup");
				put("KeyEventAction", "Remind me");
				put("KeyEventLabel", "");
				put("KeyEventValue", -1);
			}});
			
		} else if (v == noRateButton) {
			editor.putBoolean ("PREF_NO_RATING", true);
			
			Logger.getInstance().logAnalytics(new HashMap<String, Object>() {{
				put("KeyEventCategory", "Rating Popup");
				put("KeyEventAction", "No thanks");
				put("KeyEventLabel", "");
				put("KeyEventValue", -1);
			}});
		}

		// Reached after every click, so the dialog closes whichever button was pressed.
		editor.apply ();
		dismiss ();
	}

	@Override
	public void onResume() {
		// Runs before super.onResume on each resume, so a dialog that is resumed again logs its
		// page view again.
		Logger.getInstance().logPageView("/planning/ratemyapp/");
		
		Logger.getInstance().logData(new HashMap<String, Object>() {{
			put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
			put("KeyLotameScreenName", "/planning/ratemyapp/");
			put("KeyLotameChainId", ConfigurationManager.getInstance().getRetailerSetting("ChainID"));
		}});
		
		super.onResume();
	}
	
}
