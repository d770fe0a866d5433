package com.altario.access.webservice.p2g.handlers;

import com.altario.access.webservice.GenericParser;

/**
 * Reads the list-item id from the answer to an item added to a shopping list.
 */
public class AddProductParser extends GenericParser {

    public static String parseUpc(String xml) {
        return getChildValue(parseDocument(xml).getDocumentElement(), "Id");
    }
}
