/*
 * Converts JSON circular page data into CircularItem objects. parseItemIndex wraps a page id
 * together with its items. parseItems flattens the entries, putting child items in place of their
 * parent. parseItem maps the fields of one JSON object: it normalises hotspot coordinates,
 * classifies the item type and converts dates. Every item is tagged with the source Circular.
 */
package com.altario.access.webservice.p2g.handlers;

import android.text.Html;

import com.altario.CircularData.p2g.data.AreaCoordinates;
import com.altario.CircularData.p2g.data.CircularItem;
import com.altario.CircularData.p2g.data.CircularPageItemIndex;
import com.altario.util.DataUtils;
import com.altario.util.DateFormatUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircularItemsParser {

    public static CircularPageItemIndex parseItemIndex(JSONObject obj) throws JSONException {
        CircularPageItemIndex index = new CircularPageItemIndex();

        if (obj.has("Id")) {
            index.setPageId(obj.getString("Id"));
        }

        if (obj.has("Items")) {
            index.setItems(parseItems(obj.getJSONArray("Items")));
        }

        return index;
    }

    public static List parseItems(JSONArray list) throws JSONException {
        List items = new ArrayList();

        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.getJSONObject(i);

            // An entry with a non-empty ChildItems array is replaced by its children, so one entry
            // with three children yields three items and the parent's own fields are dropped. An
            // empty or absent array keeps the entry itself. Children are not expanded any further.
            if (obj.has("ChildItems")) {
                JSONArray array = obj.getJSONArray("ChildItems");

                if (array.length() == 0) {
                    items.add(parseItem(obj));

                } else {
                    for (int j = 0; j < array.length(); j++) {
                        items.add(parseItem(array.getJSONObject(j)));
                    }
                }

            } else {
                items.add(parseItem(obj));
            }
        }

        return items;
    }

    public static CircularItem parseItem(JSONObject obj) throws JSONException {
        CircularItem item = new CircularItem();
        item.setSource("Circular");

        if (obj.has("AreaCoordinates")) {
            JSONObject coordObj = obj.getJSONObject("AreaCoordinates");

            // Keys missing from AreaCoordinates keep the object's default values going into the
            // swap checks below.
            AreaCoordinates coordinates = new AreaCoordinates();

            if (coordObj.has("Bottom")) {
                coordinates.setBottom(coordObj.getInt("Bottom"));
            }

            if (coordObj.has("Top")) {
                coordinates.setTop(coordObj.getInt("Top"));
            }

            if (coordObj.has("Left")) {
                coordinates.setLeft(coordObj.getInt("Left"));
            }

            if (coordObj.has("Right")) {
                coordinates.setRight(coordObj.getInt("Right"));
            }

            // The swaps ensure top <= bottom and left <= right whatever order the feed uses; for
            // example, Top 120 with Bottom 40 becomes Top 40 with Bottom 120.
            if (coordinates.getTop() > coordinates.getBottom()) {
                int temp = coordinates.getTop();
                coordinates.setTop(coordinates.getBottom());
                coordinates.setBottom(temp);
            }

            if (coordinates.getLeft() > coordinates.getRight()) {
                int temp = coordinates.getLeft();
                coordinates.setLeft(coordinates.getRight());
                coordinates.setRight(temp);
            }

            item.setCoordinates(coordinates);
        }

        if (obj.has("Brand")) {
            item.setBrand(obj.getString("Brand"));
        }

        if (obj.has("CategoryId")) {
            item.setCategoryId(obj.getLong("CategoryId"));
        }

        if (obj.has("Description")) {
            // CDATA wrapping is removed first so that Html.fromHtml renders the markup, and
            // toString keeps only the plain text.
            item.setDescription(Html.fromHtml(DataUtils.stripCdata(obj.getString("Description"))).toString());
        }

        if (obj.has("EndDate")) {
            // The pattern uses kk, the 1-24 hour-of-day field, and has no zone; StartDate uses the
            // same pattern.
            item.setEndDate(DateFormatUtils.parseDate(obj.getString("EndDate"),
                    "yyyy-MM-dd'T'kk:mm:ss"));
        }

        if (obj.has("Id")) {
            item.setId(obj.getLong("Id"));
            // The product id mirrors the item id.
            item.setProductId(item.getId());
        }

        if (obj.has("ImageFile")) {
            item.setLargeImageUrl(obj.getString("ImageFile"));
        }

        if (obj.has("ThumbnailFile")) {
            item.setSmallImageUrl(obj.getString("ThumbnailFile"));
        }

        if (obj.has("ItemType")) {
            // InformationItem in any case gives type 3, and any type containing coupon in any
            // case, e.g. DigitalCoupon, gives 4. Everything else gives 2. Without an ItemType the
            // default is kept.
            if (obj.getString("ItemType").equalsIgnoreCase("InformationItem")) {
                item.setItemType(3);

            } else if (obj.getString("ItemType").toLowerCase().contains("coupon")) {
                item.setItemType(4);

            } else {
                item.setItemType(2);
            }
        }

        if (obj.has("PriceString")) {
            item.setNote(obj.getString("PriceString"));
        }

        if (obj.has("Title")) {
            item.setName(DataUtils.stripCdata(obj.getString("Title")));
        }

        if (obj.has("StartDate")) {
            item.setStartDate(DateFormatUtils.parseDate(obj.getString("StartDate"),
                    "yyyy-MM-dd'T'kk:mm:ss"));
        }

        if (obj.has("DisplayEndDateShort")) {
            item.setDescription2(obj.getString("DisplayEndDateShort"));
        }

        if (obj.has("InternationalEndDate")) {
            // The raw InternationalEndDate string is stored unparsed in imageUrl2, whereas
            // InternationalStartDate below is parsed into a date.
            item.setImageUrl2(obj.getString("InternationalEndDate"));
        }

        if (obj.has("InternationalStartDate")) {
            // This uses the same zoned pattern as the circular run date, not the kk pattern used
            // for StartDate and EndDate.
            item.setDate(DateFormatUtils.parseDate(obj.getString("InternationalStartDate"),
                    "yyyy-MM-dd HH:mm:ss Z"));
        }

        if (obj.has("CategoryName")) {
            item.setCategoryName(obj.getString("CategoryName"));
        }

        return item;
    }
}
