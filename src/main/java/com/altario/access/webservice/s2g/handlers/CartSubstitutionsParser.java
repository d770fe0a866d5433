/*
 * Reads a cart's substitution settings from a JSON response and reports them to a CartDelegate
 * through onSubstitutionsResult. handleResponse sends 200 and 400/404/500 into parseResponse,
 * ignores 403, and reports null for any other status. parseResponse builds a CartSubstitutions
 * only on 200 and passes the error value on the error statuses. A JSONException from parsing
 * becomes onFailure, which reports null settings and a null error.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.CircularData.s2g.data.CartSubstitutions;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.access.webservice.s2g.callback.CartDelegate;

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
public class CartSubstitutionsParser extends MainJSONParser {

	private CartDelegate delegate;
	
	public CartSubstitutionsParser(CartDelegate delegate) {
		super(delegate);
		this.delegate = delegate;
	}
	
	@Override
	public void onFailure() {
		delegate.onSubstitutionsResult((CartSubstitutions) null, (ErrorMessage) null, position);
	}
	
	@Override
	public void parseResponse(HttpResponse response) throws JSONException {
		try {
			super.parseResponse(response);
			if (position == HttpStatus.SC_OK) {
				JSONObject jsonObject = new JSONObject(readContent(response.getEntity().getContent()));
				// A new object on each call, so no settings carry over from an earlier response.
				CartSubstitutions substitutions = new CartSubstitutions();
				
				if (jsonObject.has("AllowsSubstitutions")) {
					// getBoolean accepts a JSON boolean or the text "true"/"false"; any other
					// value throws JSONException and ends in onFailure.
					substitutions.setEnabled(jsonObject.getBoolean("AllowsSubstitutions"));
				}
				
				if (jsonObject.has("SubstitutionsPolicy")) {
					substitutions.setMessage(jsonObject.getString("SubstitutionsPolicy"));
				}
				
				// Each workflow link that has both Rel and Uri becomes a map entry, and a repeated
				// Rel keeps the last Uri; a missing or null WorkflowLinks leaves the substitutions
				// map unset.
				if (jsonObject.has("WorkflowLinks") && !jsonObject.isNull("WorkflowLinks")) {
					JSONArray workflows = jsonObject.getJSONArray("WorkflowLinks");
					HashMap linksHashMap = new HashMap();
					for (int i = 0; i < workflows.length(); i++) {
						JSONObject workflow = workflows.getJSONObject(i);
						if (workflow.has("Rel") && workflow.has("Uri")) {
							linksHashMap.put(workflow.getString("Rel"), workflow.getString("Uri"));
						}
					}
					substitutions.setSubstitutions(linksHashMap);
				}
				
				delegate.onSubstitutionsResult(substitutions, null, position);
			} else if (position != HttpStatus.SC_FORBIDDEN) {
				// On 400, 404 or 500 the settings are null and the error value is passed along.
				delegate.onSubstitutionsResult((CartSubstitutions) null, error, position);
			}
		} catch (IOException e) {
			// The IOException is rethrown unchecked, so it is not caught by the JSONException
			// handler in handleResponse.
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
			this.delegate.onSubstitutionsResult((CartSubstitutions) null, (ErrorMessage) null, position);
			break;
		}
	}

	/**
	 * Rethrows the given exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked after erasure, so a checked exception leaves without a throws
		// clause.
		throw (T) thrown;
	}
	
}
