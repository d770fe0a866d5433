/*
 * Parses recipe search results, whose recipes sit under a Recipes child of the root rather than
 * directly under it, by reusing RecipesListParser's parseRecipes on that child.
 */
package com.altario.access.webservice.p2g.handlers;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SearchRecipesListParser extends RecipesListParser {
		/**
		 * Returns null only when the document has no root element.
		 */
		public static List parseSearchRecipes(String data) {
		Document xmlRecipesDocument = parseXml(data);
		Element recipesRootElement = xmlRecipesDocument.getDocumentElement();
		if (recipesRootElement == null)
			return null;
		return parseRecipes(getChildElement(recipesRootElement, "Recipes"));
	}
}
