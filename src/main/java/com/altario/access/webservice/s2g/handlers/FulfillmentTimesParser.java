/*
 * Reads the available time slots of a 200 response into FulfillmentTime objects and passes the
 * list to CheckoutDelegate.onFulfillmentDates. Each slot carries start, end and cutoff times, a
 * numeric id and a type label. 400, 404 and 500 send the list with the error parsed by the base
 * class. A JSONException sends nulls through onFailure.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.CircularData.s2g.data.FulfillmentTime;
import com.altario.access.webservice.s2g.callback.CheckoutDelegate;
import com.altario.util.DateFormatUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FulfillmentTimesParser extends MainJSONParser {
	private CheckoutDelegate checkoutDelegate;
	/**
	 * Created once in the constructor, so repeated parses on the same instance append to one list.
	 */
	private ArrayList times;

	
	public FulfillmentTimesParser(CheckoutDelegate delegate){
		super(delegate);
		checkoutDelegate = delegate;
		times = new ArrayList();
	}
	@Override
	public void onFailure(){
		checkoutDelegate.onFulfillmentDates(null, null, position);
	}
	@Override
	public void parseResponse(HttpResponse response) throws JSONException, IOException {
		super.parseResponse(response);
        if(position == 200){
        	
			JSONObject o = null;
            o = new JSONObject(readContent(response.getEntity().getContent()));
            if(o.has("AvailableTimes") && !o.isNull("AvailableTimes")){
            	JSONArray a = o.getJSONArray("AvailableTimes");
                for (int i = 0; i < a.length(); i++) {
                	FulfillmentTime time = new FulfillmentTime();
                	JSONObject t = a.getJSONObject(i);
                	if(t.has("StartTime")){
                		// The pattern uses kk (hours 1 to 24) and parseDate, unlike the HH pattern
                		// and parseDateToLocal used for the dates.
                		time.setStartTime(DateFormatUtils.parseDate(t.getString("StartTime"), "yyyy-MM-dd'T'kk:mm:ss"));
                	}
                	if(t.has("EndTime")){
                		time.setEndTime(DateFormatUtils.parseDate(t.getString("EndTime"), "yyyy-MM-dd'T'kk:mm:ss"));
                	}
                	if(t.has("ExpiresTime")){
                		// ExpiresTime is stored as the slot's cutoff time.
                		time.setCutoffTime(DateFormatUtils.parseDate(t.getString("ExpiresTime"), "yyyy-MM-dd'T'kk:mm:ss"));
                	}
                	if(t.has("TimeslotId")){
                		// TimeslotId arrives as a string and is kept as a long. A non-numeric id
                		// throws NumberFormatException, which the JSONException handlers in
                		// handleResponse do not catch.
                		time.setTimestamp(Long.parseLong(t.getString("TimeslotId")));
                	}
                	if(t.has("FulfillmentType")){
                		// The FulfillmentType text is kept in the label field.
                		time.setLabel(t.getString("FulfillmentType"));
                	}
                	times.add(time);
                	
				}
            }
            // A missing or JSON-null AvailableTimes still leads to a callback, with the list left
            // empty.
            checkoutDelegate.onFulfillmentDates(times, null, position);

        }else if(position == 403){

        }else{
            // Error statuses send the list as it stands with the error parsed by the base class.
            checkoutDelegate.onFulfillmentDates(times, error, position);
        }
	}

	@Override
	public void handleResponse(HttpResponse response) throws IOException {
		super.handleResponse(response);
		if (position == 200){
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
			checkoutDelegate.onFulfillmentDates(null, null, position);
		}	
	}
}
