/*
 * Receives a request's HTTP response, or hears that no connection was made.
 */
package com.altario.access.webservice;

import org.apache.http.HttpResponse;

public interface WSParser {
    void onResponse(HttpResponse response);

    void onNoConnection();
}
