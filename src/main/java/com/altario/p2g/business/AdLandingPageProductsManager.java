/*
 * Holds one shared list of featured ad products. loadProducts empties the list and asks the ad web
 * service to fetch products for a deal reference and store number, and the service answers through
 * onProductsLoaded. On success the returned list replaces the held one and a "loaded" broadcast
 * goes out; otherwise a "failed" broadcast goes out and a readable error is logged. getProducts
 * and getProductById read whatever list is held at that moment, which stays empty between a load
 * request and its successful callback.
 */
package com.altario.p2g.business;

import android.content.Context;
import android.content.Intent;

import com.altario.CircularData.p2g.data.FeaturedProduct;
import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.access.webservice.p2g.apis.WSManagerAdApi;
import com.altario.access.webservice.p2g.callback.AdsDelegate;
import com.altario.logging.Logger;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Manages the list of FeaturedProducts loaded from the ad web service.
 */
public class AdLandingPageProductsManager implements AdsDelegate {
    /**
     * Created lazily by getInstance on first use and then reused by every caller.
     */
    private static AdLandingPageProductsManager instance;
    private Context context = DataUtils.getContext();
    /**
     * Replaced as a whole by a successful callback rather than filled in place.
     */
    private ArrayList featuredProducts = new ArrayList();

    private AdLandingPageProductsManager() {
    }

    public static AdLandingPageProductsManager getInstance() {
        if (instance == null) {
            instance = new AdLandingPageProductsManager();
        }
        return instance;
    }

    /**
     * Linear scan that returns the first product with a matching id, or null when none matches,
     * which includes the time while a load is pending.
     */
    public ProductItem getProductById(long productId) {
        for (FeaturedProduct featuredProduct : (ArrayList<FeaturedProduct>) featuredProducts) {
            if (featuredProduct.getProductId() == productId) {
                return featuredProduct;
            }
        }

        return null;
    }

    public void loadProducts(String customDealRef, String storeNumber) {
        // Cleared before the request so readers never see the previous results once a new load has
        // started.
        featuredProducts.clear();
        WSManagerAdApi wsManagerAdApi = WSManagerAdApi.getInstance();
        wsManagerAdApi.fetchAdProducts(this, customDealRef, storeNumber);
    }

    /**
     * Handler for the onProductsLoaded callback
     */
    @Override
    public void onProductsLoaded(ArrayList products, int responseCode, boolean connectionError) {
        // Both conditions must hold, so a 200 that arrives with a connection error still counts as
        // a failure.
        if (responseCode == 200 && !connectionError) {
            featuredProducts = products;
            context.sendBroadcast(new Intent(BusinessConstants.ACTION_AD_PRODUCTS_LOADED));
        } else {
            context.sendBroadcast(new Intent(BusinessConstants.ACTION_AD_PRODUCTS_FAILED));
            String error;
            // Response codes are checked before the connection flag, so a 404 with a connection
            // error logs "Resource not found"; a 503 without one logs "503 Unexpected response
            // code".
            if (responseCode == 400) {
                error = String.format(Locale.ENGLISH, "%d Bad request", responseCode);
            } else if (responseCode == 404) {
                error = "Resource not found";
            } else if (connectionError) {
                error = "No Internet connection";
            } else {
                error = String.format(Locale.ENGLISH, "%d Unexpected response code", responseCode);
            }
            Logger.getInstance().logError(error);
        }
    }

    public ArrayList<ProductItem> getProducts() {
        // Returns the held list object itself, so callers see the list that the next successful
        // load puts in its place only if they call again.
        return featuredProducts;
    }

}
