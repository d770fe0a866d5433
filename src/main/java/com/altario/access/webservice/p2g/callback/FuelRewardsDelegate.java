/*
 * Told of a fetched fuel reward, or that the fetch failed.
 */
package com.altario.access.webservice.p2g.callback;

import com.altario.CircularData.p2g.data.FuelReward;

public interface FuelRewardsDelegate {
    void onSuccess(FuelReward fuelReward);

    void onFuelRewardsError();
}
