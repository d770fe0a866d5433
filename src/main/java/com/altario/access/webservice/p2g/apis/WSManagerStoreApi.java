/*
 * Builds store-locator URLs and sends them as Volley GET requests through the shared
 * VolleyWebServiceManager, passing parsed store data or an ErrorMessage to a WSCompletionHandler.
 * The three find methods differ only in the path segments they build. Each one then calls
 * fetchStores, which adds the StoreApiKey header, parses with StoreParser and tags the request
 * GET_STORES. getStoreDetails builds a shorter storeid path and parses a single store with
 * StoreDetailsParser. mapStoreToUser fills a URL template from settings and the stored user GUID,
 * then sends a string request whose response and errors go to no caller.
 */
package com.altario.access.webservice.p2g.apis;

import android.content.SharedPreferences;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.VolleyJsonObjectRequest;
import com.altario.access.webservice.VolleyStringRequest;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.WebServiceRequestEnum;
import com.altario.access.webservice.p2g.handlers.StoreDetailsParser;
import com.altario.access.webservice.p2g.handlers.StoreParser;
import com.altario.util.DataUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends P2G Store Service requests through VolleyWebServiceManager
 */
public final class WSManagerStoreApi {

    /**
     * Created on the first getInstance call and shared by all callers after that.
     */
    private static WSManagerStoreApi instance;

    /**
     * Only mapStoreToUser reads this, to get the stored "UserGuid".
     */
    private final SharedPreferences prefs;

    private WSManagerStoreApi() {
        prefs = DataUtils.getAppPreferences();
    }

    public static WSManagerStoreApi getInstance() {
        if (instance == null) {
            instance = new WSManagerStoreApi();
        }
        return instance;
    }

    /**
     * Creates and sends a Json request to fetch stores from the given url
     *
     * @param url request url with all the parameters
     * @param handler returns array of stores
     */
    private void fetchStores(final String url, final WSCompletionHandler handler) {
        // Every store search goes through here. The StoreApiKey web-service setting is passed to
        // buildHeaders as its first argument, with a JSON content type.
        VolleyJsonObjectRequest jsonRequest = new VolleyJsonObjectRequest(Request.Method.GET, url,
                VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance().getWsSetting("StoreApiKey"),"application/json",null), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The StoreParser result is passed on exactly as returned, with a null
                            // error.
                            handler.onComplete(StoreParser.parseStores(response),null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Malformed JSON gives a null result and a default ErrorMessage.
                            handler.onComplete(null,new ErrorMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley failures are converted to an ErrorMessage by the manager before
                        // they reach the handler.
                        handler.onComplete(null,VolleyWebServiceManager.toErrorMessage(error));
                    }
                });

