/*
 * Builds REST URLs for the circular service from configuration, sends them as Volley JSON requests
 * through the shared web-service manager, and hands parsed results back through a completion
 * handler. Every fetch method follows the same path: build the URL from the circular base URL, the
 * retailer chain id and the caller's ids; create a listener that runs the matching parser; attach
 * an error listener; tag the request with a request-type value; and send it. The handler receives
 * either a parsed result with a null error, or null with an error message.
 */
package com.altario.access.webservice.p2g.apis;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.webservice.VolleyJsonArrayRequest;
import com.altario.access.webservice.VolleyJsonObjectRequest;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.WebServiceRequestEnum;
import com.altario.access.webservice.p2g.handlers.CircularCategoryParser;
import com.altario.access.webservice.p2g.handlers.CircularIndexParser;
import com.altario.access.webservice.p2g.handlers.CircularItemsParser;
import com.altario.access.webservice.p2g.handlers.CircularPageParser;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSManagerCircularApi {
    /**
     * Single shared instance, created on the first getInstance call and reused after that; the
     * class holds no other state.
     */
    private static WSManagerCircularApi instance;

    /**
     * Private, so callers can only get an instance through getInstance.
     */
    private WSManagerCircularApi() {
    }

    public static WSManagerCircularApi getInstance() {
        if (instance == null) {
            instance = new WSManagerCircularApi();
        }

        return instance;
    }

    /**
     * Requests the items of one category for a store. With base B, chain id C, store "12" and
     * category 7, the URL is B + "chain/C/store/12/category/7/items". No slash is added after B,
     * so any separator must come from the configured base. The response is a JSON array.
     */
    public void fetchSpecialItems(final WSCompletionHandler handler, long categoryId, String storeId) {
        final StringBuilder urlBuilder = new StringBuilder(ConfigurationManager.getInstance().getAppSetting("CircularServiceURL"))
                .append("chain/")
                .append(ConfigurationManager.getInstance().getRetailerSetting("ChainID"))
                .append("/store/")
                .append(storeId)
                .append("/category/")
                .append(categoryId)
                .append("/items");

        // Runs on a successful response: the array goes to CircularItemsParser.parseItems, and the
        // result is passed to the handler with a null error.
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    handler.onComplete(CircularItemsParser.parseItems(response), null);
                } catch (JSONException e) {
                    // A malformed payload is wrapped in a Volley ParseError, so it reaches the
                    // handler through the same toErrorMessage conversion as network errors.
                    e.printStackTrace();
                    handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(new ParseError(e)));
                }
            }
        };

        // Headers carry the circular API key from the web-service settings. The error listener
        // passes any Volley failure, such as a timeout or an HTTP error status, to the handler as
        // an error message with a null result.
        VolleyJsonArrayRequest jsObjRequest = new VolleyJsonArrayRequest(urlBuilder.toString(), VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance().getWsSetting("CircularApiKey"), "application/json", null), responseListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }
        });

        // Tags the request with a request-type value for the shared manager; nothing in this class
        // reads the tag back.
        jsObjRequest.setRequestType(WebServiceRequestEnum.GET_SPECIALS_PRODUCTS);

        // This method returns nothing, so results reach the caller only through the handler.
        VolleyWebServiceManager.getInstance().sendRequest(jsObjRequest);
    }

    /**
     * Lists circular categories for a store. The URL is B + "chain/C/store/<storeId>/categories",
     * and the JSON array response is parsed by CircularCategoryParser.parseCategories.
     */
    public void fetchCircularCategories(final WSCompletionHandler handler, String storeId) {
        final StringBuilder urlBuilder = new StringBuilder(ConfigurationManager.getInstance().getAppSetting("CircularServiceURL"))
                .append("chain/")
                .append(ConfigurationManager.getInstance().getRetailerSetting("ChainID"))
                .append("/store/")
                .append(storeId)
                .append("/categories");

        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    handler.onComplete(CircularCategoryParser.parseCategories(response), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(new ParseError(e)));
                }
            }
        };

        VolleyJsonArrayRequest jsObjRequest = new VolleyJsonArrayRequest(urlBuilder.toString(), VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance().getWsSetting("CircularApiKey"), "application/json", null), responseListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }
        });

        jsObjRequest.setRequestType(WebServiceRequestEnum.GET_CIRCULAR_CATEGORIES);

        VolleyWebServiceManager.getInstance().sendRequest(jsObjRequest);
    }

    /**
     * Fetches the page list of one circular. The circular id follows the store id directly: store
     * "12" and circular "A" give B + "chain/C/store/12/A/pages". Unlike the array requests, the
     * response here is a single JSON object.
     */
    public void fetchCircularPages(final WSCompletionHandler handler, String storeId, String circularId) {
        final StringBuilder urlBuilder = new StringBuilder(ConfigurationManager.getInstance().getAppSetting("CircularServiceURL"))
                .append("chain/")
                .append(ConfigurationManager.getInstance().getRetailerSetting("ChainID"))
                .append("/store/")
                .append(storeId)
                .append("/")
                .append(circularId)
                .append("/pages");

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    handler.onComplete(CircularPageParser.parsePages(response), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(new ParseError(e)));
                }
            }
        };

        // Unlike the array requests, object requests name the HTTP method explicitly, and every
        // call in this class uses GET.
        VolleyJsonObjectRequest jsObjRequest = new VolleyJsonObjectRequest(Request.Method.GET, urlBuilder.toString(), VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance().getWsSetting("CircularApiKey"), "application/json", null), null, responseListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }
        });

        jsObjRequest.setRequestType(WebServiceRequestEnum.GET_CIRCULAR_PAGES);

        VolleyWebServiceManager.getInstance().sendRequest(jsObjRequest);
    }

    /**
     * Fetches the items on one page of a circular. pageNumber is written in decimal, so page 3 of
     * circular "A" at store "12" gives B + "chain/C/store/12/A/pages/3/items". The object response
     * goes to parseItemIndex, not parseItems.
     */
    public void fetchPageItems(final WSCompletionHandler handler, String storeId, String circularId, int pageNumber) {
        StringBuilder urlBuilder = new StringBuilder(ConfigurationManager.getInstance().getAppSetting("CircularServiceURL"))
                .append("chain/")
                .append(ConfigurationManager.getInstance().getRetailerSetting("ChainID"))
                .append("/store/")
                .append(storeId)
                .append("/")
                .append(circularId)
                .append("/pages/")
                .append(pageNumber)
                .append("/items");

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    handler.onComplete(CircularItemsParser.parseItemIndex(response), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(new ParseError(e)));
                }
            }
        };

        VolleyJsonObjectRequest jsObjRequest = new VolleyJsonObjectRequest(Request.Method.GET, urlBuilder.toString(), VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance().getWsSetting("CircularApiKey"), "application/json", null), null, responseListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }
        });

        jsObjRequest.setRequestType(WebServiceRequestEnum.GET_CIRCULARS_ITEMS);

        VolleyWebServiceManager.getInstance().sendRequest(jsObjRequest);
    }

    /**
     * Fetches one item of a circular. Unlike the other methods, the URL comes from String.format,
     * which puts a slash between every part, including after the base. Base B, store "12",
     * circular "A" and item "9" give B + "/chain/C/store/12/A/items/9".
     */
    public void fetchProductDetails(final WSCompletionHandler handler, String storeId, String circularId, String itemId) {
        String url = String.format("%s/%s/%s/%s/%s/%s/%s/%s"
                , ConfigurationManager.getInstance().getAppSetting("CircularServiceURL")
                , "chain"
                , ConfigurationManager.getInstance().getRetailerSetting("ChainID")
                , "store"
                , storeId
                , circularId
                , "items"
                , itemId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    handler.onComplete(CircularItemsParser.parseItem(response), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(new ParseError(e)));
                }
            }
        };

        VolleyJsonObjectRequest jsObjRequest = new VolleyJsonObjectRequest(Request.Method.GET, url, VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance().getWsSetting("CircularApiKey"), "application/json", null), null, responseListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }
        });

        jsObjRequest.setRequestType(WebServiceRequestEnum.GET_PRODUCT_DETAILS);

        VolleyWebServiceManager.getInstance().sendRequest(jsObjRequest);
    }

    /**
     * Lists the circulars for a store. The URL ends at the store id, B +
     * "chain/C/store/<storeId>", and the JSON array response is parsed by
     * CircularIndexParser.parseCirculars.
     */
    public void fetchCircularIndex(final WSCompletionHandler handler, String storeId) {
        StringBuilder urlBuilder = new StringBuilder(ConfigurationManager.getInstance().getAppSetting("CircularServiceURL"))
                .append("chain/")
                .append(ConfigurationManager.getInstance().getRetailerSetting("ChainID"))
                .append("/store/")
                .append(storeId);

        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    handler.onComplete(CircularIndexParser.parseCirculars(response), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(new ParseError(e)));
                }
            }
        };

        VolleyJsonArrayRequest jsObjRequest = new VolleyJsonArrayRequest(urlBuilder.toString(), VolleyWebServiceManager.buildHeaders(ConfigurationManager.getInstance().getWsSetting("CircularApiKey"), "application/json", null), responseListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.onComplete(null, VolleyWebServiceManager.toErrorMessage(error));
            }
        });

        jsObjRequest.setRequestType(WebServiceRequestEnum.GET_CIRCULAR_PAGES);

        VolleyWebServiceManager.getInstance().sendRequest(jsObjRequest);
    }
}
