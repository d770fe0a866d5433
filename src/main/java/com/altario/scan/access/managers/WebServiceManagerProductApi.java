package com.altario.scan.access.managers;

import com.android.volley.Request;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.scan.access.VolleyStringRequest;
import com.altario.scan.access.WebServiceCompletionHandler;
import com.altario.scan.access.WebServiceManager;
import com.altario.util.DataUtils;

/**
 * Looks a scanned code up as a product of a store, with the anonymous session token as
 * authorization. The answer is a JSON array whose first element is the product; a 204 means not
 * found.
 */
public enum WebServiceManagerProductApi {
    INSTANCE;

    public void getProduct(String storeId, String code, String authorization, WebServiceCompletionHandler handler) {
        if (!WebServiceManager.INSTANCE.isInitialized()) {
            WebServiceManager.INSTANCE.init(DataUtils.getContext());
        }
        String url = ConfigurationManager.getInstance().getAppSetting("ProductScanServiceURL")
                + "store/" + DataUtils.urlEncode(storeId) + "/sku/" + DataUtils.urlEncode(code);
        VolleyStringRequest request = new VolleyStringRequest(Request.Method.GET, url, null,
                WebServiceManager.buildHeaders(authorization, "application/json", null),
                new WebServiceManagerProductApi$1(this, handler), new WebServiceManagerProductApi$2(this, handler));
        WebServiceManager.INSTANCE.addRequest(request);
    }
}
