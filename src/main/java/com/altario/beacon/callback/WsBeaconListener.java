/*
 * Callback for a fetched store beacon; fromCache tells whether it was reused.
 */
package com.altario.beacon.callback;

import com.altario.beacon.model.Beacon;

public interface WsBeaconListener {
    void onBeaconReceived(Beacon response, boolean fromCache);
}
