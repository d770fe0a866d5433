// Stand-in for Play services' GooglePlayServicesNotAvailableException.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Play services not available: " + errorCode);
        this.errorCode = errorCode;
    }
}
