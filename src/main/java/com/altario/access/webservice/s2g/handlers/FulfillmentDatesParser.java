/*
 * Reads the available fulfillment dates from a JSON response and passes them to
 * CheckoutDelegate.onItemList along with the status. On 200 each AvailableDates entry becomes a
 * FulfillmentDate. On 400, 404 and 500 the base class parses the error body, and the list is sent
 * with that error. A JSONException during parsing ends in onFailure, which sends a null list and a
 * null error.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.CircularData.s2g.data.FulfillmentDate;
import com.altario.access.webservice.s2g.callback.CheckoutDelegate;
import com.altario.util.DateFormatUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FulfillmentDatesParser extends MainJSONParser {
	private CheckoutDelegate checkoutDelegate;
	/**
	 * Created once in the constructor, so repeated parses on the same instance append to one list.
	 */
	private ArrayList dates;

	
	public FulfillmentDatesParser(CheckoutDelegate delegate){
		super(delegate);
		checkoutDelegate = delegate;
		dates = new ArrayList();
	}
	@Override
	public void onFailure(){
		checkoutDelegate.onItemList(null, null, position);
	}
	@Override
	public void parseResponse(HttpResponse response) throws JSONException, IOException {
		super.parseResponse(response);
        if(position == 200){
            JSONObject o = null;
            // For 200 the base class has not read the body, so it is read only here.
            o = new JSONObject(readContent(response.getEntity().getContent()));
            // A missing or JSON-null AvailableDates still leads to a callback, with the list left
            // empty.
            if(o.has("AvailableDates") && !o.isNull("AvailableDates")){
                JSONArray a = o.getJSONArray("AvailableDates");
                for (int i = 0; i < a.length(); i++) {
                    JSONObject data = a.getJSONObject(i);

                    FulfillmentDate date = new FulfillmentDate();
                    if(data.has("Date")){
                    	// The Date text is read with the pattern yyyy-MM-dd'T'HH:mm:ss; entries
                    	// without Date leave the date unset.
                    	date.setDate(DateFormatUtils.parseDateToLocal(data.getString("Date"), "yyyy-MM-dd'T'HH:mm:ss"));
                    }
                    if(data.has("TimesAvailableUri")){
                    	// The TimesAvailableUri link is kept in the label field.
                    	date.setLabel(data.getString("TimesAvailableUri"));
                    }
                    dates.add(date);
                }
            }
            checkoutDelegate.onItemList(dates, null, position);

        }else if(position == 403){

        }else{
            // Error statuses send the list as it stands, empty unless an earlier parse filled it,
            // with the error parsed by the base class.
            checkoutDelegate.onItemList(dates, error, position);
        }
	}

	@Override
	public void handleResponse(HttpResponse response) throws IOException {
		super.handleResponse(response);
		if(position == 200){
			try {
				parseResponse(response);
			} catch (JSONException e) {
				onFailure();
				e.printStackTrace();
			}
		}else if( position == 400 ||
				position == 404 || position == 500){
			try {
				parseResponse(response);
			} catch (JSONException e) {
				onFailure();
				e.printStackTrace();
			}
		}else if (position == 403){

		}else{
			// Unlisted statuses are reported with nulls and no body read.
			checkoutDelegate.onItemList(null, null, position);
		}	
	}
}
