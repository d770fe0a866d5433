/*
 * Turns the AppConfig array of a JSON object into a map from each entry's Key string to its Data
 * string.
 */
package com.altario.access.webservice.p2g.handlers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationConfigParser {

    public static Map parseAppConfig(JSONObject obj) throws JSONException {
        Map map = new HashMap();

        // A missing or JSON-null AppConfig yields an empty map, not null.
        if (obj.has("AppConfig") && !obj.isNull("AppConfig")) {
            JSONArray configs = obj.getJSONArray("AppConfig");
            for (int i = 0; i < configs.length(); i++) {
                JSONObject config = configs.getJSONObject(i);
                if (config.has("Key") && config.has("Data")) {
                    // Entries lacking Key or Data are skipped, and a repeated Key keeps the Data
                    // of the later entry.
                    map.put(config.getString("Key"), config.getString("Data"));
                }
            }
        }

        return map;
    }
}
