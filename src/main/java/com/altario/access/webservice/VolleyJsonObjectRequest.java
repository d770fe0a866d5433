/*
 * JSON object request that keeps its own string copy of the body for methods other than GET and
 * encodes that copy in getBody. A content type set through setContentType replaces Volley's
 * default. It logs each response and error at debug level, returns the params map as its headers,
 * and leaves onFinish empty. It carries a WebServiceRequestEnum tag that sendRequest uses to pick
 * a queue and a retry policy.
 */
package com.altario.access.webservice;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.altario.util.DataUtils;

import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class VolleyJsonObjectRequest extends JsonObjectRequest {

    /**
     * Stays null for GET requests.
     */
    private String body;
    private Map params;

    private String contentType;
    /**
     * When blank, getBody encodes with PROTOCOL_CHARSET.
     */
    private String charset;

    public VolleyJsonObjectRequest(int method,
                                   String url,
                                   Map params,
                                   JSONObject body,
                                   Response.Listener listener,
                                   Response.ErrorListener errorListener) {

        super(method, url, body, listener, errorListener);

        this.params = params;
        // For any method other than GET the body must be non-null, since toString is called on it.
        if (method != Request.Method.GET) {
            this.body = body.toString();
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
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

    /**
     * Keeps the listeners that Volley drops when a request finishes: a request refused with a 401
     * is sent again with a new token (VolleyWebServiceManager), and its answer must still reach them.
     */
    @Override
    protected void onFinish() {
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public Map getHeaders() throws AuthFailureError {
        // The same map instance is returned, so an Authorization value put into it before a resend
        // is sent with that resend.
        return this.params;
    }

    @Override
    public String getBodyContentType() {
        // A blank contentType falls back to JsonRequest's default JSON content type.
        return DataUtils.isBlank(contentType) ? super.getBodyContentType() : contentType;
    }

    @Override
    public byte[] getBody() {
        // When DataUtils.isBlank accepts the body, null is returned and no body is written.
        if (DataUtils.isBlank(body)) {
            super.getBody();
            return null;
        }
        // Example: a body of {"a":1} with a blank charset is encoded with PROTOCOL_CHARSET, which
        // Volley's JsonRequest sets to utf-8.
        return DataUtils.isBlank(charset) ? EncodingUtils.getBytes(body, PROTOCOL_CHARSET) : EncodingUtils.getBytes(body, charset);
    }

    public void setRequestType(WebServiceRequestEnum requestType) {
        // sendRequest casts and switches on this tag, so it must be set before the request is
        // sent.
        setTag(requestType);
    }
}
