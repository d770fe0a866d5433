/*
 * Parses a JSON array of categories into Category objects and hands the list to a
 * CategoryDelegate. handleResponse sends 200 and 400/404/500 into parseResponse, skips 403, and
 * reports null for other statuses. Each successful parse appends to the categories field, so
 * repeated parses on one instance add to the same list.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.CircularData.s2g.data.Category;
import com.altario.access.webservice.s2g.callback.CategoryDelegate;

import java.io.IOException;
import java.util.ArrayList;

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
public class CategoriesParser extends MainJSONParser {
	
	private CategoryDelegate delegate;
	/**
	 * Never cleared; the same list goes to the delegate on both success and error.
	 */
	private ArrayList categories;
	
	public CategoriesParser(CategoryDelegate delegate) {
		super(delegate);
		this.delegate = delegate;
		categories = new ArrayList();
	}
	
	@Override
	public void onFailure() {
		delegate.onCategories(null, null, position);
	}
	
	@Override
	public void parseResponse(HttpResponse response) throws JSONException {
		try {
			super.parseResponse(response);
			if (position == HttpStatus.SC_OK) {
				// The body must be a top-level JSON array; an object body throws JSONException and
				// ends in onFailure.
				JSONArray jsonObject = new JSONArray(readContent(response.getEntity().getContent()));
				for (int i = 0; i < jsonObject.length(); i++) {
					Category category = new Category();
					JSONObject object = jsonObject.getJSONObject(i);
					
					if (object.has("Id")) {
						// Id and Products are read as text and parsed as numbers. A non-numeric
						// value throws NumberFormatException, which is not a JSONException, so it
						// does not go through onFailure.
						category.setId(Long.parseLong(object.getString("Id")));
					}
					
					if (object.has("Name")) {
						category.setName(object.getString("Name"));
					}
					
					if (object.has("Products")) {
						category.setProductCount(Integer.parseInt(object.getString("Products")));
					}
					
					if (object.has("Links") && !object.isNull("Links")) {
						JSONArray links = object.getJSONArray("Links");
						
						// Only the first link is read. An empty Links array makes getJSONObject(0)
						// throw JSONException, which ends in onFailure.
						if (links.getJSONObject(0).has("Uri")) {
							category.setUri(links.getJSONObject(0).getString("Uri"));
						}
						
						if (links.getJSONObject(0).has("Rel")) {
							category.setRel(links.getJSONObject(0).getString("Rel"));
						}
					}
					
					categories.add(category);
				}
				delegate.onCategories(categories, null, position);
			} else if (position != HttpStatus.SC_FORBIDDEN) {
				// On an error status the delegate still gets the list field, which is empty unless
				// an earlier parse filled it.
				delegate.onCategories(categories, error, position);
			}
		} catch (IOException e) {
			// The IOException is rethrown unchecked and bypasses onFailure.
			throw sneakyThrow(e);
		}
	}
	
	@Override
	@SneakyThrows
	public void handleResponse(HttpResponse response) {
		super.handleResponse(response);
		switch (position) {
		case HttpStatus.SC_OK:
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
			this.delegate.onCategories(null, null, position);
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
