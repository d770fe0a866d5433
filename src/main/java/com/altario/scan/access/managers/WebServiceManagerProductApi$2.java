package com.altario.scan.access.managers;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.altario.scan.access.WebServiceCompletionHandler;
import com.altario.scan.access.WebServiceManager;

/**
 * Error listener for the same lookup. Every Volley failure reaches the handler with a null product
 * and the status code, or -1 when no response arrived.
 */
class WebServiceManagerProductApi$2
        implements Response.ErrorListener
{
    final WebServiceManagerProductApi api;
    final WebServiceCompletionHandler handler;

    WebServiceManagerProductApi$2(WebServiceManagerProductApi param1, WebServiceCompletionHandler param2)
    {
        this.api = param1;
        this.handler = param2;
    }

    @Override
    public void onErrorResponse(VolleyError paramVolleyError)
    {
        this.handler.onComplete(null, WebServiceManager.toWebServiceError(paramVolleyError));
    }
}
