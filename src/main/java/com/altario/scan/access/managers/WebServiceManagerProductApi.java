/*
 * Builds a product lookup request for one store and scanned code, and queues it as a GET on the
 * shared WebServiceManager queue. That queue is initialized first if needed. The two listeners
 * turn the outcome into exactly one of two kinds of handler call: a Product with no error, or no
 * result with a WebServiceError. A successful body is parsed as a JSON array, and its first
 * element is mapped to Product with Gson.
 */
package com.altario.scan.access.managers;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.GsonBuilder;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.scan.access.VolleyStringRequest;
import com.altario.scan.access.WebServiceCompletionHandler;
import com.altario.scan.access.WebServiceError;
import com.altario.scan.access.WebServiceManager;
import com.altario.scan.model.Product;
import com.altario.util.DataUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Looks a scanned code up as a product of a store, with the anonymous session token as
 * authorization. The answer is a JSON array whose first element is the product; a 204 means not
 * found.
 */
public enum WebServiceManagerProductApi {
    INSTANCE;

    public void getProduct(String storeId, String code, String authorization, WebServiceCompletionHandler handler) {
        // The queue needs a context before addRequest, so it is set up here from the app context
        // on first use.
        if (!WebServiceManager.INSTANCE.isInitialized()) {
            WebServiceManager.INSTANCE.init(DataUtils.getContext());
        }
        // Both parts are URL-encoded so that a space or slash in an id cannot alter the path, e.g.
        // store "12" and code "0123" give base + "store/12/sku/0123".
        String url = ConfigurationManager.getInstance().getAppSetting("ProductScanServiceURL")
                + "store/" + DataUtils.urlEncode(storeId) + "/sku/" + DataUtils.urlEncode(code);
        // A GET sends no body. The headers carry the caller's authorization and a JSON content
        // type.
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.GET, url, null,
                WebServiceManager.buildHeaders(authorization, "application/json", null),
                new ProductResponseListener(this, handler), new ProductErrorListener(this, handler));
        WebServiceManager.INSTANCE.addRequest(request);
    }

    private static class ProductResponseListener implements Response.Listener {
        final WebServiceManagerProductApi api;
        final WebServiceCompletionHandler handler;

        ProductResponseListener(WebServiceManagerProductApi param1, WebServiceCompletionHandler param2) {
            this.api = param1;
            this.handler = param2;
        }

        @Override
        public void onResponse(Object paramObject)
        {
            handleResponse((String)paramObject);
        }

        public void handleResponse(String paramString)
        {
            JSONArray arrayObject;
            try
            {
                // A body of "[]" makes getJSONObject(0) throw, and so does a body that is not an
                // array. Both are reported as a 204 error, the same as not found.
                arrayObject = new JSONArray(paramString);
                Product product = new GsonBuilder().create().fromJson(arrayObject.getJSONObject(0).toString(), Product.class);
                if (product != null)
                {
                    this.handler.onComplete(product, null);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                this.handler.onComplete(null, new WebServiceError(204, ""));
            }
        }
    }

    private static class ProductErrorListener
            implements Response.ErrorListener
    {
        final WebServiceManagerProductApi api;
        final WebServiceCompletionHandler handler;

        ProductErrorListener(WebServiceManagerProductApi param1, WebServiceCompletionHandler param2)
        {
            this.api = param1;
            this.handler = param2;
        }

        @Override
        public void onErrorResponse(VolleyError paramVolleyError)
        {
            // Network failures and error statuses are turned into the handler's error type by the
            // shared conversion.
            this.handler.onComplete(null, WebServiceManager.toWebServiceError(paramVolleyError));
        }
    }
}
