/*
 * Builds the request for each checkout step and hands it to the shared WebServiceManager, pairing
 * it with a WSHandler that wraps a step-specific parser around the caller's CheckoutDelegate, so
 * each response comes back through that parser's delegate callback. GET calls need only a URL plus
 * store and session ids. PUT and POST calls first assemble a JSON body by hand with a
 * StringBuilder, passing most free-text values through jsonEscape. The class keeps no request
 * state beyond its lazily created single instance, so each call stands alone and calls can come in
 * any order.
 */
package com.altario.access.webservice.s2g.apis;

import com.altario.CircularData.s2g.data.Address;
import com.altario.access.webservice.WSHandler;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.s2g.callback.CheckoutDelegate;
import com.altario.access.webservice.s2g.handlers.BillingAddressParser;
import com.altario.access.webservice.s2g.handlers.CheckoutParser;
import com.altario.access.webservice.s2g.handlers.CreateListParser;
import com.altario.access.webservice.s2g.handlers.DeliveryAddressParser;
import com.altario.access.webservice.s2g.handlers.FulfillmentDatesParser;
import com.altario.access.webservice.s2g.handlers.FulfillmentOptionsParser;
import com.altario.access.webservice.s2g.handlers.FulfillmentParser;
import com.altario.access.webservice.s2g.handlers.FulfillmentPutTimeParser;
import com.altario.access.webservice.s2g.handlers.FulfillmentTimesParser;
import com.altario.access.webservice.s2g.handlers.PopulateListParser;
import com.altario.access.webservice.s2g.handlers.PutCheckoutParser;
import com.altario.util.DataUtils;

import org.json.JSONObject;

public class WSManagerCheckoutApi {

    /**
     * Created on the first getInstance call and reused afterwards; nothing in this class resets
     * it.
     */
    private static WSManagerCheckoutApi instance = null;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private WSManagerCheckoutApi(){}

    /**
     * Returns the one shared instance, creating it only if none exists yet.
     */
    public static WSManagerCheckoutApi getInstance() {
        if(instance == null) {
            instance = new WSManagerCheckoutApi();
        }
        return instance;
    }

    // escapes quotes, backslashes and control characters for use inside a json string
    private static String jsonEscape(String value) {
        // A null value stays null, and StringBuilder.append then writes the four characters null
        // between the quotes each caller adds.
        if(value == null) {
            return null;
        }
        // JSONObject.quote returns the value wrapped in double quotes with special characters
        // escaped, so the text He said "hi" comes back with a leading and trailing quote and a
        // backslash before each inner quote.
        String quoted = JSONObject.quote(value);
        // Dropping the first and last character removes those outer quotes, because every caller
        // writes its own quotes around the result; an empty input gives an empty result.
        return quoted.substring(1, quoted.length() - 1);
    }

    public void fetchCheckout(CheckoutDelegate delegate, String request_url, String store_id, String session_id) {

        // CheckoutParser turns the GET response into the matching delegate callback; no body is
        // sent.
        WSHandler handler = new WSHandler(new CheckoutParser(delegate));
        WebServiceManager.getInstance().sendGet(request_url, store_id, session_id, handler);
    }

    public void putFulfillmentTime(CheckoutDelegate delegate, String request_url, String store_id, String session_id, long timeslotid, String  fulfillmentType){

        // For timeslotid 42 and type Delivery the body is {"TimeslotId" : 42,"FulfillmentType" :
        // "Delivery"}, with the id written as a bare number.
        StringBuilder sb = new StringBuilder();
        sb.append("{");  //begin json
        sb.append("\"TimeslotId\" : ").append(timeslotid).append(",");
        sb.append("\"FulfillmentType\" : ").append("\"").append(fulfillmentType).append("\"");
        sb.append("}"); //end json

        // FulfillmentPutTimeParser reports the outcome of the PUT to the delegate.
        WSHandler handler = new WSHandler(new FulfillmentPutTimeParser(delegate));
        WebServiceManager.getInstance().sendPut(request_url, store_id, null, session_id, sb.toString(), handler);
    }

