/*
 * Shared gateway for the REST calls. init builds one Volley request queue from a Context. send
 * logs a request's method, URL, PUT body and headers, then queues it. The managers build their
 * headers with buildHeaders and turn Volley failures into ApiResult values with fromError. init
 * must run before send, because send adds to the stored queue; isReady reports whether that has
 * happened.
 */
package com.altario.beacon.access;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.altario.beacon.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

/**
 * Main class to access to the REST EndPoints.
 */
public enum ApiClient {
    INSTANCE;

    private RequestQueue queue;

    public void init(Context context) {
        queue = Volley.newRequestQueue(context);
    }

    public void send(Request request) {
        // Cases 0 to 3 match Volley's GET, POST, PUT and DELETE method constants; a request with
        // any other method is queued without a method log line.
        switch (request.getMethod()) {
            case 0: {
                Utils.logDebug("TAG", "GET " + request.getUrl());
                break;
            }
            case 1: {
                Utils.logDebug("TAG", "POST  " + request.getUrl());
                break;
            }
            case 2: {
                Utils.logDebug("TAG", "PUT " + request.getUrl());

                try {
                    byte[] body = request.getBody();
                    if (body != null)
                        Utils.logDebug("TAG", "BODY " + EncodingUtils.getString(body, "BASE64"));
                }catch (AuthFailureError e) {
                    e.printStackTrace();
                }

                break;
            }
            case 3: {
                Utils.logDebug("TAG", "DELETE " + request.getUrl());
                break;
            }
        }

        try {
            Map headers = request.getHeaders();
            // The authorization value is masked so the credential does not end up in the log
            for(Object header : headers.keySet())
                Utils.logDebug("TAG", header+" :"+("Authorization".equals(header) ? "***" : headers.get(header)));

        }catch (AuthFailureError e) {
            e.printStackTrace();
        }

        // queue stays null until init runs, so calling send first throws NullPointerException
        // here.
        queue.add(request);
    }

    public static ApiResult fromError(VolleyError error) {

        Utils.logDebug("TAG", "ERROR: "+error.toString());


        // Status stays -1 when the error has no HTTP response, as with the parse errors the
        // notification listeners wrap. message is null in every case, so a 404 becomes
        // ApiResult(404, null).
        int code = -1;
        String message = null;

        if (error.networkResponse != null)
            code = error.networkResponse.statusCode;

        return new ApiResult(code, message);
    }

    public static Map buildHeaders(String cookie, String contentType, String accessToken) {
        // The first argument becomes Authorization, the second Accept and the third Content-Type;
        // a null argument leaves that header out, so three nulls give an empty map.
        Map headers = new HashMap();

        if (cookie != null) {
            headers.put("Authorization", cookie);
        }

        if (contentType != null) {
            headers.put("Accept", contentType);
        }

        if (accessToken != null) {
            headers.put("Content-Type", accessToken);
        }

        return headers;
    }

    public boolean isReady() {
        return queue != null;
    }
}
