/*
 * Headless support Fragment that gets one device location through Google Play services and reports
 * it to a listener. A host fragment calls attach, which adds or reuses the instance in its child
 * fragment manager, and then calls start. start checks Play services and the location-provider
 * setting, shows a progress dialog and connects the injected client. onConnected uses the last
 * known location or requests updates, guarded by a 30-second Timer that reports failure on the UI
 * thread. onStart and onStop register and unregister the client's callbacks, and onResume runs a
 * failure task queued after returning from the settings screen.
 */
package com.altario.p2g.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.altario.AlbertsonsMarketCircular.R;
import com.altario.common.MWGApp;
import com.altario.p2g.business.GoogleLocationAPIClient;
import com.altario.p2g.fragments.dialogs.GenericDialogFragment;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;

import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

public class GoogleLocationModule extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, LocationModule
{
    /**
     * Every connect, disconnect and update call goes through this client; it is set in the
     * constructor through the app component and again by the members injector.
     */
    @Inject GoogleLocationAPIClient apiClient;

    /**
     * Used as the fragment tag, so repeated attach calls on the same fragment manager find and
     * reuse one instance.
     */
    private static final String FRAGMENT_TAG = GoogleLocationModule.class.getCanonicalName();

    /**
     * Receives success or failure; each attach replaces it, so only the most recent host is
     * notified.
     */
    private LocationModule$GetLocationListener listener;
    private LocationModule$ProviderDisabledDialogListener dialogListener;
    /**
     * Last location delivered, returned by getLocation; null until one arrives, and set back to
     * null by a null update.
     */
    private Location location;
    private AlertDialog providerDialog;
    /**
     * Timer for the 30-second timeout; it is replaced on each connection and cancelled when a
     * location arrives or the fragment stops.
     */
    private Timer timeoutTimer;
    /**
     * Failure task queued by onActivityResult for request 9001 and consumed on the next resume.
     */
    private TimerTask timeoutTask;


    public GoogleLocationModule()
    {
        // Injecting here sets apiClient before any lifecycle callback can use it.
        MWGApp.getComponent().inject(this);
    }