        // The request is tagged before it is queued, and all three find methods share the
        // GET_STORES tag.
        jsonRequest.setRequestType(WebServiceRequestEnum.GET_STORES);
        VolleyWebServiceManager.getInstance().sendRequest(jsonRequest);
    }

    /**
     * Find Stores by Latitude and Longitude
     *
     * @param latitude  the Latitude
     * @param longitude the Longitude
     * @param radius    the radius
     * @param units     the units
     * @param page      the page number
     * @param handler   returns array of stores
     */
    public void findStoresByLatLong(double latitude, double longitude, String radius, String units, int page, String storeService, final WSCompletionHandler handler) {
        // The doubles are appended with Java's default formatting. With chain 12, latitude 40.5,
        // longitude -74.25, radius "10", units "mi", page 1 and service "x", the URL is base +
        // "chain/12/latlong/40.5,-74.25/radius/10/unit/mi/page/1/size/32767?mwgservice=x".
        // Short.MAX_VALUE supplies the 32767 page size.
        String url = new StringBuilder(
                ConfigurationManager.getInstance().getAppSetting("StoreLocatorServiceURL"))
                .append("chain/")
                .append(ConfigurationManager.getInstance().getRetailerSetting("ChainID"))
                .append("/latlong/")
                .append(latitude)
                .append(",")
                .append(longitude)
                .append("/radius/")
                .append(radius)
                .append("/unit/")
                .append(units)
                .append("/page/")
                .append(page)
                .append("/size/")
                .append(Short.MAX_VALUE)
                .append("?mwgservice=")
                .append(storeService)
                .toString();
        // The request is sent asynchronously, so this method returns before the handler is called.
        fetchStores(url, handler);
    }

    /**
     * Find Stores by Postal Code
     *
     * @param postalCode the Postal Code
     * @param radius     the radius
     * @param units      the units
     * @param page       the page number
     * @param handler    returns array of stores
     */
    public void findStoresByPostalCode(String postalCode, String radius, String units, int page, String storeService, final WSCompletionHandler handler) {
        // This has the same layout as the lat/long search, with a "/postalCode/" segment in its
        // place. The postal code is percent-encoded before it goes into the path.
        String url = new StringBuilder(
                ConfigurationManager.getInstance().getAppSetting("StoreLocatorServiceURL"))
                .append("chain/")
                .append(ConfigurationManager.getInstance().getRetailerSetting("ChainID"))
                .append("/postalCode/")
                .append(Uri.encode(postalCode))
                .append("/radius/")
                .append(radius)
                .append("/unit/")
                .append(units)
                .append("/page/")
                .append(page)
                .append("/size/")
                .append(Short.MAX_VALUE)
                .append("?mwgservice=")
                .append(storeService)
                .toString();
        // All three find methods share fetchStores, so they get the same parsing, error handling
        // and request tag.
        fetchStores(url, handler);
    }

    /**
     * Find Stores by City
     *
     * @param city    the City
     * @param page    the page number
     * @param handler returns array of stores
     */
    public void findStoresByCity(String city, String region, String radius, String units, int page, String storeService, final WSCompletionHandler handler) {
        // Region comes before city in the path. Both go in exactly as given, as do radius, units
        // and storeService.
        String url = new StringBuilder(
                ConfigurationManager.getInstance().getAppSetting("StoreLocatorServiceURL"))
                .append("chain/")
                .append(ConfigurationManager.getInstance().getRetailerSetting("ChainID"))
                .append("/region/")
                .append(region)
                .append("/city/")
                .append(city)
                .append("/radius/")
                .append(radius)
                .append("/unit/")
                .append(units)
                .append("/page/")
                .append(page)
                .append("/size/")
                .append(Short.MAX_VALUE)
                .append("?mwgservice=")
                .append(storeService)
                .toString();
        // This sends the same kind of request as the other searches, with a region/city path.
        fetchStores(url, handler);
    }

    /**
     * Sends the request and returns at once, with no handler. Nothing here reports whether the
     * mapping succeeded.
     */
    public void mapStoreToUser(String storeId) {
        String urlPath = ConfigurationManager.getInstance().getAppSetting("MapStoreToUserURL");
        String chainId = ConfigurationManager.getInstance().getRetailerSetting("ChainID");
        // If no GUID is stored, the empty default replaces the customer placeholder.
        String customerGuid = prefs.getString("UserGuid", "");
        // This template uses square-bracket, lowercase placeholders, unlike the curly-brace ones
        // in the rewards URL. For example, "m/[chainid]/[storeid]/[customerguid]" with chain 12,
        // store "55" and GUID "g1" becomes "m/12/55/g1".
        String url = urlPath.replace("[chainid]", chainId).replace("[storeid]", storeId).replace("[customerguid]", customerGuid);
        // All three buildHeaders arguments are null, so no StoreApiKey is passed, unlike the other
        // store calls. The response string goes only to onStoreMapSaved, which has an empty body.
        VolleyStringRequest stringRequest = new VolleyStringRequest(Request.Method.GET, url, null, VolleyWebServiceManager.buildHeaders(null,null,null), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                onStoreMapSaved(s);
            }

            // The response is ignored
            public void onStoreMapSaved(String response) {}
        }, new Response.ErrorListener() {
            // Errors are not logged or passed on.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        // The request is tagged GET_STORE_MAP_TO_USER before it is queued.
        stringRequest.setRequestType(WebServiceRequestEnum.GET_STORE_MAP_TO_USER);
        VolleyWebServiceManager.getInstance().sendRequest(stringRequest);
    }

    /**
     * Uses the same base setting and chain segment as the searches, but addresses a single store.
     */
    public void getStoreDetails(String storeId, final WSCompletionHandler handler) {
        StringBuilder url = new StringBuilder(ConfigurationManager.getInstance().getAppSetting("StoreLocatorServiceURL"));
        // With chain 12 and store "55", the URL is base + "chain/12/storeid/55", with no page,
        // size or service parameters.
        url.append("chain/")
                .append(ConfigurationManager.getInstance().getRetailerSetting("ChainID"))
                .append("/storeid/")
                .append(storeId);

        // The headers are the same as in fetchStores, with the StoreApiKey and a JSON content
        // type.
        VolleyJsonObjectRequest jsonRequest = new VolleyJsonObjectRequest(Request.Method.GET, url.toString(),
                VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance().getWsSetting("StoreApiKey"),"application/json",null), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // StoreDetailsParser turns the response into a single store, not a
                            // list.
                            handler.onComplete(StoreDetailsParser.parseStore(response),null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // As with the searches, malformed JSON gives a null result and a
                            // default ErrorMessage.
                            handler.onComplete(null,new ErrorMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures are converted by the manager, as in the other
                        // calls.
                        handler.onComplete(null,VolleyWebServiceManager.toErrorMessage(error));
                    }
                });

        // The request gets its own GET_STORE_DETAILS tag, separate from the search tag.
        jsonRequest.setRequestType(WebServiceRequestEnum.GET_STORE_DETAILS);
        VolleyWebServiceManager.getInstance().sendRequest(jsonRequest);
    }
}
