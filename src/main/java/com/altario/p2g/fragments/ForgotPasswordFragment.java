/*
 * Lets the user request password recovery by email. On submit, onClick checks the trimmed address
 * with DisplayUtils.isValidEmail, shows a progress dialog and calls
 * UserManager.fetchStoreGroupAddress. Invalid input gets an alert instead. The fragment reacts to
 * forgot-password success and failure broadcasts through two receivers, which exist only between
 * onResume and onPause. Success clears the field and navigates back. Failure shows a not-found or
 * a generic connection alert.
 */
package com.altario.p2g.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.common.fragments.BaseFragment;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.UserManager;
import com.altario.util.ActivityUtil;
import com.altario.util.DisplayUtils;

public class ForgotPasswordFragment extends BaseFragment implements View.OnClickListener 
{
	/**
	 * Both receivers are built lazily on the first resume and then reused across later
	 * pause/resume cycles; they stay null until then.
	 */
	protected BroadcastReceiver successReceiver;
	protected BroadcastReceiver errorReceiver;
	
	private IntentFilter successFilter;
	private IntentFilter errorFilter;

	/**
	 * Assigned in onViewCreated and read by onClick and the success receiver, so those paths rely
	 * on the view already having been created.
	 */
	EditText emailEditText;

	/**
	 * Counterpart of registerReceivers, run from onPause so no alert is raised while this fragment
	 * is not resumed.
	 */
	private void unregisterReceivers() {
		ActivityUtil.unregisterActivityReceiver(this.getActivity(), successReceiver);
		ActivityUtil.unregisterActivityReceiver(this.getActivity(), errorReceiver);
	}
	
	/**
	 * Factory that returns a new instance with no arguments; it sets no state and no title.
	 */
	public static ForgotPasswordFragment updateActionBarTitle() {
		return new ForgotPasswordFragment();
	}

	/**
	 * Register the broadcast receivers.
	 */
	private void registerReceivers() {

		// The null checks keep the same receiver and filter objects across resumes, so the
		// instances unregistered in onPause are the ones registered here.
		if (successReceiver == null)
			successReceiver =  new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {

					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
					alertBuilder.setMessage(R.string.recovery_successAlert_message);
					alertBuilder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Reset the email field.
							emailEditText.setText("");
							ActivityUtil.dismissDialog(getActivity());

							// Once the user confirms, the screen is left through the activity's
							// back navigation.
							getActivity().onBackPressed();
						}
					});

					AlertDialog confirmationAlert = alertBuilder.create();

					confirmationAlert.show();
				
			}
		};
			
		if (successFilter == null)
			successFilter = new IntentFilter(
					BusinessConstants.ACTION_FORGOT_PASSWORD_SUCCESS);
		
		if (errorReceiver == null)
			errorReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// A missing extra gives -1, which falls to the generic connection-error branch;
				// only 404 gets the email-not-found message.
				int errorCode = intent.getIntExtra("ExtraErrorCode",-1);

				if (errorCode == 404) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
					alertBuilder.setMessage(R.string.message_recoverEmailNotFound);
					alertBuilder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ActivityUtil.dismissDialog(getActivity());
						}
					});

					AlertDialog updateInfoAlert = alertBuilder.create();
					updateInfoAlert.show();
				}
				else {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
					alertBuilder.setMessage(R.string.message_genericConnectionError);
					alertBuilder.setPositiveButton(R.string.alert_retry,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {						
							ActivityUtil.dismissDialog(getActivity());
						}
					});
					alertBuilder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {	
							ActivityUtil.dismissDialog(getActivity());
						}
					});

					AlertDialog updateInfoAlert = alertBuilder.create();
					updateInfoAlert.show();
				}
			}
		};
		
		if (errorFilter == null)
			errorFilter = new IntentFilter(
					BusinessConstants.ACTION_FORGOT_PASSWORD_FAILURE);

		// Registration is on the host activity, so the action strings must match exactly what the
		// sender broadcasts.
		getActivity().registerReceiver(successReceiver,successFilter);
		getActivity().registerReceiver(errorReceiver,errorFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.common_forgot_password_screen, container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		emailEditText = (EditText)view.findViewById(R.id.forgotPassword_email_editText);
		Button submitButton = (Button)view.findViewById(R.id.forgotPassword_submitForgotPassword_button);
		submitButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.forgotPassword_submitForgotPassword_button:
				if (DisplayUtils.isValidEmail(emailEditText.getText().toString().trim())) {

					ActivityUtil.showProgressDialog(getActivity());
					
					// No result comes back from this call; the screen reacts only through the
					// receivers registered in onResume.
					UserManager.getInstance()
							.fetchStoreGroupAddress(
									emailEditText.getText().toString().trim());
				} else {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
					alertBuilder.setMessage(R.string.message_emailInvalid);
					// A null listener means OK just closes the alert, and the field keeps its text
					// so the user can correct it.
					alertBuilder.setPositiveButton(R.string.alert_ok, null);
	
					AlertDialog invalidEmailAlert = alertBuilder.create();
					invalidEmailAlert.show();
				}
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering on every resume and unregistering on every pause keeps the two calls
		// balanced.
		registerReceivers();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceivers();
	}
}
