/*
 * Reads the list returned after creating a list and reports it through onMyList on a
 * CheckoutDelegate. Success here is 201 Created, not 200. handleResponse passes 201 and
 * 400/404/500 to parseResponse, drops 403, and reports null for every other status, including 200.
 * Id, Name and Links from the body fill the MyList.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.CircularData.s2g.data.MyList;
import com.altario.access.webservice.s2g.callback.CheckoutDelegate;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * 
 * This parser class extends the main JSON parse class to overwrite the different
 * functions that are called on the different responses.
 *
 */
public class CreateListParser extends MainJSONParser {

	private CheckoutDelegate delegate;
	
	public CreateListParser(CheckoutDelegate delegate) {
		super(delegate);
		this.delegate = delegate;
	}
	
	@Override
	public void onFailure() {
		delegate.onMyList((MyList) null, (ErrorMessage) null, position);
	}
	
	@Override
	public void parseResponse(HttpResponse response) throws JSONException {
		try {
			super.parseResponse(response);
			if (position == HttpStatus.SC_CREATED) {
				JSONObject jsonObject = new JSONObject(readContent(response.getEntity().getContent()));
				MyList myList = new MyList();
				
				if (jsonObject.has("Id")){
					// The Id is stored as the list name and Name as the title.
					myList.setListName(jsonObject.getString("Id"));
				}
				
				if (jsonObject.has("Name")) {
					myList.setTitle(jsonObject.getString("Name"));
				}
				
				// Links is not null-checked, so a JSON null value makes getJSONArray throw
				// JSONException, which handleResponse turns into onFailure. Links missing Rel or
				// Uri are skipped.
				if (jsonObject.has("Links")) {
					JSONArray links = jsonObject.getJSONArray("Links");
					HashMap linksHashMap = new HashMap();
					for (int i = 0; i < links.length(); i++) {
						JSONObject link = links.getJSONObject(i);
						if (link.has("Rel") && link.has("Uri")) {
							linksHashMap.put(link.getString("Rel"), link.getString("Uri"));
						}
					}
					myList.setItems(linksHashMap);
				}
				
				delegate.onMyList(myList, null, position);
			} else if (position != HttpStatus.SC_FORBIDDEN) {
				// On 400, 404 or 500 the list is null and the error value is passed along.
				delegate.onMyList((MyList) null, error, position);
			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	
	@Override
	@SneakyThrows
	public void handleResponse(HttpResponse response) {
		super.handleResponse(response);
		switch (position) {
		case HttpStatus.SC_CREATED:
			try {
				parseResponse(response);
			} catch (JSONException e) {
				onFailure();
				e.printStackTrace();
			}
			break;
		case HttpStatus.SC_BAD_REQUEST:
		case HttpStatus.SC_NOT_FOUND:
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			try {
				parseResponse(response);
			} catch (JSONException e) {
				onFailure();
				e.printStackTrace();
			}
			break;
		case HttpStatus.SC_FORBIDDEN:
			// Forbidden responses are not reported to the delegate
			break;
		default:
			// A 200 response also ends here and is reported as a null list and a null error.
			this.delegate.onMyList((MyList) null, (ErrorMessage) null, position);
			break;
		}
	}

	/**
	 * Rethrows the given exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
