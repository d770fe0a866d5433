/*
 * Parses a recipe-category XML document into a tree of RecipeCategory objects. The root's element
 * children are top-level categories, and each category's Subcategories element goes back through
 * parseCategoryList, so nesting recurses to any depth. Each category gets Id, Name and an optional
 * RecipeCount, and its subcategory list is stored with setRecipes.
 */
package com.altario.access.webservice.p2g.handlers;

import com.altario.CircularData.p2g.data.RecipeCategory;
import com.altario.access.webservice.GenericParser;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RecipesCategoriesParser extends GenericParser {
	private static List parseChildCategories(Element element) {
		NodeList categoryList = element.getChildNodes();
		return parseCategoryList(categoryList);
	}

	/**
	 * Nodes in the list that are not elements, such as whitespace text, are skipped.
	 */
	private static List parseCategoryList(NodeList categoryList) {
		List<RecipeCategory> categories = new ArrayList<RecipeCategory>();
		for (int i = 0; i < categoryList.getLength(); i++) {
			if (!(categoryList.item(i) instanceof Element))
				continue;
			Element categoryElement = (Element) categoryList.item(i);
			categories.add(parseCategory(categoryElement));
		}
		return categories;
	}

	private static void fillCategory(Element categoriesElement, RecipeCategory category) {
		// Id goes through parseLong, so a non-numeric Id throws NumberFormatException and aborts
		// the whole document.
		category.setId(Long.parseLong(getChildValue(categoriesElement, "Id")));
		category.setName(getChildValue(categoriesElement, "Name"));
		fillRecipeCount(categoriesElement, category);
	}

	private static RecipeCategory parseCategory(Element categoryElement) {
		// Without a Subcategories child, setRecipes is never called and the category keeps
		// RecipeCategory's default for that field.
		Element subcategoriesElement = getChildElement(categoryElement, "Subcategories");
		RecipeCategory category = new RecipeCategory();
		fillCategory(categoryElement, category);
		if (subcategoriesElement != null) {
			List<RecipeCategory> subcategories = parseSubcategories(subcategoriesElement);
			category.setRecipes(subcategories);
		}
		return category;
	}
	
	/**
	 * Returns null only when there is no root element, and an empty list when the root has no
	 * element children.
	 */
	public static List parseCategoriesDocument(String data) {
		Document xmlCategoriesDocument = parseXml(data);
		Element categoriesRootElement = xmlCategoriesDocument.getDocumentElement();
		if (categoriesRootElement == null)
			return null;
		return parseChildCategories(categoriesRootElement);
	
	}

	private static void fillRecipeCount(Element categoryElement, RecipeCategory category) {
		String recipesCount = getChildValue(categoryElement, "RecipeCount");
		// A value that DataUtils.isBlank accepts is skipped and the count stays unset. Any other
		// value goes to parseInt, which throws NumberFormatException if it is not an integer.
		if (!DataUtils.isBlank(recipesCount)) {
			category.setRecipeCount(Integer.parseInt(recipesCount));
		}
	}

	private static List parseSubcategories(Element subcategoriesElement) {
		NodeList subcategoryList = subcategoriesElement.getChildNodes();
		return parseCategoryList(subcategoryList);
	}
}
