package com.altario.access.webservice.s2g.callback;

import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Product;

import java.util.List;

/**
 * The ProductDelegate is an interface for returning the model/data object(s)
 * associated with a web response for product information
 *
 */
public interface ProductDelegate extends AuthenticationDelegate
{

    /**
     * interface call back
     * @param product (single product object)
     * @param request_id The id of the request which triggered this delegate. (int code)
     */
    public void onProduct(Product product, int request_id);
    /**
     * interface call back
     * @param product (single product object)
     * @param msg (error message)
     * @param request_id (int code)
     */
    public void onProductLoaded(Product product, ErrorMessage msg, int request_id);
    /**
     * interface call back
     * @param products (List of products)
     * @param msg (error message)
     * @param request_id (int code)
     */
    public void onProducts(List products, ErrorMessage msg, int request_id);
    /**
     * interface call back
     * @param featuredProducts (List objects)
     * @param popularProducts (List objects)
     * @param fullSearch (List objects)
     * @param search_term (string)
     * @param msg (error message)
     * @param request_id (int code)
     */
    public void onProductGroups(List featuredProducts, List popularProducts, List fullSearch, String search_term, ErrorMessage msg, int request_id);
}
