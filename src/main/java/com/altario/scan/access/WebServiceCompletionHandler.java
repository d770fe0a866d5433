package com.altario.scan.access;

/**
 * The outcome of a scan web service call: a result, or an error.
 */
public interface WebServiceCompletionHandler {

    void onComplete(Object result, WebServiceError error);
}
