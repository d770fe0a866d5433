/*
 * Asks an already known user to re-enter the password: the email is filled from stored preferences
 * and locked, and the submit button calls attemptSignIn. That method takes one of two paths. If
 * the web service manager holds a last request, it refreshes the session with this fragment as the
 * callback, and the result arrives in onTokenReceived or handleError. Otherwise it registers two
 * broadcast receivers and starts token authentication, and the result arrives as a success or
 * failure broadcast. On success, either path dismisses the progress dialog, marks authentication
 * as pending and finishes the activity with a slide animation; on failure, either path shows a
 * dialog that offers retry unless the error code is 404.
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

import com.android.volley.VolleyError;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import java.util.HashMap;
import java.util.Map;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.SessionConfig;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.s2g.callback.AuthorizationTokenPOSTDelegate;
import com.altario.logging.Logger;
import com.altario.logging.LoggerEventId;
import com.altario.p2g.business.SignInManager;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.ServicesApiEntryManager;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;

public class SessionSignInFragmentFragment extends SignInFragment implements AuthorizationTokenPOSTDelegate {
	/**
	 * Marked optional, but onViewCreated and attemptSignIn use emailEditText and passwordEditText
	 * without null checks, so the layout must contain both.
	 */
	@InjectView(R.id.signin_email_editText) @Optional EditText emailEditText;
	@InjectView(R.id.signin_password_editText) @Optional EditText passwordEditText;
	@InjectView(R.id.signin_forgotPassword_button) @Optional protected Button forgotPasswordButton;

    /**
     * Created lazily by registerReceivers and reused across retries. Whichever receiver fires
     * first unregisters both, so only the first broadcast of an attempt is acted on.
     */
    BroadcastReceiver successReceiver;
    private IntentFilter successFilter;

    BroadcastReceiver errorReceiver;
    private IntentFilter errorFilter;

    public static SessionSignInFragmentFragment newInstance()
	{
		SessionSignInFragmentFragment fragment = new SessionSignInFragmentFragment();
		return fragment;
	}

	@Override public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.common_sign_in, container, false);
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Cleared when the view appears; both success paths set it back to true.
		ServicesApiEntryManager.getInstance().setAuthenticationPending(false);
		// Lock email field
		emailEditText.setText(DataUtils.getAppPreferences().getString("UserEmail", ""));
		// Half-transparent background plus disabling shows the email as read-only, so the user can
		// change only the password.
		emailEditText.getBackground().setAlpha(128);
		emailEditText.setEnabled(false);

		// Log screen view
		Logger.getInstance()
				.logPageView("/mcom/verifyPassword/SignIn");

		// An anonymous HashMap subclass whose instance initializer fills it once at creation,
		// before it is passed to logData.
		Map logDataParams = new HashMap() {
			{
				put("KeyEventId", LoggerEventId.LOTAME_BROWSE_APP);
				put("KeyLotameScreenName", "/mcom/verifyPassword/SignIn");
				put("KeyLotameChainId", ConfigurationManager.getInstance()
						.getRetailerSetting("ChainID"));
			}};
		Logger.getInstance().logData(logDataParams);

		// The injector requires this button, so it exists here; the retailer flag only controls
		// whether it is shown.
		if(ConfigurationManager.getInstance().getRetailerFlag("FeatureForgotPasswordDisabled"))
		{
			forgotPasswordButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Callback for refreshSession in attemptSignIn; it takes the same steps as the success
	 * receiver.
	 */
	@Override public void onTokenReceived(Map response)
	{
		ActivityUtil.dismissDialog(getActivity());
		ServicesApiEntryManager.getInstance().setAuthenticationPending(true);
		getActivity().finish();
		getActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
	}

	@Override public void handleError(VolleyError volleyError)
	{
		ErrorMessage error = VolleyWebServiceManager.toErrorMessage(volleyError);
		ActivityUtil.dismissDialog(getActivity());

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		// A 404 gets only an OK button. Any other code adds a Retry button, which runs
		// attemptSignIn again, and a Cancel button.
		if(error.getCode() == 404)
		{
			alertBuilder.setPositiveButton(getString(R.string.alert_ok), null);
		}
		else
		{
			alertBuilder.setPositiveButton(getString(R.string.alert_retry), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							attemptSignIn();
						}
					})
					.setNegativeButton(getString(R.string.alert_cancel), null);
		}
		alertBuilder.setMessage(error.getMessage());
		// Not cancelable, so the dialog closes only through its buttons.
		alertBuilder.setCancelable(false);

		AlertDialog dialog = alertBuilder.create();
		dialog.show();
	}

	protected void attemptSignIn() {

		// show a progress dialog while the sign in process takes place
		ActivityUtil.showProgressDialog(getActivity());

        // A non-null last request selects the session refresh path with this fragment as the
        // delegate. A null one, as after onPause clears it, selects the broadcast path, where the
        // receivers are registered before authentication starts so its broadcast can be received.
        if(VolleyWebServiceManager.getInstance().getLastRequest() != null)
        {
            SessionConfig sessionConfig = new SessionConfig.SessionConfigBuilder(emailEditText.getText().toString(),
                    passwordEditText.getText().toString()).build();
            VolleyWebServiceManager.getInstance().refreshSession(this, sessionConfig);
        }
        else
        {

            // register for callbacks
            registerReceivers();

            // attempt to authenticate user
            ServicesApiEntryManager.getInstance().authenticateExistingToken(emailEditText.getText().toString(),
                    passwordEditText.getText().toString());
        }
	}

    @Override
    @OnClick(R.id.signin_submitSignIn_button)
    void onSignInClicked() {
        attemptSignIn();
    }

    @Override
    @OnClick(R.id.signin_forgotPassword_button)
    void forgotPasswordClicked() {
        super.forgotPasswordClicked();
    }

    /**
     * Each call registers both receivers again, so a retry after a failure works even though the
     * failing receiver unregistered them. It also logs an analytics event on every call.
     */
    private void registerReceivers() {

		if (successReceiver == null)
		{
			// Unregisters both receivers before acting, so a failure broadcast for the same
			// attempt is then ignored. After that it takes the same steps as onTokenReceived.
			successReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// unregister for callbacks
					ActivityUtil.unregisterContextReceiver(context, successReceiver);
					ActivityUtil.unregisterContextReceiver(context, errorReceiver);

					ActivityUtil.dismissDialog(getActivity());
					ServicesApiEntryManager.getInstance().setAuthenticationPending(true);
					getActivity().finish();
					getActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
				}
			};
		}

		if (successFilter == null)
		{
			successFilter = new IntentFilter(BusinessConstants.ACTION_AUTHENTICATION_SUCCESS);
		}

		if (errorReceiver == null)
		{
            errorReceiver = new BroadcastReceiver() {
                  @Override
                  public void onReceive(Context context, Intent intent)
                  {
					  // unregister for callbacks
					  ActivityUtil.unregisterContextReceiver(context, successReceiver);
					  ActivityUtil.unregisterContextReceiver(context, errorReceiver);

					  ActivityUtil.dismissDialog(getActivity());
                      // equals(404) autoboxes the literal to Integer, so only an Integer extra
                      // equal to 404 takes the account-not-found branch. In either branch, a
                      // missing error message falls back to a string resource.
                      final ErrorMessage errorMessage = (ErrorMessage) intent.getSerializableExtra("Error Message");
                      if(intent.getExtras().get("Error code").equals(404))
                      {
                          ErrorMessage error = errorMessage;
                          if(error == null)
                          {
                              error = new ErrorMessage();
                              error.setMessage(getString(R.string.message_accountNotFound));
                          }
						  new AlertDialog.Builder(getActivity())
								  .setMessage(error.getMessage())
								  .setCancelable(false)
								  .setPositiveButton(getString(R.string.alert_ok), null)
								  .create()
								  .show();
                      }
                      else
                      {
						  ErrorMessage error = errorMessage;
						  if(error == null)
						  {
							  error = new ErrorMessage();
							  error.setMessage(getString(R.string.message_genericConnectionError));
						  }
						  new AlertDialog.Builder(getActivity())
								  .setMessage(error.getMessage())
								  .setCancelable(false)
								  .setPositiveButton(getString(R.string.alert_retry), new DialogInterface.OnClickListener() {
									  	@Override
									  	public void onClick(DialogInterface dialogInterface, int i)
									  	{
											attemptSignIn();
									  	}
								  })
								  .setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
										// Cancel only closes the dialog and leaves the user on the
										// screen.
										@Override
										public void onClick(DialogInterface dialogInterface, int i)
										{
									  	}
								  })
								  .create()
								  .show();
                      }

                  }

            };

		}

		if (errorFilter == null)
		{
			errorFilter = new IntentFilter(BusinessConstants.ACTION_AUTHENTICATION_FAILURE);
		}

		// register for callbacks
		getActivity().registerReceiver(successReceiver, successFilter);
		getActivity().registerReceiver(errorReceiver, errorFilter);

		Logger.getInstance().logAnalytics(new HashMap() {
				{
					put("KeyEventCategory", "Verify Password");
					put("KeyEventAction", "Sign In");
					put("KeyEventLabel", "");
					put("KeyEventValue", -1);
				}
			});
	}

	@Override public void onPause()
	{
		super.onPause();
		// Clears the signed-in state, queued service calls and last request on pause, so the next
		// attempt after resuming takes the broadcast path.
		SignInManager.getInstance().setLoggedIn(false);
		ServicesApiEntryManager.getInstance().clearPendingCalls();
        VolleyWebServiceManager.getInstance().setLastRequest(null);
	}

	@Override public void onDestroy()
	{
		// registerReceivers creates both receivers together, so a non-null successReceiver means
		// both exist and may still be registered.
		if (successReceiver != null)
		{
			ActivityUtil.unregisterContextReceiver(getActivity(), successReceiver);
			ActivityUtil.unregisterContextReceiver(getActivity(), errorReceiver);
		}
		super.onDestroy();
	}
}
