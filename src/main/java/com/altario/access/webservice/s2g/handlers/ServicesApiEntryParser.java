/*
 * Reads an HTTP response that lists service links and reports them to a ServicesApiEntryDelegate
 * as a map from each link's Rel to its Uri. handleResponse first runs the superclass handling. It
 * then sends statuses 200, 400, 404 and 500 through parseResponse, and reports any other status
 * except 403 with a null map and a null error. A JSON error ends in onFailure, which also reports
 * a null map and a null error. A 403 gets no callback from this class.
 */
package com.altario.access.webservice.s2g.handlers;

import com.altario.access.webservice.s2g.callback.ServicesApiEntryDelegate;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesApiEntryParser extends MainJSONParser {
    /**
     * The same object handed to the superclass, kept with its own type so onServicesEntry can be
     * called on it.
     */
    private ServicesApiEntryDelegate delegate;

    public ServicesApiEntryParser(ServicesApiEntryDelegate delegate) {
        super(delegate);
        this.delegate = delegate;
    }

    @Override
    public void onFailure() {
        delegate.onServicesEntry(null, null, statusCode);
    }

    @Override
    public void parseResponse(HttpResponse response) throws JSONException, IOException {
        super.parseResponse(response);
        if (statusCode == 200) {
            HashMap<String, String> parsedItems = new HashMap<String, String>();
            JSONObject jo = new JSONObject(readContent(response.getEntity().getContent()));
            // A missing or null Links array still delivers an empty map. Example:
            // [{"Rel":"a","Uri":"x"},{"Rel":"b"}] yields {a=x}, because the second entry lacks Uri
            // and is skipped. A repeated Rel keeps the last Uri.
            if (jo.has("Links") && !jo.isNull("Links")) {
                JSONArray links = jo.getJSONArray("Links");
                for (int i = 0; i < links.length(); i++) {
                    JSONObject link = links.getJSONObject(i);
                    if (link.has("Rel") && link.has("Uri")) {
                        parsedItems.put(link.getString("Rel"), link.getString("Uri"));
                    }
                }
            }
            delegate.onServicesEntry(parsedItems, null, statusCode);
        } else {
            // For 400, 404 and 500 the inherited error is passed on with a null map, while a 403
            // is dropped here as well.
            if (statusCode != 403)
                delegate.onServicesEntry(null, error, statusCode);
        }
    }

    @Override
    public void handleResponse(HttpResponse response) throws IOException {
        super.handleResponse(response);
        if (statusCode == 200) {
            try {
                parseResponse(response);
            } catch (JSONException e) {
                onFailure();
                e.printStackTrace();
            }
        } else if (statusCode == 400 || statusCode == 404 || statusCode == 500) {
            try {
                parseResponse(response);
            } catch (JSONException e) {
                onFailure();
                e.printStackTrace();
            }
        } else {
            if (statusCode != 403)
                delegate.onServicesEntry(null, null, statusCode);
        }
    }
}
