/*
 * Builds CircularPage objects from the Pages array of a JSON object, reading the id, image file,
 * size, page number and title of each page.
 */
package com.altario.access.webservice.p2g.handlers;

import com.altario.CircularData.p2g.data.CircularPage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircularPageParser {

    public static List parsePages(JSONObject obj) throws JSONException {
        // Stays null when Pages is absent or JSON null, so callers get null rather than an empty
        // list; an empty array gives an empty list.
        List pages = null;

        if (obj.has("Pages") && !obj.isNull("Pages")) {
            JSONArray array = obj.getJSONArray("Pages");
            pages = new ArrayList();
            for (int i = 0; i < array.length(); i++) {
                pages.add(parsePage(array.getJSONObject(i)));
            }
        }

        return pages;
    }

    private static CircularPage parsePage(JSONObject obj) throws JSONException {
        CircularPage page = new CircularPage();

        if (obj.has("Id")) {
            page.setId(obj.getLong("Id"));
        }

        if (obj.has("ImageFile")) {
            // ImageFile is stored as the page name and Title as its URL, while width and height
            // come from the image dimensions.
            page.setName(obj.getString("ImageFile"));
        }

        if (obj.has("ImageHeight")) {
            page.setHeight(obj.getInt("ImageHeight"));
        }

        if (obj.has("ImageWidth")) {
            page.setWidth(obj.getInt("ImageWidth"));
        }

        if (obj.has("Number")) {
            page.setPageNumber(obj.getInt("Number"));
        }

        if (obj.has("Title")) {
            page.setUrl(obj.getString("Title"));
        }

        return page;
    }
}
