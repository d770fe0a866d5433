/*
 * Base for sign-in and registration screens; the host activity must implement
 * AuthenticationCallback, which receives the club-loading results. fetchClubs either asks
 * UserManager for the store clubs, with this fragment as the delegate whose success or error
 * method then fires, or reports that none are available when the clubs flag is off. The error
 * helpers dismiss the current dialog, log the user out and show a non-cancelable alert. Injection
 * runs in onActivityCreated, before onStart registers the bus.
 */
package com.altario.p2g.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import butterknife.ButterKnife;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.common.MWGApp;
import com.altario.common.fragments.BaseFragment;
import com.altario.logging.Logger;
import com.altario.p2g.business.UserManager;
import com.altario.p2g.business.callbacks.ClubsGetDelegate;
import com.altario.util.ActivityUtil;
import com.altario.util.Bus;
import com.altario.util.DataUtils;

public abstract class AuthenticationBaseFragment extends BaseFragment implements ClubsGetDelegate {
    /**
     * Set by injection in onActivityCreated; registered from onStart until onStop.
     */
    Bus bus;
    AuthenticationCallback callback;

    /**
     * In this class, only onClubsLoaded and onNoClubsAvailable are called.
     */
    public interface AuthenticationCallback {
        public void onClubsLoaded();
        public void onNoClubsAvailable();
        public void onLoginComplete();
        public void onRegistrationComplete();
        public void onSignInComplete();
    }

    private void showClubsConnectionError() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.clubs_get_connection_error))
                .setPositiveButton(R.string.alert_ok, null)
                .setCancelable(false).create().show();
    }

    protected void showConnectionError() {
        ActivityUtil.dismissDialog(getActivity());
        UserManager.getInstance().logout();
        new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setMessage(getString(R.string.message_connectionError))
                .setPositiveButton(getString(R.string.alert_ok), null)
                .create().show();

    }

    /**
     * Fails fast with IllegalStateException when the activity lacks the interface, so callback is
     * non-null once attached.
     */
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof AuthenticationCallback){
            callback = (AuthenticationCallback) activity;
        }else{
            throw new IllegalStateException("Must be attached to an Activity that implements AuthenticationCallback");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.inject(this, view);
    }

    protected void logRegistrationEvent(String eventName,String regMethod){
        Bundle params = new Bundle();

        // The registration method is added only when it is non-empty; otherwise the event is
        // logged with an empty bundle.
        if(!TextUtils.isEmpty(regMethod))
        {
            params.putString("fb_registration_method",regMethod);
        }

        Logger.getInstance().getFacebookLogger().logEvent(getActivity(),eventName,params);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MWGApp.getComponent().inject(this);
    }

    protected void showErrorAlert(String alertMessage){
        ActivityUtil.dismissDialog(getActivity());
        // A blank message falls back to the generic update-user text.
        if(DataUtils.isBlank(alertMessage)){
            alertMessage = getString(R.string.signInAlert_updateUser);
        }
        UserManager.getInstance().logout();
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setMessage(alertMessage)
                .setPositiveButton(R.string.alert_ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected void fetchClubs() {
        // When the retailer turns off the ClubsEnabled flag, no request is made and the callback
        // is told directly that no clubs are available.
        boolean clubSelectionEnabled = ConfigurationManager.getInstance().getAppFlag
                ("ClubsEnabled");
        if (clubSelectionEnabled) {
            UserManager.getInstance().fetchStoreClubs(this, false);
        } else {
            callback.onNoClubsAvailable();
        }
    }

    @Override public void onStart() {
        super.onStart();
        bus.register(this);
    }

    /**
     * Unregisters before super.onStop, the reverse of registering after super.onStart.
     */
    @Override public void onStop() {
        bus.unregister(this);
        super.onStop();
    }

    /**
     * A failed club fetch logs the user out and closes any open dialog before showing the
     * clubs-specific alert.
     */
    @Override public void handleGetClubsError(ErrorMessage error) {
        UserManager.getInstance().logout();
        ActivityUtil.dismissDialog(getActivity());
        showClubsConnectionError();
    }

    @Override public void handleGetClubsSuccess() {
        this.callback.onClubsLoaded();
    }
}