    public void putDeliveryAddress(CheckoutDelegate delegate, String request_url, String store_id, String session_id, Address address){

        // The body nests the address fields in an Address object, with Instructions as an optional
        // sibling, e.g. {"Address" : {...},"Instructions" : "..."}.
        StringBuilder sb = new StringBuilder();
        //put together the address json
        sb.append("{"); //begin json

        sb.append("\"Address\" : {");
        sb.append("\"FirstName\" : \"").append(jsonEscape(address.getFirstName())).append("\",");
        sb.append(" \"LastName\" : \"").append(jsonEscape(address.getLastName())).append("\",");

        //phone #1 always required
        sb.append("\"Phone1\" : { \"Number\": \"").append(jsonEscape(address.getPhone1())).append("\",");
        // Each phone is an object of Number and IsMobile, and its closing }, keeps a comma because
        // the address lines always follow.
        sb.append("\"IsMobile\" :").append(Boolean.toString(address.isPhone1Mobile())).append("},");

        //optional phone #2
        if(!DataUtils.isBlank(address.getPhone2())){
            // Phone2 is sent only when DataUtils.isBlank reports it not blank, so a missing second
            // phone leaves the key out rather than sending an empty object.
            sb.append("\"Phone2\" : { \"Number\": \"").append(jsonEscape(address.getPhone2())).append("\",");
            sb.append("\"IsMobile\" :").append(Boolean.toString(address.isPhone2Mobile())).append("},");
        }

        //address info
        sb.append("\"Line1\" : \"").append(jsonEscape(address.getCity())).append("\",");
        sb.append("\"Line2\" : \"").append(jsonEscape(address.getState())).append("\",");
        sb.append(" \"City\" : \"").append(jsonEscape(address.getCountry())).append("\",");

        //optional State
        if(!DataUtils.isBlank(address.getPhone())) {
            // Like Phone2 this key is optional, and it ends with its own comma so that Zip can
            // follow either way.
            sb.append("\"State\" : \"").append(jsonEscape(address.getPhone())).append("\",");
        }

        // Zip is always the last key, so it has no trailing comma; the next brace closes the
        // Address object.
        sb.append("\"Zip\" : \"").append(jsonEscape(address.getCompany())).append("\"");
        sb.append("}"); //End addresses

        //optional instructions
        if(address.getInstructions() != null){
            // Added whenever Instructions is non-null, even when empty, and starts with its own
            // comma because it follows the closed Address object.
            sb.append(",").append("\"Instructions\" : \"").append(jsonEscape(address.getInstructions())).append("\"");
        }
        sb.append("}"); //End json

        WSHandler handler = new WSHandler(new DeliveryAddressParser(delegate));
        WebServiceManager.getInstance().sendPut(request_url, store_id, null, session_id, sb.toString(), handler);
    }

    public void putCheckout(CheckoutDelegate delegate, String request_url, String store_id, String session_id, String body){
        // The caller supplies the whole body; nothing here builds or escapes it.
        WSHandler handler = new WSHandler(new PutCheckoutParser(delegate));
        WebServiceManager.getInstance().sendPut(request_url, store_id, session_id, body, "", handler);
    }

    public void createList(CheckoutDelegate delegate, String request_url, String store_id, String session_id, String filter, String json_name){

        // The body is a single Name field, e.g. {"Name" : "Weekly"}; filter goes to sendPost
        // separately and is not part of the body.
        StringBuilder sb = new StringBuilder();
        sb.append("{"); //begin json
        sb.append("\"Name\" : \"").append(jsonEscape(json_name)).append("\"");
        sb.append("}"); //end json

        // CreateListParser reports the created list to the delegate.
        WSHandler handler = new WSHandler(new CreateListParser(delegate));
        WebServiceManager.getInstance().sendPost(request_url, store_id, session_id, filter, sb.toString(), handler, false);
    }

    public void fetchFulfillmentOptions(CheckoutDelegate delegate, Object[] args, String store_id, String session_id) {

        WSHandler handler = new WSHandler(new FulfillmentOptionsParser(delegate));
        // Only args[0] is used, turned into the request URL by toString; an empty array or a null
        // first element throws before any request is sent.
        WebServiceManager.getInstance().sendGet(args[0].toString(), store_id, session_id, handler);
    }

