/*
 * Collects the fulfillment option links of a 200 response into a map from each Rel to its Uri and
 * passes it to CheckoutDelegate.onHashMap. 400, 404 and 500 send a null map with the error the
 * base class parsed. Every other status except 403 sends nulls.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.access.webservice.s2g.callback.CheckoutDelegate;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FulfillmentOptionsParser extends MainJSONParser{
	private CheckoutDelegate checkoutDelegate;

	public FulfillmentOptionsParser(CheckoutDelegate delegate){
		super(delegate);
		checkoutDelegate = delegate;
	}
	@Override
	public void onFailure(){
		checkoutDelegate.onHashMap(null, null, position);
	}
	@Override
	public void parseResponse(HttpResponse response) throws JSONException, IOException {
		super.parseResponse(response);

        if(position == 200){
            JSONObject o = null;
            o = new JSONObject(readContent(response.getEntity().getContent()));
            // When Links is absent or JSON null, the 200 response produces no callback at all.
            if(o.has("Links") && !o.isNull("Links")){
                JSONArray a = o.getJSONArray("Links");
                HashMap map = new HashMap();
                for (int i = 0; i < a.length(); i++) {
                    JSONObject data = a.getJSONObject(i);
                    // Entries missing either key are skipped; a repeated Rel keeps the last Uri,
                    // because HashMap.put replaces the earlier value.
                    if(data.has("Rel") && data.has("Uri")){
                        map.put(data.getString("Rel"), data.getString("Uri"));
                    }
                }

                // At 200 the base class has not parsed an error, so error is null unless an
                // earlier call on this instance set it.
                checkoutDelegate.onHashMap(map, error, position);
            }

        }else if(position == 403){

        }else{
            checkoutDelegate.onHashMap(null, error, position);
        }
	}
	
	@Override
	public void handleResponse(HttpResponse response) throws IOException {
		super.handleResponse(response);
		if(position == 200 ){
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
		}else if(position == 403){
	
		}else{
			// Unlisted statuses, 204 among them, are reported with a null map and a null error.
			checkoutDelegate.onHashMap(null, null, position);
		}		
	}
}
