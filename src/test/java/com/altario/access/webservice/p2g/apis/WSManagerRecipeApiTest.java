/*
 * Checks the recipe API end to end: a category lookup returns Recipe objects, and a details lookup
 * for one of them returns its ingredients and direction steps. Each call answers through a Done
 * handler that the test waits on before reading its result or error, and setUp hands the
 * configuration and API classes to WsTestSupport before each test.
 */
package com.altario.access.webservice.p2g.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Ingredient;
import com.altario.CircularData.p2g.data.Recipe;
import com.altario.CircularData.p2g.data.RecipeDetails;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.WsTestSupport.Done;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WSManagerRecipeApiTest {

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, WSManagerRecipeApi.class);
    }

    /** Data path: a category's recipes, and a recipe's ingredients with amount and unit (what goes to the list). */
    @Test
    public void recipeOfACategoryHasItsIngredients() throws Exception {
        Done byCategory = new Done();
        // Category 11 must list the recipe whose details are read below as id 401. The names are
        // collected first so that a failed check prints the whole list.
        WSManagerRecipeApi.getInstance().getRecipesByCategory(11, byCategory);
        byCategory.await();
        assertNull(byCategory.error);
        List<String> names = new ArrayList<String>();
        for (Object o : (List) byCategory.result) names.add(((Recipe) o).getName());
        assertTrue(names.toString(), names.contains("Lemon Roast Chicken"));

        Done details = new Done();
        WSManagerRecipeApi.getInstance().getRecipeDetails(401, details);
        details.await();
        RecipeDetails recipe = (RecipeDetails) details.result;
        assertEquals("Lemon Roast Chicken", recipe.getName());
        // Index 1 is the second ingredient, so the served recipe must keep its ingredients in
        // order.
        Ingredient lemon = (Ingredient) recipe.getIngredients().get(1);
        assertEquals("Lemon", lemon.getName());
        assertEquals("1", lemon.getQuantity());
        assertEquals("each", lemon.getUnit());
        assertEquals(3, recipe.getDirectionSteps().size());
    }
}