    public void fetchFulfillmentDates(CheckoutDelegate delegate, String request_url, String store_id, String session_id) {

        // FulfillmentDatesParser reports the parsed dates to the delegate.
        WSHandler handler = new WSHandler(new FulfillmentDatesParser(delegate));
        WebServiceManager.getInstance().sendGet(request_url, store_id, session_id, handler);
    }

    public void putBillingAddress(CheckoutDelegate delegate, String request_url, String store_id, String session_id, Address address){

        // Same fields and optional keys as putDeliveryAddress, but placed at the top level of the
        // body with no Address wrapper and no Instructions.
        StringBuilder sb = new StringBuilder();
        //put together the address json
        sb.append("{"); //begin json

        sb.append("\"FirstName\" : \"").append(jsonEscape(address.getFirstName())).append("\",");
        sb.append(" \"LastName\" : \"").append(jsonEscape(address.getLastName())).append("\",");

        //phone #1 always required
        sb.append("\"Phone1\" : { \"Number\": \"").append(jsonEscape(address.getPhone1())).append("\",");
        sb.append("\"IsMobile\" :").append(Boolean.toString(address.isPhone1Mobile())).append("},");

        //optional phone #2
        if(!DataUtils.isBlank(address.getPhone2())){
            sb.append("\"Phone2\" : { \"Number\": \"").append(jsonEscape(address.getPhone2())).append("\",");
            sb.append("\"IsMobile\" :").append(Boolean.toString(address.isPhone2Mobile())).append("},");
        }

        //address info
        sb.append("\"Line1\" : \"").append(jsonEscape(address.getCity())).append("\",");
        sb.append("\"Line2\" : \"").append(jsonEscape(address.getState())).append("\",");
        sb.append(" \"City\" : \"").append(jsonEscape(address.getCountry())).append("\",");

        //optional State
        if(!DataUtils.isBlank(address.getPhone())) {
            sb.append("\"State\" : \"").append(jsonEscape(address.getPhone())).append("\",");
        }

        // Zip closes the field list without a comma, followed directly by the closing brace.
        sb.append("\"Zip\" : \"").append(jsonEscape(address.getCompany())).append("\"");

        sb.append("}"); //End json

        WSHandler handler = new WSHandler(new BillingAddressParser(delegate));
        WebServiceManager.getInstance().sendPut(request_url, store_id, null, session_id, sb.toString(), handler);
    }

    public void populateList(CheckoutDelegate delegate, String request_url, String store_id, String session_id, String body){
        //example of json post
        /*
        *{
            "Items" : [
                {"Sku" : "tosca1", "Quantity" : 1},
                {"Sku" : "tosca2", "Quantity": 2}
            ]
        }
        * */
        StringBuilder sb = new StringBuilder();
        //put together the items in the format above
        sb.append("{"); //begin json
        // body is inserted as is, so it must already be a JSON array in the form shown above; it
        // is neither escaped nor checked.
        sb.append("\"Items\" : ").append(body);
        sb.append("}"); //end json

        // PopulateListParser reports the result of the POST to the delegate.
        WSHandler handler = new WSHandler(new PopulateListParser(delegate));
        WebServiceManager.getInstance().sendPost(request_url, store_id, null, session_id, sb.toString(), handler, false);
    }

    public void fetchFulfillment(CheckoutDelegate delegate, Object[] args, String store_id, String session_id) {

        WSHandler handler = new WSHandler(new FulfillmentParser(delegate));
        // As in fetchFulfillmentOptions, args must hold a non-null first element, whose toString
        // becomes the URL.
        WebServiceManager.getInstance().sendGet(args[0].toString(), store_id, session_id, handler);

    }

    public void fetchFulfillmentTimes(CheckoutDelegate delegate, String request_url, String store_id, String session_id) {

        // FulfillmentTimesParser reports the parsed times to the delegate.
        WSHandler handler = new WSHandler(new FulfillmentTimesParser(delegate));
        WebServiceManager.getInstance().sendGet(request_url, store_id, session_id, handler);
    }
}
