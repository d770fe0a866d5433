/*
 * Callback for the outcome of a location request: a location on success, or a failure without
 * detail.
 */
package com.altario.p2g.misc;

import android.location.Location;

public interface LocationModule$GetLocationListener
{

    void onLocationReceived(Location location);

    void onLocationFailed();
}