    private boolean isProviderDisabled()
    {
        // A blank list of allowed providers counts as location turned off; getActivity is
        // dereferenced, so the fragment must be attached.
        return DataUtils.isBlank(Settings.Secure.getString(this.getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
    }

    private void showProviderDisabledDialog()
    {
        // The dialog is built once and reused, so repeated start calls with location off do not
        // create new dialogs.
        if (providerDialog == null)
        {
            // It is not cancelable, so the user must choose a button: positive opens settings and
            // negative reports a decline.
            providerDialog = new AlertDialog.Builder(this.getActivity())
                .setMessage(R.string.register_store_alert_requestLocation_message)
                .setTitle(R.string.register_store_alert_requestLocation_title)
                .setPositiveButton(R.string.register_store_alert_requestLocation_positive, new OpenLocationSettingsClickListener(this))
                .setNegativeButton(R.string.register_store_alert_requestLocation_negative, new DeclineLocationClickListener(this))
                .setCancelable(false)
                .create();
        }
        // Skipping show when the dialog is already visible keeps repeated calls from stacking it.
        if (!providerDialog.isShowing())
            providerDialog.show();
    }

    // Runs the task queued when coming back from the location settings screen
    private void cancelTimeout()
    {
        if (timeoutTask != null)
        {
            // run is called directly, so the task executes synchronously on the caller's thread
            // (the UI thread from onResume) instead of being scheduled.
            timeoutTask.run();
            // Clearing the field makes the task fire only once per return from settings.
            timeoutTask = null;
        }
    }

    // Reuses an already attached instance if there is one
    private GoogleLocationModule addToManager(FragmentManager fragmentManager, LocationModule$GetLocationListener listener)
    {
        GoogleLocationModule module = this;
        GoogleLocationModule existing = (GoogleLocationModule)fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (existing == null)
            fragmentManager.beginTransaction().add(this, FRAGMENT_TAG).commit();
        else module = existing;
        // The listener is set on whichever instance is returned, so callers must keep the return
        // value rather than this.
        module.setLocationListener(listener);

        return module;
    }

    protected void notifyLocationFailed()
    {
        if (listener != null)
            listener.onLocationFailed();
    }

    protected void openLocationSettings()
    {
        if (dialogListener != null)
            dialogListener.onOpenLocationSettings();

        // Request code 9001 routes the result to onActivityResult, which queues the failure task;
        // dialogListener is told first.
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 9001);
    }

    protected void onProviderDialogCancelled()
    {
        if (dialogListener != null)
            dialogListener.onLocationRequestDeclined();
    }

    @Override public GoogleLocationModule attach(Fragment fragment)
    {
        // The fragment must implement GetLocationListener, otherwise this cast throws
        // ClassCastException.
        return addToManager(fragment.getChildFragmentManager(), (LocationModule$GetLocationListener) fragment);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            // 9000 is the code given to the Play services error dialog; on RESULT_OK start runs
            // again to retry.
            case 9000:
                if (resultCode == Activity.RESULT_OK)
                    start();
                break;

            case 9001:
                // Executed once the fragment is resumed
                timeoutTask = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        Log.d("Location Updates", "Location retrieval timeout!");
                        ActivityUtil.dismissProgressDialog(GoogleLocationModule.this.getActivity());
                        notifyLocationFailed();
                    }
                };
                break;
        }
    }

    @Override public void onLocationChanged(Location location)
    {
        this.location = location;

        Log.d("Location Updates", "Location has changed!");

        // The timer is cancelled before notifying, so the timeout task cannot also report failure
        // for this attempt.
        DataUtils.cancelTimer(timeoutTimer);
        if (location != null)
            notifyLocationReceived(location);
        else notifyLocationFailed();
    }

    @Override public void onConnected(Bundle dataBundle)
    {
        Log.d("Location Updates", "Location client connected!");

        // Cancelling any earlier timer keeps a single timeout live per connection.
        DataUtils.cancelTimer(timeoutTimer);
        timeoutTimer = new Timer();
        // Give up when no location arrives within 30 seconds
        timeoutTimer.schedule(new LocationTimeoutTask(this), 30000L);

        // A cached last location answers at once; updates are requested only when there is none.
        location = apiClient.getLastLocation();
        if (location != null)
        {
            DataUtils.cancelTimer(timeoutTimer);
            notifyLocationReceived(location);
        }
        else apiClient.requestLocationUpdates(this);
    }

    @Override public void onConnectionFailed(ConnectionResult cause)
    {
        // After detaching, getActivity is null and the failure goes unreported.
        if (getActivity() != null)
        {
            ActivityUtil.dismissProgressDialog(getActivity());
            Log.d("Location Updates", "Location client connection failed!");
            notifyLocationFailed();
        }
    }

    public void setLocationListener(LocationModule$GetLocationListener listener)
    {
        this.listener = listener;
    }

    @Override public void setDialogListener(LocationModule$ProviderDisabledDialogListener dialogListener)
    {
        this.dialogListener = dialogListener;
    }

    @Override public boolean start()
    {
        boolean result = false;
        int gpsStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getActivity());
        if (gpsStatus == ConnectionResult.SUCCESS)
        {
            // Dropping any live or pending connection makes connect below start a fresh attempt,
            // with a fresh onConnected.
            if (apiClient.isConnected() || apiClient.isConnecting())
                apiClient.disconnect();

            // With location off, no connection is made: the dialog is shown and false is returned.
            if (!isProviderDisabled())
            {
                ActivityUtil.showProgressDialog(this.getActivity());
                apiClient.connect();
                // True only means a connection attempt began; the location arrives later through
                // the listener.
                result = true;
            }
            else showProviderDisabledDialog();
        }
        else
        {
            // Code 9000 links the error dialog's result to onActivityResult; getErrorDialog
            // returns null for statuses it cannot resolve, in which case a plain alert is used.
            Dialog gmsDialog = GooglePlayServicesUtil.getErrorDialog(gpsStatus, this.getActivity(), 9000);
            GenericDialogFragment dialog = new GenericDialogFragment();
            if (gmsDialog != null)
                dialog.setDialog(gmsDialog);
            else
            {
                AlertDialog devicesAlert = new AlertDialog.Builder(this.getActivity())
                    .setMessage("Google Play Services are not installed on this device\nor might not be available at this time!")
                    .setPositiveButton(getString(R.string.alert_ok), null)
                    .create();

                dialog.setDialog(devicesAlert);
            }

            dialog.show(getActivity().getSupportFragmentManager(), "Location Updates");

            // No connection will follow, so any progress dialog is cleared here.
            ActivityUtil.dismissProgressDialog(this.getActivity());
        }

        return result;
    }

    @Override public void stop()
    {
        // The timer is cancelled only when stopLocationUpdates returns true; otherwise the timeout
        // can still fire.
        if (apiClient.stopLocationUpdates(this))
            DataUtils.cancelTimer(timeoutTimer);
    }

    protected void notifyLocationReceived(Location location)
    {
        this.location = location;
        if (listener != null)
            listener.onLocationReceived(location);
    }

    @Override public Location getLocation()
    { return location; }

    /**
     * This only dismisses the progress dialog: no failure is reported and the timeout timer keeps
     * running.
     */
    @Override public void onConnectionSuspended(int i)
    {
        if (getActivity() != null)
        {
            ActivityUtil.dismissProgressDialog(getActivity());
            Log.d("Location Updates", "Location client disconnected!");
        }
    }

    @Override public void onStart()
    {
        super.onStart();
        // Registers this fragment for connection and failure callbacks each time it starts; onStop
        // undoes this.
        apiClient.initClient(this.getActivity(), this, this);
    }

    @Override public void onStop()
    {
        // Callbacks are unregistered before updates and the timer are stopped, so none arrive
        // after the fragment stops.
        apiClient.unregisterCallbacks(this, this);
        apiClient.stopLocationUpdates(this);

        DataUtils.cancelTimer(timeoutTimer);

        super.onStop();
    }

    @Override public void onResume()
    {
        super.onResume();
        cancelTimeout();
    }

    /**
     * Scheduled by onConnected; it fires when no location has come within the timeout.
     */
    private static class LocationTimeoutTask extends TimerTask
    {

        final GoogleLocationModule module;

        public void run()
        {
            // This runs on the Timer's background thread: updates are stopped here and the UI work
            // is posted to the main thread.
            module.apiClient.stopLocationUpdates(module);
            if (module.getActivity() != null)
            {
                // When the fragment is detached nothing is posted, so the failure is not reported.
                module.getActivity().runOnUiThread(new TimeoutFailureNotifier(this));
            }
        }

        LocationTimeoutTask(GoogleLocationModule locationmodule)
        {
            super();
            module = locationmodule;
        }

        /**
         * Posted to the UI thread so that dismissing the dialog and calling the listener happen
         * there.
         */
        private static class TimeoutFailureNotifier
        implements Runnable
        {

            final LocationTimeoutTask timeoutTask;

            public void run()
            {
                Log.d("Location Updates", "Location retrieval timeout!");
                ActivityUtil.dismissProgressDialog(timeoutTask.module.getActivity());
                timeoutTask.module.notifyLocationFailed();
            }

            TimeoutFailureNotifier(LocationTimeoutTask task)
            {
                timeoutTask = task;
            }
        }
    }

    /**
     * Negative button of the provider dialog; it forwards to onProviderDialogCancelled.
     */
    private static class DeclineLocationClickListener
    implements android.content.DialogInterface.OnClickListener
    {

        final GoogleLocationModule module;

        public void onClick(DialogInterface dialog, int which)
        {
            module.onProviderDialogCancelled();
        }

        DeclineLocationClickListener(GoogleLocationModule locationmodule)
        {
            super();
            module = locationmodule;
        }
    }

    /**
     * Positive button of the provider dialog; it forwards to openLocationSettings.
     */
    private static class OpenLocationSettingsClickListener
    implements android.content.DialogInterface.OnClickListener
    {

        final GoogleLocationModule module;

        public void onClick(DialogInterface dialog, int which)
        {
            module.openLocationSettings();
        }

        OpenLocationSettingsClickListener(GoogleLocationModule locationmodule)
        {
            super();
            module = locationmodule;
        }
    }
}
