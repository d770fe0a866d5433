/*
 * The single enum instance owns one Volley RequestQueue. init must run before addRequest, because
 * addRequest adds straight to the queue, which stays null until then; isInitialized reports this.
 * Static helpers build a request's header map and turn a VolleyError into a WebServiceError that
 * carries only the HTTP status.
 */
package com.altario.scan.access;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.altario.scan.Utils;

import java.util.HashMap;
import java.util.Map;

public enum WebServiceManager
{

    INSTANCE;

    private RequestQueue requestQueue;


    public static WebServiceError toWebServiceError(VolleyError volleyError) {

        Utils.log("TAG", "ERROR: " + volleyError.toString());

        WebServiceError error;
        // instanceof also rejects null, so an error with no HTTP response, such as no connection,
        // maps to code -1.
        if (volleyError.networkResponse instanceof NetworkResponse) {
            NetworkResponse networkError = volleyError.networkResponse;
            error = new WebServiceError(networkError.statusCode, null);
        } else {
            error = new WebServiceError(-1, null);
        }
        return error;
    }

    /**
     * Each non-null argument adds one header and all-null arguments give an empty map; for example
     * buildHeaders(null, "application/json", null) yields only Accept.
     */
    public static Map buildHeaders(String auth, String accept, String contentType) {
        Map requestHeaders = new HashMap();

        if (auth != null)
            requestHeaders.put("Authorization", auth);
        if (accept != null)
            requestHeaders.put("Accept", accept);
        if (contentType != null)
            requestHeaders.put("Content-Type", contentType);

        return requestHeaders;
    }

    public void init(Context context){
        requestQueue = Volley.newRequestQueue(context);
    }

    public void addRequest(Request request){
        switch (request.getMethod()) {
            case Request.Method.GET:
                Utils.log("TAG", "GET " + request.getUrl());
                break;
        }
        try {Map map = request.getHeaders();
            for (Object key: map.keySet()) {
                // Every header is logged with its value, except Authorization (matched
                // case-insensitively), whose value is masked as ***.
                Utils.log("TAG", key + " :" + ("Authorization".equalsIgnoreCase(String.valueOf(key)) ? "***" : map.get((String)key)));
            }
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }
        requestQueue.add(request);
    }

    public boolean isInitialized() {
        return requestQueue != null;
    }
}
