/*
 * Reads a list-sync reply into ProductItem objects, one per Item element anywhere under the root,
 * storing each item's ListItemId, ClientId and Result through setUpc, setSku and setNotes.
 */
package com.altario.access.webservice.p2g.handlers;

import com.altario.CircularData.p2g.data.ProductItem;
import com.altario.access.webservice.GenericParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SynchronizedListParser extends GenericParser
{
   private static ProductItem parseProductItem(Element elem)
   {
      ProductItem item = new ProductItem();
      item.setUpc(getChildValue(elem, "ListItemId"));
      item.setSku(getChildValue(elem, "ClientId"));
      item.setNotes(getChildValue(elem, "Result"));
      return item;    	  	  
   }
	  
  public static List<ProductItem> parseProductItems(String returnXml)
  {
	    List<ProductItem> results = new ArrayList<ProductItem>();

	     Document doc = parseXml(returnXml);
	     Element root = doc.getDocumentElement();
	     // A missing root gives null rather than an empty list; a root without Item elements gives
	     // an empty list, and items keep document order.
	     if (root == null)
	        results = null;
	     else
	     {
	        NodeList nodes = root.getElementsByTagName("Item");

	        for (int i = 0; i < nodes.getLength(); i++)
	        {
	           Element n = (Element) nodes.item(i);
	           if (n != null && n.getChildNodes() != null)
	           {
	        	  ProductItem sl = parseProductItem(n);
	              results.add(sl);
	           }
	        }
	     }

	     return results;
	   }
}
