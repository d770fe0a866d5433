/*
 * String request that keeps its own body for methods other than GET and encodes it in getBody,
 * with an optional charset and content type that override Volley's defaults. It logs each error
 * and response at debug level and returns the params map as its headers. It leaves onFinish empty.
 * setRequestType and setRequestEnum both just set the Volley tag, which sendRequest reads to pick
 * a queue and a retry policy.
 */
package com.altario.access.webservice;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.altario.util.DataUtils;

import java.util.Map;

import org.apache.http.util.EncodingUtils;

public class VolleyStringRequest extends StringRequest {

    /**
     * Kept only for methods other than GET; for GET it stays null whatever body was passed in.
     */
    private String body;
    private Map params;

    private String contentType;
    private String charset;

    public VolleyStringRequest(int method,
                               String url,
                               String body,
                               Map params,
                               Response.Listener listener,
                               Response.ErrorListener errorListener) {

        // StringRequest takes no body argument, so getBody below supplies the stored body itself.
        super(method, url, listener, errorListener);

        this.params = params;
        if (method != Request.Method.GET) {
            this.body = body;
        }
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
    protected void deliverResponse(String response) {
        Log.d("TAG", "RESPONSE: " + response);
        super.deliverResponse(response);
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

    /**
     * Example: setCharset("ISO-8859-1") makes getBody encode with that charset instead of
     * getParamsEncoding, which is UTF-8 by default in Volley.
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }

    @Override
    public Map getHeaders() throws AuthFailureError {
        // The same map instance is returned, so an Authorization value put into it before a resend
        // is sent with that resend.
        return this.params;
    }

    @Override
    public String getBodyContentType() {
        // A blank contentType falls back to Volley's default: application/x-www-form-urlencoded
        // with the params encoding.
        return DataUtils.isBlank(contentType) ? super.getBodyContentType() : contentType;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // When DataUtils.isBlank accepts the body, null is returned and the request is sent
        // without one.
        if (DataUtils.isBlank(body)) {
            super.getBody();
            return null;
        }
        // A charset set through setCharset, when not blank, takes precedence over the default params
        // encoding.
        return DataUtils.isBlank(charset) ? EncodingUtils.getBytes(body, getParamsEncoding()) : EncodingUtils.getBytes(body, charset);
    }

    public void setRequestType(WebServiceRequestEnum requestType) {
        // sendRequest casts and switches on this tag, so it must be set before sending.
        setTag(requestType);
    }

    public void setRequestEnum(WebServiceRequestEnum requestType) {
        // Same effect as setRequestType.
        setTag(requestType);
    }
}
