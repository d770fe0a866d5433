/*
 * Converts a JSON array of circular objects into Circular objects, each of which may carry a
 * RunDate built from a nested object. parseCirculars loops over the array, parseCircular maps the
 * fields of one entry, and parseRunDate handles the nested date object.
 */
package com.altario.access.webservice.p2g.handlers;

import com.altario.CircularData.p2g.data.Circular;
import com.altario.CircularData.p2g.data.RunDate;
import com.altario.util.DateFormatUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircularIndexParser {

    private static Circular parseCircular(JSONObject obj) throws JSONException {
        Circular circular = new Circular();

        if (obj.has("Id")) {
            circular.setId(obj.getString("Id"));
        }

        // The mapping follows the code: ImageFile is stored as the title, Title becomes the file
        // URL and Thumbnail becomes the image URL.
        if (obj.has("ImageFile")) {
            circular.setTitle(obj.getString("ImageFile"));
        }

        if (obj.has("RunDate")) {
            circular.setRunDate(parseRunDate(obj.getJSONObject("RunDate")));
        }

        if (obj.has("Thumbnail")) {
            circular.setImageUrl(obj.getString("Thumbnail"));
        }

        if (obj.has("Title")) {
            circular.setFileUrl(obj.getString("Title"));
        }

        return circular;
    }

    public static List parseCirculars(JSONArray array) throws JSONException {
        List documents = new ArrayList();

        for (int i = 0; i < array.length(); i++) {
            documents.add(parseCircular(array.getJSONObject(i)));
        }

        return documents;
    }

    private static RunDate parseRunDate(JSONObject obj) throws JSONException {
        RunDate runDate = new RunDate();

        // The short display end-date string becomes the run date's name.
        if (obj.has("DisplayEndDateShort")) {
            runDate.setName(obj.getString("DisplayEndDateShort"));
        }

        if (obj.has("InternationalStartDate")) {
            // The pattern expects a date, a 24-hour time with seconds and a numeric zone offset
            // such as +0100.
            runDate.setDate(DateFormatUtils.parseDate(obj.getString("InternationalStartDate"),
                    "yyyy-MM-dd HH:mm:ss Z"));
        }

        return runDate;
    }
}
