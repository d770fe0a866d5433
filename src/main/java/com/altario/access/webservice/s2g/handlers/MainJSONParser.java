/*
 * Base for the service's response handlers. It records the HTTP status in position and statusCode,
 * sends 403 to the AuthenticationDelegate, and parses the body of 400, 404 and 500 into error for
 * subclasses to pass on. Subclasses call super.handleResponse first and super.parseResponse at the
 * start of their own parseResponse, so error is set before they use it. It also supplies static
 * error parsing and a recursive invoice reader.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.Invoice;
import com.altario.access.webservice.JSONParser;
import com.altario.access.webservice.s2g.callback.AuthenticationDelegate;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainJSONParser extends JSONParser{
	protected AuthenticationDelegate authDelegate;
	/**
	 * Stays null until an error body has been parsed.
	 */
	protected ErrorMessage error;
	protected int statusCode;
	
	public MainJSONParser(AuthenticationDelegate delegate){
		authDelegate = delegate;		
	}
	
	/**
	 * Takes the first element when the body is an array, or the object itself. It returns null for
	 * an empty array, for any other value, or when Text is missing or JSON null.
	 */
	public static ErrorMessage parseError(JSONTokener tokener) throws JSONException {
		Object value;
		JSONObject errorObject = null;
		value = tokener.nextValue();
		if(value instanceof JSONArray){
			JSONArray array = (JSONArray)value;
			if(array.length() > 0){
				errorObject = array.getJSONObject(0);
			}
		}else if(value instanceof JSONObject){
			errorObject = (JSONObject)value;
		}
		
		ErrorMessage message = null;
		if( errorObject != null ){
            if(errorObject.has("Text") && !errorObject.isNull("Text")){
                message = new ErrorMessage();
                message.setMessage(errorObject.getString("Text"));
            }
        }
		return message;
	}

    /**
     * Maps Name to number and Value to status. A non-empty Items array has the same shape and is
     * parsed recursively into the invoice's lines; an empty one leaves lines unset.
     */
    public ArrayList parseInvoices(JSONArray a) throws JSONException{

        ArrayList invoices = new ArrayList();

        for(int i =0; i < a.length(); i++){
            JSONObject invoice = a.getJSONObject(i);
            Invoice inv = new Invoice();
            if(invoice.has("Name")){
                inv.setNumber(invoice.getString("Name"));
            }
            if(invoice.has("Items")){
                JSONArray items = invoice.getJSONArray("Items");
                if(items.length() != 0){
                    inv.setLines(parseInvoices(items));
                }
            }
            if(invoice.has("Value")){
                inv.setStatus(invoice.getString("Value"));
            }
            invoices.add(inv);
        }

        return invoices;
    }
	@Override
	public void onFailure() {
		// The default only marks the status as -1; subclasses override this to notify their own
		// delegate instead.
		position = -1;
	}
	@Override
	protected void parseResponse(HttpResponse response) throws JSONException, IOException {
		// This runs first inside every subclass's parseResponse, so for these statuses the body is
		// read here and subclasses use error rather than read it again.
		if(position == 403){			
			error = parseError(new JSONTokener(readContent(response.getEntity().getContent())));
			authDelegate.onError(error, position);
		}else if(position == 400 ||
				position == 404 || position == 500){
			error = parseError(new JSONTokener(readContent(response.getEntity().getContent())));
		}
	}

	@Override
	public void handleResponse(HttpResponse response) throws IOException {
		// Both fields hold the same status, and every later branch in this class and its
		// subclasses tests position.
		statusCode = position = response.getStatusLine().getStatusCode();
		if(position == 403){
			try {
				// parseResponse is virtual, so the subclass version runs here. It calls back into
				// this class's version, which notifies authDelegate, and its own 403 branch is
				// empty, so the delegate is told only once.
				parseResponse(response);
			} catch (JSONException e) {
				onFailure();
				e.printStackTrace();
			}
		}
	}
}
