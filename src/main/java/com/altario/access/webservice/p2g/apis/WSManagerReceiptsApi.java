/*
 * Builds and sends the receipt HTTP calls through the shared Volley manager: listing a user's
 * receipts, loading one receipt's details and emailing a receipt. Each public method assembles a
 * URL and headers from saved preferences, configuration settings and an authorization token. It
 * then attaches anonymous listeners, tags the request with a request type and queues it with
 * VolleyWebServiceManager. Results arrive asynchronously through the WSCompletionHandler, which
 * gets either a parsed result with a null error or a null result with an ErrorMessage. One lazily
 * created instance holds the preferences that all three methods read.
 */
package com.altario.access.webservice.p2g.apis;

import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Facet;
import com.altario.CircularData.p2g.data.Receipt;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.VolleyErrorHandler;
import com.altario.access.webservice.VolleyJsonObjectRequest;
import com.altario.access.webservice.VolleyStringRequest;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.WebServiceRequestEnum;
import com.altario.access.webservice.p2g.handlers.ReceiptDetailsParser;
import com.altario.access.webservice.p2g.handlers.ReceiptParser;
import com.altario.util.DataUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

public class WSManagerReceiptsApi {

    /**
     * Created on the first getInstance call and returned on every later call, so the preferences
     * below are fetched by the constructor only once.
     */
    private static WSManagerReceiptsApi instance;

    /**
     * Read for UserGuid and UserEmail; a missing key yields an empty string, which still lands in
     * the URL or body, e.g. .../userId//receipts?.
     */
    private final SharedPreferences preferences;

    private WSManagerReceiptsApi(){
        preferences = DataUtils.getAppPreferences();
    }

    public static WSManagerReceiptsApi getInstance(){
        if(instance == null)
            instance = new WSManagerReceiptsApi();
        return  instance;
    }

    /**
     * Queries the receipts list for the saved user and chain; contentType is both handed to
     * buildHeaders and used to pick which parser result is delivered.
     */
    public void fetchReceipts(final WSCompletionHandler handler, Facet sortByFacet, Facet filterByFacet, final String contentType){
        String guid = preferences.getString("UserGuid", "");
        String chain = ConfigurationManager.getInstance().getRetailerSetting("ChainID");
        String urlReceipt = ConfigurationManager.getInstance().getAppSetting("ReceiptsServiceURL");

        StringBuilder uRL = new StringBuilder(urlReceipt);
        // With base B, chain 12 and guid g this gives B + chain/12/userId/g/receipts? followed by
        // the query; B must already end with a slash because none is added here.
        uRL.append("chain").append("/").append(chain).append("/userId").append("/").append(guid).append("/receipts?");
        // Asks for up to 32767 entries from offset 0 in a single request, with no paging.
        uRL.append("take=32767&skip=0");
        // A null or unselected facet falls back to a default, so the query always carries both
        // filter and sort; e.g. no facets gives &filter=days_all&sort=date_desc.
        if(filterByFacet != null && filterByFacet.isSelected()) {
            uRL.append("&").append("filter").append("=").append(filterByFacet.getLabel());
        }else {
            uRL.append("&").append("filter").append("=").append("days_all");
        }
        if(sortByFacet != null && sortByFacet.isSelected()) {
            uRL.append("&").append("sort").append("=").append(sortByFacet.getLabel());
        }else {
            uRL.append("&").append("sort").append("=").append("date_desc");
        }

        // Failures arrive here as a ready display string rather than a VolleyError, and that
        // string is wrapped in an ErrorMessage for the handler.
        VolleyErrorHandler errorHandler = new VolleyErrorHandler() {
            @Override
            public void displayError(String displayMessage) {
                handler.onComplete(null, new ErrorMessage(displayMessage));
            }
        };

        Response.Listener<JSONObject> listener = new  Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                parseReceipts(response);
            }

            public void parseReceipts(JSONObject response) {

                ReceiptParser parser = new ReceiptParser();
                try {
                    // Only the exact receipts media type yields the parsed receipt list; any other
                    // contentType delivers the formatted savings taken from the same response.
                    if(contentType.equals("application/vnd.altario.receipts+json")) {
                        handler.onComplete(parser.parseReceipts(response), null);
                    }else {
                        handler.onComplete(parser.getSavingsFormatted(response), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.onComplete(null, new ErrorMessage());
                }

            }
        };

        VolleyJsonObjectRequest jsonObjectRequest = new VolleyJsonObjectRequest(Request.Method.GET, uRL.toString(), VolleyWebServiceManager.buildHeaders(DataUtils.getAuthorizationToken("authorization.token"), contentType, null), null,  listener, errorHandler);
        // The error handler holds the request only weakly, so that reference does not keep the
        // request alive once nothing else does.
        errorHandler.setRequestRef(new WeakReference(jsonObjectRequest));
        jsonObjectRequest.setRequestType(WebServiceRequestEnum.GET_RECEIPTS);
        VolleyWebServiceManager.getInstance().sendRequest(jsonObjectRequest);
    }

    /**
     * Loads one receipt's details from a caller-supplied URL used unchanged; the given Receipt is
     * passed into fillReceipt, and its return value becomes the result.
     */
    public void fetchReceiptDetails(final WSCompletionHandler handler, String url, final Receipt receipt ){
        VolleyJsonObjectRequest jsonObjectRequest = new VolleyJsonObjectRequest(Request.Method.GET, url, VolleyWebServiceManager.buildHeaders(DataUtils.getAuthorizationToken("authorization.token"), "application/vnd.altario.receipt+json", null), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                parseReceiptDetails(response);
            }

            public void parseReceiptDetails(JSONObject response) {
                ReceiptDetailsParser parser = new ReceiptDetailsParser();
                try {
                    handler.onComplete(parser.fillReceipt(response, receipt), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.onComplete(null, new ErrorMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }
        });
        jsonObjectRequest.setRequestType(WebServiceRequestEnum.GET_RECEIPTS);
        VolleyWebServiceManager.getInstance().sendRequest(jsonObjectRequest);
    }

    /**
     * Posts the saved user email as sender and emailToStr as recipient; orderId is the URL
     * argument of the request, and on success the raw response text is the result.
     */
    public void emailReceipt(final WSCompletionHandler handler, String orderId, String emailToStr){
        String emailFrom  = preferences.getString("UserEmail", "");

        // Addresses are quoted and escaped so they cannot break the JSON body
        StringBuilder jsonString = new StringBuilder("{");
        // Sender F and recipient T produce {"EmailAddressFrom": "F","EmailAddressTo": "T"}.
        jsonString.append("\"EmailAddressFrom\": ").append(JSONObject.quote(emailFrom)).append(",");
        jsonString.append("\"EmailAddressTo\": ").append(JSONObject.quote(emailToStr)).append("}");

        VolleyStringRequest stringRequest = new VolleyStringRequest(Request.Method.POST, orderId, jsonString.toString(),  VolleyWebServiceManager.buildHeaders(DataUtils.getAuthorizationToken("authorization.token"), null, "application/vnd.altario.receipt-email-request+json"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleText(response);
            }

            public void handleText(String strResponse){
                handler.onComplete(strResponse, null);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }
        });

        stringRequest.setRequestType(WebServiceRequestEnum.GET_RECEIPTS);
        // The body's media type is set both through buildHeaders and on the request itself.
        stringRequest.setContentType("application/vnd.altario.receipt-email-request+json");
        VolleyWebServiceManager.getInstance().sendRequest(stringRequest);
    }
}
