/*
 * Volley string request that supplies a caller-built header map and logs replies as they arrive.
 * Errors log the HTTP status and response when there is one, then the message; successful bodies
 * are logged in full. Both then defer to StringRequest, which hands the result to the listener
 * given in the constructor.
 */
package com.altario.beacon.access;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * StringRequest that sends the given headers and logs responses and errors.
 */
public class HeaderStringRequest extends StringRequest {

    Map headers;
    String requestBody;

    public HeaderStringRequest(int method, String url, String requestBody, Map headers, Response.Listener listener, Response.ErrorListener erroListener) {
        super(method, url, listener, erroListener);

        this.headers = headers;
        this.requestBody = requestBody;
    }

    @Override
    public void deliverError(VolleyError error){


        if(error.networkResponse != null) {
            Log.d("TAG", "RESPONSE CODE: " + error.networkResponse.statusCode + "");
            Log.d("TAG", "NETWORK RESPONSE: " + error.networkResponse.toString());
        }

        Log.d("TAG", "MESSAGE RESPONSE: " + error.getMessage());
        super.deliverError(error);

    }

    @Override
    protected void deliverResponse(String response){

        Log.d("TAG", "RESPONSE: "+response);
        super.deliverResponse(response);
    }



    /**
     * Returns the constructor's map as passed; it must not be null, since ApiClient.send iterates
     * its keys before queueing.
     */
    @Override
    public Map getHeaders() {
        return headers;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return super.getBody();
    }

}
