// Stand-in for Play services' GooglePlayServicesRepairableException.
package com.google.android.gms.common;

import android.content.Intent;

/**
 * Drops the status code and intent, which the real exception keeps and returns.
 */
public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(int connectionStatusCode, String msg, Intent intent) {
        super(msg);
    }
}
