// Stand-in for Play services' Api: names a service a GoogleApiClient is built for.
package com.google.android.gms.common.api;

public final class Api {
    final String name;

    public Api(String name) {
        this.name = name;
    }
}
