/*
 * Fetches the fuel reward through the rewards web API, keeps the last successful result in
 * fuelReward, and passes it to the caller's delegate. Failures are logged and reported through a
 * single error callback.
 */
package com.altario.p2g.business;

import com.altario.CircularData.p2g.data.FuelReward;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.p2g.apis.WSManagerRewardsApi;
import com.altario.access.webservice.p2g.callback.FuelRewardsDelegate;
import com.altario.logging.Logger;

/**
 * This class is singleton and holds the FuelReward entity
 */
public class FuelRewardsManager {

    /**
     * Created lazily on first getInstance call, without any locking.
     */
    private static FuelRewardsManager instance;

    /**
     * Only updated on success, so a failed fetch leaves the previous reward in place.
     */
    FuelReward fuelReward;

    private FuelRewardsManager() {
    }

    public static FuelRewardsManager getInstance() {
        if (instance == null)
            instance = new FuelRewardsManager();

        return instance;
    }

    public void fetchFuelRewards(final FuelRewardsDelegate delegate) {
        WSManagerRewardsApi.getInstance().fetchRewards(new WSCompletionHandler() {
            @Override
            public void onComplete(Object object, ErrorMessage errorMessage) {
                if (errorMessage == null) {
                    // The reward is stored before onSuccess runs, so the delegate can read it
                    // through the manager too.
                    fuelReward = (FuelReward) object;
                    delegate.onSuccess(fuelReward);
                } else {
                    int errorCode = errorMessage.getCode();
                    // Each failure is logged with its own text and reported through
                    // onFuelRewardsError.
                    if (errorCode == 400) {
                        // This branch logs before notifying; the others below notify first and log
                        // afterwards.
                        Logger.getInstance().logError("400 Bad request");
                        delegate.onFuelRewardsError();
                    } else {
                        String logError;
                        // 204 here arrives as an error message, not as an empty success.
                        if (errorCode == 204) {
                            logError = "204 No content";
                            delegate.onFuelRewardsError();
                        } else if (errorMessage.getCode() == -1) {
                            logError = "No Internet connection";
                            delegate.onFuelRewardsError();
                        } else {
                            logError = String.format("%d Unexpected response code", errorCode);
                            delegate.onFuelRewardsError();
                        }
                        Logger.getInstance().logError(logError);
                    }
                }
            }
        });
    }

}
