/*
 * Handles the reply to setting a fulfillment time and reports it through
 * CheckoutDelegate.onAddressError. For 200 and 409 it reads the Messages array, sorts the entries
 * by Code into shopping-rule error, warning and info, and stores the most severe one in error with
 * the status as its code. 400, 404 and 500 pass on the error parsed by the base class.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.s2g.callback.CheckoutDelegate;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FulfillmentPutTimeParser extends MainJSONParser {
	private CheckoutDelegate checkoutDelegate;
	
	
	public FulfillmentPutTimeParser(CheckoutDelegate checkoutDelegate){
		super(checkoutDelegate);
		this.checkoutDelegate = checkoutDelegate;		
	}
	@Override
	public void onFailure(){
		checkoutDelegate.onAddressError(null, position);
	}
	@Override
	public void parseResponse(HttpResponse response) throws JSONException, IOException {
	    super.parseResponse(response);
	    // 409 is not among the statuses the base class parses, so its body is still unread and can
	    // be parsed here.
	    if(position == 200 || position == 409){
	        JSONObject o = null;

	        o = new JSONObject(readContent(response.getEntity().getContent()));
	        if(o.has("Messages") && !o.isNull("Messages")){

				JSONArray jsonAcArray = o.getJSONArray("Messages");
				String warningMessage = null;
				// These ints serve as flags: each is set to position, which is never zero here,
				// when its kind of message is found.
				int warningValue = 0;
				String errorText = null;
				int errorValue = 0;
				int infoValue = 0;
				String infoMessage = null;
				
				for (int i = 0; i < jsonAcArray.length(); i++) {
					JSONObject curObj = jsonAcArray.getJSONObject(i);
					if(curObj.has("Code") && curObj.has("Text")) {
						// A new ErrorMessage is made for every entry with Code and Text, so only
						// the one from the last such entry survives; its fields are filled below.
						error = new ErrorMessage();

						if(curObj.getString("Code").equals("ShoppingRuleError"))
						{
							// A later entry of the same kind overwrites the text of an earlier
							// one.
							errorValue = position;
							errorText = curObj.getString("Text");
							
						}
						else if(curObj.getString("Code").equals("ShoppingRuleWarning"))
						{
							warningValue = position;									
							warningMessage = curObj.getString("Text");
						}
						else if(curObj.getString("Code").equals("ShoppingRuleInfo"))
						{
							infoValue = position;									
							infoMessage = curObj.getString("Text");
						}
					}
				}
				// errors take precedence over warnings, warnings over info messages
				if(errorValue != 0)
				{
					// Example: at 409, a warning "A" followed by an error "B" leaves error with
					// message B and code 409. If entries have Code and Text but no known Code,
					// error stays an empty ErrorMessage.
					error.setMessage(errorText);
					error.setCode(errorValue);
				}
				else if(warningValue != 0)
				{
					error.setMessage(warningMessage);
					error.setCode(warningValue);
				}
				else if(infoValue != 0)
				{
					error.setMessage(infoMessage);
					error.setCode(infoValue);
				}
			}
	        // Without Messages, error keeps its earlier value, which is null unless something set
	        // it before.
	        checkoutDelegate.onAddressError(error, position);

	    }else if(position == 403){

	    }else{
			checkoutDelegate.onAddressError(error, position);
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
		}else if(position == 409){
			try {
				parseResponse(response);
			} catch (JSONException e) {
				onFailure();
				e.printStackTrace();
			}
		}else if(position == 400 ||
				position == 404 || position == 500){
			try {
				parseResponse(response);
			} catch (JSONException e) {
				onFailure();
				e.printStackTrace();
			}

		}else if(position == 403){

		}else{
			// Unlisted statuses are reported with a null error and no body read.
			checkoutDelegate.onAddressError(null, position);
		}		
	}
}
