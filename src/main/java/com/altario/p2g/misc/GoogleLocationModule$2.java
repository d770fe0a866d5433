package com.altario.p2g.misc;

import java.util.TimerTask;

/**
 * Fires after 30 seconds on the Timer's background thread. It stops updates there and hands the UI
 * work to the UI thread.
 */
class GoogleLocationModule$2 extends TimerTask
{

    final GoogleLocationModule module;

    public void run()
    {
        module.apiClient.stopLocationUpdates(module);
        // Nothing is posted when m() returns null.
        if (module.getActivity() != null)
        {
            module.getActivity().runOnUiThread(new GoogleLocationModule$2$1(this));
        }
    }

    GoogleLocationModule$2(GoogleLocationModule locationmodule)
    {
        super();
        module = locationmodule;
    }
}
