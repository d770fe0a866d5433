/*
 * Callback for a finished request, given its result or error message.
 */
package com.altario.access.webservice;

import com.altario.CircularData.s2g.data.ErrorMessage;

public interface WSCompletionHandler {
    void onComplete(Object result, ErrorMessage errorMessage);
}
