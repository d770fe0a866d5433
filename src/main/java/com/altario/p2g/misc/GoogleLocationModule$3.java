package com.altario.p2g.misc;

import android.content.DialogInterface;

/**
 * Negative button of the location-disabled dialog. It tells the dialog listener the request was
 * declined.
 */
class GoogleLocationModule$3
implements android.content.DialogInterface.OnClickListener
{

    final GoogleLocationModule module;

    public void onClick(DialogInterface dialog, int which)
    {
        module.onProviderDialogCancelled();
    }

    GoogleLocationModule$3(GoogleLocationModule locationmodule)
    {
        super();
        module = locationmodule;
    }
}
