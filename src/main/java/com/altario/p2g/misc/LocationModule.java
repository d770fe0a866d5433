/*
 * Contract for a location source that a fragment attaches to, starts and stops, and that keeps the
 * last location for getLocation; attach returns the concrete GoogleLocationModule.
 */
package com.altario.p2g.misc;

import android.location.Location;
import android.support.v4.app.Fragment;

public interface LocationModule
{

    GoogleLocationModule attach(Fragment fragment);

    Location getLocation();

    void setDialogListener(LocationModule$ProviderDisabledDialogListener provider);

    boolean start();

    void stop();
}
