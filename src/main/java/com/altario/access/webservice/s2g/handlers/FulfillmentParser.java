/*
 * Builds a Fulfillment from a 200 response: a plain-text message and a list of DistrictOption
 * entries, each holding a name and the URI for its dates. The result goes to
 * CheckoutDelegate.onFulfillment. 400, 404 and 500 send null with the error the base class parsed.
 * A JSONException sends nulls through onFailure.
 */
package com.altario.access.webservice.s2g.handlers;

import android.text.Html;

import com.altario.CircularData.s2g.data.DistrictOption;
import com.altario.CircularData.s2g.data.Fulfillment;
import com.altario.access.webservice.s2g.callback.CheckoutDelegate;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FulfillmentParser extends MainJSONParser {
	private CheckoutDelegate checkoutDelegate;

	
	public FulfillmentParser(CheckoutDelegate delegate){
		super(delegate);
		checkoutDelegate = delegate;
	}
	@Override
	public void onFailure(){
		checkoutDelegate.onFulfillment(null, null, position);
	}
	@Override
	public void parseResponse(HttpResponse response) throws JSONException, IOException {
		super.parseResponse(response);
        if(position == 200){
            JSONObject o = null;
            o = new JSONObject(readContent(response.getEntity().getContent()));
            Fulfillment fulfillment = new Fulfillment();
            if(o.has("FulfillmentMessage")){
            	// Html.fromHtml drops the markup, so the type holds plain text.
            	fulfillment.setType(Html.fromHtml(o.getString("FulfillmentMessage")).toString());
            }
            if(o.has("FulfillmentMessageHtml")){
            	// This is set after FulfillmentMessage, so when both keys are present the Html
            	// variant is the one kept.
            	fulfillment.setType(Html.fromHtml(o.getString("FulfillmentMessageHtml")).toString());
            	
            }
            if(o.has("Options") && !o.isNull("Options")){
            	JSONArray a = o.getJSONArray("Options");
            	// The list is built only when Options is present and not JSON null; otherwise
            	// setDates is never called.
            	ArrayList dates = new ArrayList();
            	for (int i = 0; i < a.length(); i++) {
                    // Each element must be a JSON object, because the value is cast directly.
                    JSONObject option = (JSONObject) a.get(i);
                    DistrictOption districtOption = new DistrictOption();
                    if(option.has("Name")){
                    	districtOption.setName(option.getString("Name"));
                    }
                    if(option.has("DatesAvailableUri")){
                    	districtOption.setDatesAvailableUri(option.getString("DatesAvailableUri"));
                    }
                    dates.add(districtOption);
            	}
            	fulfillment.setDates(dates);
            }
            // The fulfillment is sent even when none of the keys matched, with its fields left
            // unset.
            checkoutDelegate.onFulfillment(fulfillment, null, position);

        }else if(position == 403){

        }else{
            // Error statuses reach here with error already filled by the base class from the body.
            checkoutDelegate.onFulfillment(null, error, position);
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
		}else if(
				position == 400 ||
				position == 404 ||
				position == 500){
			

			try {
				parseResponse(response);
			} catch (JSONException e) {
				onFailure();
				e.printStackTrace();
			}
		}else if (position == 403){

		}else{
			// Unlisted statuses are reported with nulls and no body read.
			checkoutDelegate.onFulfillment(null, null, position);

		}		
	}
}
