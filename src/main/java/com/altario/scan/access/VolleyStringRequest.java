/*
 * Wraps a Volley string request so it sends a header map and string body supplied by the caller.
 * Each delivered response or error is logged under "TAG" before it is passed on to the listeners
 * given to the constructor.
 */
package com.altario.scan.access;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.Charset;
import java.util.Map;

public class VolleyStringRequest extends StringRequest {

    /**
     * Returned as-is by getHeaders, so the caller's map decides exactly which headers go out.
     */
    Map headers;
    String body;

    public VolleyStringRequest(int method, String url, String body, Map headers,
                               Response.Listener listener,
                               Response.ErrorListener errorListener){
        super(method, url, listener, errorListener);
        this.headers = headers;
        this.body = body;
    }

    @Override
    public void deliverError(VolleyError error) {

        // networkResponse is null when no HTTP response arrived, such as after a timeout, so the
        // status is logged only when present.
        if (error.networkResponse != null) {
            Log.d("TAG", "RESPONSE CODE: " + error.networkResponse.statusCode);
            Log.d("TAG", "NETWORK RESPONSE: " + error.networkResponse.toString());
        }
        Log.d("TAG", "MESSAGE RESPONSE: " + error.getMessage());
        super.deliverError(error);
    }

    @Override
    protected void deliverResponse(String response) {
        Log.d("TAG", "RESPONSE: " + response);
        super.deliverResponse(response);
    }

    @Override
    public Map getHeaders() {
        return headers;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // A null body falls back to StringRequest's default; any other string is sent as its UTF-8
        // bytes.
        if (body != null) {
            return body.getBytes(Charset.forName("UTF-8"));
        }
        return super.getBody();
    }
}
