/*
 * Parses a recipe-details XML document into a RecipeDetails, using GenericParser's parseXml,
 * getChildValue and getChildElement for DOM access. parseRecipeDetails reads the root's children
 * and hands the Directions and Ingredients elements to helpers that walk their element children.
 * The Time element is looked up twice to fill two fields. All methods are static and share no
 * state.
 */
package com.altario.access.webservice.p2g.handlers;

import android.text.Html;

import com.altario.CircularData.p2g.data.Ingredient;
import com.altario.CircularData.p2g.data.RecipeDetails;
import com.altario.CircularData.p2g.data.RecipeDirectionsStep;
import com.altario.access.webservice.GenericParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RecipeDetailsParser extends GenericParser {


	/**
	 * Child nodes that are not elements, such as whitespace text between steps, are skipped.
	 */
	private static List parseDirections(Element element) {
			NodeList directionList = element.getChildNodes();
			List<RecipeDirectionsStep> directions = new ArrayList<RecipeDirectionsStep>();
			for (int i = 0; i < directionList.getLength(); i++) {
				if (!(directionList.item(i) instanceof Element))
					continue;
				// Each direction element must carry a numeric Number child, or parseDirectionStep
				// throws NumberFormatException.
				directions.add(parseDirectionStep((Element) directionList.item(i)));
			}
			return directions;
	}

	/**
	 * Returns null only when the parsed document has no root element. Id, each step's Number and
	 * each ingredient's Order go through parseLong or parseInt, so a non-numeric value throws
	 * NumberFormatException.
	 */
	public static RecipeDetails parseRecipeDetails(String data) {
		Document xmlDocument = parseXml(data);
		Element documentElement = xmlDocument.getDocumentElement();
		if (documentElement == null)
			return null;
		RecipeDetails recipeDetails = new RecipeDetails();
		recipeDetails.setId(Long.parseLong(getChildValue(documentElement, "Id")));
		recipeDetails.setTitle(getChildValue(documentElement, "Image"));
		recipeDetails.setSource(getChildValue(documentElement, "Name"));
		// The list built from Directions goes to setIngredients, and the list built from
		// Ingredients goes to setDirections.
		recipeDetails.setIngredients(parseDirections(getChildElement(documentElement, "Directions")));
		recipeDetails.setDirections(parseIngredients(getChildElement(documentElement, "Ingredients")));
		recipeDetails.setCuisine(getFactsHtml(getChildElement(documentElement, "NutritionalInfo")));
		recipeDetails.setYield(getChildValue(documentElement, "Servings"));
		// The Tags element is not read; emptyTags always returns a new empty list.
		recipeDetails.setPhotos(emptyTags(getChildElement(documentElement, "Tags")));
		// This line and the next each look up the same Time element, reading CookTime and
		// PreparationTime from it.
		recipeDetails.setNotes(getCookTime(getChildElement(documentElement, "Time")));
		recipeDetails.setDifficulty(getPreparationTime(getChildElement(documentElement, "Time")));
		return recipeDetails;
	}

	private static RecipeDirectionsStep parseDirectionStep(Element element) {
		RecipeDirectionsStep step = new RecipeDirectionsStep();
		step.setDirections(getChildValue(element, "Directions"));
		step.setNumber(Integer.parseInt(getChildValue(element, "Number")));
		return step;
	}

	private static List parseIngredients(Element element) {
		NodeList ingredientList = element.getChildNodes();
		List<Ingredient> list = new ArrayList<Ingredient>();
		for (int i = 0; i < ingredientList.getLength(); i++) {
			if (!(ingredientList.item(i) instanceof Element))
				continue;
			list.add(parseIngredient((Element) ingredientList.item(i)));
		}
		return list;
	}

	private static Ingredient parseIngredient(Element element) {
		// Html.fromHtml turns entity text such as &amp; into plain characters before the
		// trailing-colon test runs.
		String Name = Html.fromHtml(getChildValue(element, "Name")).toString();
		Ingredient ingredient = new Ingredient();
		ingredient.setId(getChildValue(element, "Id"));
		ingredient.setAmount(getChildValue(element ,"Measurement"));
		ingredient.setUnit(getChildValue(element, "MeasurementType"));
		
		// a trailing colon marks an optional entry; the colon is stripped from the name
		if(Name.endsWith(":")){
			ingredient.setOptional(true);
			// For example, "Garnish:" has length 8, so substring(0, 7) gives "Garnish".
			String cutString = Name.substring(0,Name.length() - 1 );
			ingredient.setName(cutString);
		}
		else {
			ingredient.setName(Name);
			
		}
		// Order is parsed with parseInt, so it must be an integer.
		ingredient.setOrder(Integer.parseInt(getChildValue(element, "Order")));
		return ingredient;
	}

	private static String getFactsHtml(Element resultset){
		return getChildValue(resultset, "FactsHtml");
	}

	/**
	 * The resultset argument is ignored.
	 */
	private static List emptyTags(Element resultset) {
		ArrayList<String> emptyArray = new ArrayList<String>();
		return emptyArray;
	}

	private static String getCookTime(Element time){
		return getChildValue(time, "CookTime");
	}

	private static String getPreparationTime(Element time){
		return getChildValue(time, "PreparationTime");
	}

}
