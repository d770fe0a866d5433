/*
 * Volley error listener that sorts failures by HTTP status. A 401 asks the manager to refresh
 * authorization and resend the request; so does an UnauthorizedException cause when there is no
 * response. A 403 is broadcast as a forbidden request, and anything else goes to handleError and,
 * by default, to displayError. setRequestRef must be called before any error arrives, because
 * every authorization path dereferences requestRef.
 */
package com.altario.access.webservice;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.UnauthorizedException;

import java.lang.ref.WeakReference;

import org.apache.http.HttpStatus;

public abstract class VolleyErrorHandler implements Response.ErrorListener {

    /**
     * Held weakly, so get() can return null once the request is collected, and the manager then
     * receives null.
     */
    private WeakReference requestRef;

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        if (volleyError.networkResponse != null) {
            switch (volleyError.networkResponse.statusCode) {
                case HttpStatus.SC_UNAUTHORIZED:
                    // With a null request the refresh still saves the new tokens but has nothing
                    // to resend.
                    VolleyWebServiceManager.getInstance().refreshAuthorization((Request) requestRef.get());
                    break;
                case HttpStatus.SC_FORBIDDEN:
                    // A 403 is not retried: it is broadcast at once, and the manager records the
                    // request as lastRequest.
                    VolleyWebServiceManager.getInstance().broadcastRequestFailure((Request) requestRef.get());
                    break;
                default:
                    this.handleError(volleyError);
                    break;
            }
        } else if (volleyError.getCause() instanceof UnauthorizedException) {
            VolleyWebServiceManager.getInstance().refreshAuthorization((Request) requestRef.get());
        } else {
            this.handleError(volleyError);
        }
    }

    /**
     * By default the error is shown through displayError with the error's message.
     */
    public void handleError(VolleyError volleyError) {
        displayError(volleyError.getMessage());
    }

    /**
     * Empty by default; a subclass overrides it to show the message.
     */
    public void displayError(String displayMessage) {
    }

    public void setRequestRef(WeakReference requestRef) {
        this.requestRef = requestRef;
    }
}
