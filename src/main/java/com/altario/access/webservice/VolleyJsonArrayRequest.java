/*
 * JSON array request that logs each delivered response and error at debug level and returns its
 * params map as the HTTP headers. It carries a WebServiceRequestEnum as its Volley tag, which
 * sendRequest reads to choose the queue and the retry policy.
 */
package com.altario.access.webservice;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.Map;

import org.json.JSONArray;

public class VolleyJsonArrayRequest extends JsonArrayRequest {

    /**
     * Returned by getHeaders as the request headers, despite the field's name.
     */
    private Map params;

    public VolleyJsonArrayRequest(String url,
                                  Map params,
                                  Response.Listener listener,
                                  Response.ErrorListener errorListener) {

        // No method is passed, and Volley's JsonArrayRequest then sends a GET with no body.
        super(url, listener, errorListener);
        this.params = params;
    }

    @Override
    protected void deliverResponse(JSONArray response) {
        Log.d("TAG", "RESPONSE: " + response.toString());
        super.deliverResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        if (error.networkResponse != null) {
            Log.d("TAG", "RESPONSE CODE: " + error.networkResponse.statusCode);
            Log.d("TAG", "NETWORK RESPONSE: " + error.networkResponse.toString());
        }
        Log.d("TAG", "MESSAGE RESPONSE: " + error.getMessage());
        super.deliverError(error);
    }

    @Override
    public Map getHeaders() throws AuthFailureError {
        // The same map instance is returned, so a value put into it through getHeaders is sent on
        // the next attempt.
        return this.params;
    }

    public void setRequestType(WebServiceRequestEnum requestType) {
        // sendRequest casts and switches on this tag, so it must be set before the request is
        // sent.
        setTag(requestType);
    }
}
