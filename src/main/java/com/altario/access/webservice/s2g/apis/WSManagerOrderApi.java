/*
 * Sends order requests for a store and session. Placing, cancelling and fetching one order's
 * details go through WebServiceManager with a WSHandler wrapping a parser that reports to an
 * OrderDelegate. Fetching the order list instead builds a Volley string request directly, with a
 * success listener and an error handler that both finish with a single
 * WSCompletionHandler.onComplete call carrying either the parsed orders or an ErrorMessage. Only
 * one instance is created, on the first getInstance call.
 */
package com.altario.access.webservice.s2g.apis;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.VolleyErrorHandler;
import com.altario.access.webservice.VolleyStringRequest;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.WSHandler;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.WebServiceRequestEnum;
import com.altario.access.webservice.s2g.callback.OrderDelegate;
import com.altario.access.webservice.s2g.handlers.CancelOrderParser;
import com.altario.access.webservice.s2g.handlers.OrderDetailsParser;
import com.altario.access.webservice.s2g.handlers.OrdersParser;
import com.altario.access.webservice.s2g.handlers.PutOrderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class WSManagerOrderApi {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static WSManagerOrderApi instance = null;

    private WSManagerOrderApi(){}

    public static WSManagerOrderApi getInstance() {
        if(instance == null) {
            instance = new WSManagerOrderApi();
        }
        return instance;
    }

    public void putOrder(OrderDelegate delegate, String base_url, String store_id, String session_id) {

        WSHandler handler = new WSHandler(new PutOrderParser(delegate));
        // Posts with an empty string as body; PutOrderParser turns the response into the delegate
        // callback.
        WebServiceManager.getInstance().sendPost(base_url, store_id, session_id, null, "", handler, false);
    }

    public void fetchOrders(String request_url, String store_id, String session_id, final WSCompletionHandler completionHandler) {

        // Turns any Volley failure into an ErrorMessage and always ends with one onComplete call
        // whose result is null.
        VolleyErrorHandler error_handler = new VolleyErrorHandler(){
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorMessage message = new ErrorMessage();
                // Request id -1 and Volley's own message are the fallback when the response has no
                // usable JSON body.
                message.setRequestId(-1);
                message.setMessage(error.getMessage());


                try {
                    String json_body = null;
                    if(error.networkResponse != null && error.networkResponse.data != null) {
                        // The bytes are decoded with the charset named in the response headers; an
                        // unknown charset throws UnsupportedEncodingException, caught below, which
                        // leaves the fallback values.
                        json_body = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    }

                    if(json_body != null) {
                        JSONObject json = new JSONObject(json_body);
                        // RequestID must be present: if getInt throws, ErrorMessage and ErrorCode
                        // are never read and the message keeps Volley's text.
                        int id = json.getInt("RequestID");
                        message.setRequestId(id);


                        // Each optional field overwrites the fallback only when the server sent
                        // it.
                        if(json.has("ErrorMessage")) {
                            message.setMessage(json.getString("ErrorMessage"));
                        }
                        if(json.has("ErrorCode")) {
                            message.setCode(json.getInt("ErrorCode"));
                        }

                    }
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                } catch (JSONException jsonEx) {
                    jsonEx.printStackTrace();
                }

                // Reached after both the parsed and the caught-exception paths, so the caller
                // always gets exactly one callback per failure.
                completionHandler.onComplete(null, message);
            }
        };

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // A fresh parser is made for each response, so no parse state carries over between
                // calls.
                OrdersParser parser = new OrdersParser();
                HashMap orders = null;

                try {
                    orders = parser.parseOrders(response);
                    // Only reached when parsing succeeds. If parseOrders throws, the exception is
                    // printed and completionHandler is called with a null result and an error message.
                    completionHandler.onComplete(orders, null);

                } catch (JSONException e) {
                    e.printStackTrace();
                    ErrorMessage message = new ErrorMessage();
                    // A parse failure is reported like a network error, with request id -1 and the
                    // exception's message.
                    message.setRequestId(-1);
                    message.setMessage(e.getMessage());
                    completionHandler.onComplete(null, message);
                }
            }
        };

        // Headers are built from the store and session ids; the request bypasses WebServiceManager
        // and goes straight to VolleyWebServiceManager.
        VolleyStringRequest request = new VolleyStringRequest(VolleyStringRequest.Method.GET, request_url, null,
                VolleyWebServiceManager.buildHeaders(store_id, session_id, null), listener, error_handler);
        // The handler holds the request only weakly, so it does not keep the request reachable by
        // itself.
        error_handler.setRequestRef(new WeakReference<Request<String>>(request));
        request.setRequestEnum(WebServiceRequestEnum.GET_ORDERS);
        // 30000 ms timeout, one retry and multiplier 1.0 allow two attempts, the retry with a
        // timeout of 30000 + 30000 × 1.0 = 60000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
        VolleyWebServiceManager.getInstance().sendRequest(request);
    }

    public void cancelOrder(OrderDelegate delegate, String request_url, String store_id, String session_id) {

        WSHandler handler = new WSHandler(new CancelOrderParser(delegate));
        // Sent as a DELETE; CancelOrderParser reports the outcome to the delegate.
        WebServiceManager.getInstance().sendDelete(request_url, store_id, session_id, handler);
    }

    public void fetchOrderDetails(OrderDelegate delegate, String request_url, String store_id, String session_id) {

        WSHandler handler = new WSHandler(new OrderDetailsParser(delegate));
        // OrderDetailsParser turns the GET response into the delegate callback.
        WebServiceManager.getInstance().sendGet(request_url, store_id, session_id, handler);
    }
}
