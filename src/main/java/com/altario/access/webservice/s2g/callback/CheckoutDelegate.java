package com.altario.access.webservice.s2g.callback;

import com.altario.CircularData.s2g.data.Checkout;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Fulfillment;
import com.altario.CircularData.s2g.data.MyList;

import java.util.ArrayList;
import java.util.HashMap;

/**
 Delegate for parsing checkout details
 */
public interface CheckoutDelegate extends AuthenticationDelegate {

    /**
     * interface call back
     * @param checkout (Checkout object)
     * @param msg (error message)
     * @param request_id (request id number)
     */
    public void onCheckout(Checkout checkout, ErrorMessage msg, int request_id);
    /**
     * interface call back
     * @param fulfillment (fulfillment object)
     * @param msg (error message)
     * @param request_id (request id number)
     */
    public void onFulfillment(Fulfillment fulfillment, ErrorMessage msg, int request_id);
    /**
     * interface call back
     * @param list (list object)
     * @param msg (error message)
     * @param request_id (request id number)
     */
    public void onMyList(MyList list, ErrorMessage msg, int request_id);
    /**
     * interface call back
     * @param items (shopping items)
     * @param msg (error message)
     * @param request_id (request id number)
     */
    public void onItemList(ArrayList items, ErrorMessage msg, int request_id);
    /**
     * interface call back
     * @param fulfillmentDates (fulfillment dates)
     * @param msg (error message)
     * @param request_id (request id number)
     */
    public void onFulfillmentDates(ArrayList fulfillmentDates, ErrorMessage msg, int request_id);
    /**
     * interface call back
     * @param map (mapped data object)
     * @param msg (error message)
     * @param request_id (request id number)
     */
    public void onHashMap(HashMap map, ErrorMessage msg, int request_id);
    /**
     * interface call back
     * @param msg (error message)
     * @param request_id (request id number)
     */
    public void onListError(ErrorMessage msg, int request_id);
    /**
     * This and the three callbacks below share onListError's shape: an ErrorMessage plus the id of
     * the failed request, with no result object. As plain interface methods, every implementer
     * must define all of them, even as no-ops.
     */
    public void onAddressError(ErrorMessage msg, int request_id);
    public void onTimeError(ErrorMessage msg, int request_id);
    public void onDeliveryError(ErrorMessage msg, int request_id);
    public void onStepError(ErrorMessage msg, int request_id);

}
