package com.altario.p2g.misc;

import android.content.DialogInterface;

/**
 * Positive button of the location-disabled dialog. It opens the system location settings.
 */
class GoogleLocationModule$4
implements android.content.DialogInterface.OnClickListener
{

    final GoogleLocationModule module;

    public void onClick(DialogInterface dialog, int which)
    {
        module.openLocationSettings();
    }

    GoogleLocationModule$4(GoogleLocationModule locationmodule)
    {
        super();
        module = locationmodule;
    }
}
