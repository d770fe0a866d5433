/*
 * Interprets a checkout update response and reports at most one message to a CheckoutDelegate
 * through onListError. For statuses 200 and 409 the body is read for a Messages array. For 400,
 * 404 and 500 the inherited error is passed on unchanged, 403 reaches no callback, and any other
 * status reports a null error.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.s2g.callback.CheckoutDelegate;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PutCheckoutParser extends MainJSONParser {

	private CheckoutDelegate delegate;

	public PutCheckoutParser(CheckoutDelegate delegate) {
		super(delegate);
		this.delegate = delegate;
	}

	@Override
	public void onFailure() {
		delegate.onListError(null, position);		
	}

	// IO and JSON errors propagate to handleResponse
	@Override
	@SneakyThrows
	public void parseResponse(HttpResponse response) throws JSONException {
		super.parseResponse(response);
		
		if (position == 200 || position == 409) {

			// The three codes stay 0 until a matching message is seen. Each code is set from
			// position, which is 200 or 409 here, so any matching message leaves a nonzero code.
			String errorTxt = null;
			String warningTxt = null;
			String infoTxt = null;
			JSONObject obj;
			int errorCode = 0;
			int warningCode = 0;
			int infoCode = 0;
			
			obj = new JSONObject(readContent(response.getEntity().getContent()));
			
			if (obj.has("Messages") && !obj.isNull("Messages")) {
				
				JSONArray messageArray = obj.getJSONArray("Messages");
				
				for(int i = 0; i < messageArray.length(); i++) {
					
					JSONObject messageRow = messageArray.getJSONObject(i);
					
					if (messageRow.has("Code") && messageRow.has("Text")) {
						
						// A new ErrorMessage replaces error for every row that has both Code and
						// Text, even one whose Code matches none of the three. The object finally
						// passed on is the one made for the last such row.
						error = new ErrorMessage();
						
						// Codes must match exactly. A later row of the same kind overwrites the
						// earlier text, so two ShoppingRuleError rows leave the second row's text.
						if (messageRow.getString("Code").equals("ShoppingRuleError")) {
							
							int code = position;
							errorTxt = messageRow.getString("Text");
							
							errorCode = code;
							
						}  else if(messageRow.getString("Code").equals("ShoppingRuleWarning")) {
							
							int code = position;
							warningTxt = messageRow.getString("Text");
							
							warningCode = code;
							
						}  else if(messageRow.getString("Code").equals("ShoppingRuleInfo")) {
							
							int code = position;
							infoTxt = messageRow.getString("Text");
							
							infoCode = code;
							
						}							
						
						continue;
					}
					
				}
				
				
				// Report the most severe message: error, then warning, then info
				if(errorCode != 0) {
					// Example: with rows ShoppingRuleWarning "A" and ShoppingRuleInfo "B" on a
					// 409, errorCode stays 0, so the message becomes "A" with code 409.
					error.setMessage(errorTxt);
					error.setCode(errorCode);
					
				} else if (warningCode != 0) {
					error.setMessage(warningTxt);
					error.setCode(warningCode);
					
				} else if (infoCode != 0) {
					error.setMessage(infoTxt);
					error.setCode(infoCode);
					
				}					
				
			} 
			
			// If Messages is absent, null or has no complete rows, error is whatever the base
			// parser held, and nothing here sets its message.
			delegate.onListError(error, position);
			
		} else if (position == 403) {
			
		} else {
			delegate.onListError(error, position);
		}
	}

	@Override
	@SneakyThrows
	public void handleResponse(HttpResponse response) {
		super.handleResponse(response);
		
		if (position == 200) {
			try {
				parseResponse(response);
			} catch (JSONException e) {	
				onFailure();
				e.printStackTrace();
			}
		} else if (position == 409) {
			// A JSONException on 409 is reported to the delegate through onFailure.
			try {
				parseResponse(response);
			} catch (JSONException e) {
				onFailure();
				e.printStackTrace();
			}			
			
		} else if (position == 400 || position == 404 || position == 500) {
			
			try {
				parseResponse(response);
			} catch (JSONException e) {	
				onFailure();
				e.printStackTrace();
			}
			
		} else if (position == 403) {
			
		} else {
			delegate.onListError(null, position);
		}
		
	}

}
