/*
 * Builds the ad landing page URL from configuration and sends a GET through WebServiceManager;
 * AdLandingPageProductsParser reports the XML answer to the delegate.
 */
package com.altario.access.webservice.p2g.apis;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.webservice.WSHandler;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.p2g.callback.AdsDelegate;
import com.altario.access.webservice.p2g.handlers.AdLandingPageProductsParser;

/**
 * Fetches the products of an ad landing page (AD-1) on the legacy path.
 */
public final class WSManagerAdApi {

    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static WSManagerAdApi instance;

    public static WSManagerAdApi getInstance() {
        if (instance == null) {
            instance = new WSManagerAdApi();
        }
        return instance;
    }

    public void fetchAdProducts(AdsDelegate delegate, String acid, String storeNumber) {
        // The parts are joined without separators, e.g. acid "A1" and store "42" give the
        // AdServiceURL setting followed by "A1/store/42", so any slash before the acid has to be
        // part of the setting.
        String url = ConfigurationManager.getInstance().getAppSetting("AdServiceURL") + acid + "/store/" + storeNumber;
        WebServiceManager.getInstance().sendGet(url, ConfigurationManager.getInstance().getWsSetting("AdApiKey"), "text/xml",
                new WSHandler(new AdLandingPageProductsParser(delegate)));
    }
}
