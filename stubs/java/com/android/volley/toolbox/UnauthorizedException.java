// Stand-in: Volley publishes no UnauthorizedException; the app only tests a VolleyError's cause against it.
package com.android.volley.toolbox;

public class UnauthorizedException extends Exception {

    public UnauthorizedException(String message) {
        super(message);
    }
}
