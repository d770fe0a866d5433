/*
 * Reads one or several shopping-list headers from XML into ShoppingListData objects, each built by
 * parseShoppingListData from an element's Id and Name children.
 */
package com.altario.access.webservice.p2g.handlers;

import com.altario.CircularData.p2g.data.ShoppingListData;
import com.altario.access.webservice.GenericParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ShoppingListDataParser extends GenericParser {

   private static ShoppingListData parseShoppingListData(Element elem)
   {
      ShoppingListData sl = new ShoppingListData();
      // Id is stored with setListName and Name with setListId, so callers find them in those
      // fields.
      sl.setListName(getChildValue(elem, "Id"));
      sl.setListId(getChildValue(elem, "Name"));
      return sl;    	  	  
   }
	  
  /**
   * Reads the header straight from the root element; returns null when the document has no root.
   */
  public static ShoppingListData parseSingleShoppingList(String returnXml)
  {
	     ShoppingListData shoppingListData = null;

	     Document doc = parseXml(returnXml);
	     Element root = doc.getDocumentElement();
	     if (root == null)
	        shoppingListData = null;
	     else
	     {
	    	 if (root != null && root.getChildNodes() != null)
	            shoppingListData = parseShoppingListData(root);
	     }

	     return shoppingListData;
  }
  
  public static List<ShoppingListData> parseShoppingLists(String returnXml) {
	  List<ShoppingListData> results = new ArrayList<ShoppingListData>();

	     Document doc = parseXml(returnXml);
	     Element root = doc.getDocumentElement();
	     if (root == null)
	        results = null;
	     else
	     {
	        // getElementsByTagName matches ShoppingList elements at any depth under the root, in
	        // document order. The result is null without a root and empty when nothing matches.
	        NodeList nodes = root.getElementsByTagName("ShoppingList");

	        for (int i = 0; i < nodes.getLength(); i++)
	        {
	           Element n = (Element) nodes.item(i);
	           if (n != null && n.getChildNodes() != null)
	           {
	        	  ShoppingListData sl = parseShoppingListData(n);
	              results.add(sl);
	           }
	        }
	     }

	     return results;
	   }
	  	  
}
