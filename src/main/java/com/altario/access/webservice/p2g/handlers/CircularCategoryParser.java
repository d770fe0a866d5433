/*
 * Converts a JSON array of category objects into Category objects in array order, reading Id,
 * ItemCount and Name.
 */
package com.altario.access.webservice.p2g.handlers;

import com.altario.CircularData.p2g.data.Category;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircularCategoryParser {

    private static Category parseCategory(JSONObject obj) throws JSONException {
        Category category = new Category();

        // Each field is optional, and an absent key leaves the Category's default value.
        if (obj.has("Id")) {
            category.setId(obj.getLong("Id"));
        }

        if (obj.has("ItemCount")) {
            category.setCount(obj.getInt("ItemCount"));
        }

        if (obj.has("Name")) {
            category.setName(obj.getString("Name"));
        }

        return category;
    }

    public static List parseCategories(JSONArray array) throws JSONException {
        List categories = new ArrayList();

        for (int i = 0; i < array.length(); i++) {
            // An element that is not a JSON object makes getJSONObject throw JSONException, which
            // aborts the whole list.
            categories.add(parseCategory(array.getJSONObject(i)));
        }

        return categories;
    }
}
