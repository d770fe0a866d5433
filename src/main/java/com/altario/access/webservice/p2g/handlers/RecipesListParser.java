/*
 * Parses a recipe-list XML document into Recipe objects, one for each element child of the root.
 * Each recipe reads Id, Name and ThumbnailImage directly, then three helpers each scan the
 * Categories children backwards to find the last element and read a name or an id from it.
 * parseRecipes is protected so that SearchRecipesListParser can reuse it on a nested element.
 */
package com.altario.access.webservice.p2g.handlers;

import com.altario.CircularData.p2g.data.Recipe;
import com.altario.access.webservice.GenericParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RecipesListParser extends GenericParser {
	/**
	 * One Recipe per child element. Other child nodes, such as whitespace text, are skipped.
	 */
	protected static List parseRecipes(Element recipeListElement) {
		NodeList recipeList = recipeListElement.getChildNodes();
		List<Recipe> recipes = new ArrayList<Recipe>();
		for (int i = 0; i < recipeList.getLength(); i++) {
			if (!(recipeList.item(i) instanceof Element))
				continue;
			Element recipeElement = (Element) recipeList.item(i);
			Recipe recipe = parseRecipe(recipeElement);
			recipes.add(recipe);
		}
		return recipes;
	}
	
	private static Recipe parseRecipe(Element recipeElement) {
		Recipe recipe = new Recipe();
		// Id goes through parseLong, so a non-numeric Id throws NumberFormatException and aborts
		// the whole list.
		recipe.setId(Long.parseLong(getChildValue(recipeElement, "Id")));
		recipe.setName(getChildValue(recipeElement, "Name"));
		recipe.setThumbnailImage(getChildValue(recipeElement, "ThumbnailImage"));
		// All three reads use the last element child of Categories. Description gets its Parent's name, or
		// its own name when it has no Parent. ImageUrl gets its name and servings gets its Id.
		recipe.setDescription(getParentCategoryName(getChildElement(recipeElement, "Categories")));
		recipe.setImageUrl(getCategoryName(getChildElement(recipeElement, "Categories")));
		recipe.setServings(getCategoryId(getChildElement(recipeElement, "Categories")));
		return recipe;
	}

	/**
	 * Returns null only when there is no root element, and an empty list when the root has no
	 * element children.
	 */
	public static List parseRecipesDocument(String data) {
		Document xmlRecipesDocument = parseXml(data);
		Element recipesRootElement = xmlRecipesDocument.getDocumentElement();
		if (recipesRootElement == null)
			return null;
		return parseRecipes(recipesRootElement);
	}
	/**
	 * Unlike the other two helpers, this one does not check the found element for null, so it
	 * relies on Categories having at least one element child.
	 */
	private static String getParentCategoryName(Element categories){
		String parentName = null;
		NodeList all = categories.getChildNodes();
		// The scan skips text nodes from the end. For example, children [text, A, text, B, text]
		// start at index 4 and stop at 3, on B. With no element child the index reaches -1, and
		// the DOM item(-1) returns null.
		int index = all.getLength() - 1;
		while (index >= 0 && !(all.item(index) instanceof Element))
			index--;
		Element element = (Element) all.item(index);
		Element parent;
		if((parent = getChildElement(element, "Parent")) != null)
			parentName = getChildValue(parent,"Name");
		else
			parentName = getChildValue(element, "Name");
		
		return parentName;
	}
	private static String getCategoryName(Element categories){
		// Returns the empty string, not null, when Categories has no element child.
		String childName = "";
		NodeList all = categories.getChildNodes();
		int index = all.getLength() - 1;
		while (index >= 0 && !(all.item(index) instanceof Element))
			index--;
		Element element = (Element) all.item(index);
		if(element != null)
			childName = getChildValue(element,"Name");
		
		return childName;
	}
	private static long getCategoryId(Element categories){
		// Returns 0 when Categories has no element child. An element child whose Id is not numeric
		// throws NumberFormatException.
		long childId = 0;
		NodeList all = categories.getChildNodes();
		int index = all.getLength() - 1;
		while (index >= 0 && !(all.item(index) instanceof Element))
			index--;
		Element element = (Element) all.item(index);
		if(element != null)
			childId = Long.parseLong(getChildValue(element, "Id"));
		
		return childId;
	}
}
