/*
 * Exercises the recipe screens end to end against the StubServer's state, for a shopper registered
 * afresh in setUp under a random e-mail address. chickenRecipes() walks the categories screen into
 * a recipe list, and listed() waits until a list holds rows beyond its headers and footers. The
 * tests build on these to open a recipe and add its ingredients, to search through matching
 * categories to recipes, and to mail a recipe. Results are checked on the server side: the user's
 * shopping lists through onServer(), and the outbox. Screens open through CouponJobsTest.open, and
 * each asynchronous step is waited on with WsTestSupport.idleUntil.
 */
package com.altario.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Recipe;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.p2g.apis.WSManagerRecipeApi;
import com.altario.access.webservice.p2g.apis.WSManagerShoppingListApi;
import com.altario.p2g.activities.EmailListActivity;
import com.altario.p2g.activities.RecipeDetailsActivity;
import com.altario.p2g.activities.RecipesCategoriesActivity;
import com.altario.p2g.activities.RecipesListActivity;
import com.altario.p2g.activities.ShoppingListActivity;
import com.altario.p2g.business.RecipesManager;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.business.SignInManager;
import com.altario.p2g.business.SpecialsListManager;
import com.altario.p2g.business.StoreManager;
import com.altario.util.DataUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;
import stubserver.StubServer;

/** Section F: the recipe screens against the replacement server (recipes.json), for a shopper who signed up just now. */
@RunWith(RobolectricTestRunner.class)
public class RecipeJobsTest {
    private State state;
    private State.User user;

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, ApplicationDatabaseAdapter.class, WSManagerShoppingListApi.class,
                WSManagerRecipeApi.class, RecipesManager.class, ShoppingListManager.class, SignInManager.class,
                SpecialsListManager.class, StoreManager.class);
        state = StubServer.start(18080).state();
        // A random address means no two registrations share an e-mail, however many tests run
        // against the same server state.
        user = state.register(UUID.randomUUID() + "@example.com", "pear789", "Pat", "Lee");
        // Puts the new user's guid, e-mail and FSN, plus store 101, into the preferences. commit
        // writes synchronously, so the values are in place before the first screen reads them.
        DataUtils.getAppPreferences().edit().putString("UserGuid", user.guid).putString("UserEmail", user.email)
                .putString("UserFSN", user.fsn).putString("StoreId", "101").commit();
    }

    /** Opens the recipe list of Dinner > Chicken the way the categories screen does (it has its own test). */
    private static RecipesListActivity chickenRecipes() throws Exception {
        RecipesCategoriesActivity screen = CouponJobsTest.open(RecipesCategoriesActivity.class, new Intent().putExtra("SCREEN_ID", 1));
        final ListView list = (ListView) screen.findViewById(R.id.recipes_list_view);
        // Waits for the categories to load before tapping.
        WsTestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The first row is tapped twice, once for each level of categories, before the screen
        // starts the recipe list.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(0);
        return CouponJobsTest.open(RecipesListActivity.class, shadowOf(screen).getNextStartedActivity());
    }

    private static ListView listed(RecipesListActivity screen) throws Exception {
        final ListView list = (ListView) screen.findViewById(R.id.recipes_list_view);
        // Header and footer views count as rows, so the wait needs more rows than those to be sure
        // a recipe is listed.
        WsTestSupport.idleUntil(() -> list.getAdapter() != null && list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        return list;
    }

    /**
     * Collects the names of every item on every list the server holds for this user, in list order
     * and then item order.
     */
    private List<String> onServer() {
        List<String> names = new ArrayList<String>();
        for (State.ShoppingList l : state.listsOf(user.guid))
            for (State.ListItem i : l.items) names.add(i.name);
        return names;
    }

    /** A category lists its recipes; a tapped one shows its details, and "add all" puts its ingredients on the list. */
    @Test
    public void aRecipeOfACategoryIsShownAndItsIngredientsGoOnTheList() throws Exception {
        // The shopping list is opened first, and its sync is allowed to finish, so the user has a
        // list on the server for the ingredients to land on.
        CouponJobsTest.open(ShoppingListActivity.class, new Intent()); // the shopper's list, as the app makes it
        WsTestSupport.idleUntil(() -> !ShoppingListManager.getInstance().isSyncing());

        RecipesListActivity list = chickenRecipes();
        ListView rows = listed(list);
        // Data rows start after the headers, so getHeaderViewsCount is the position of the first
        // recipe.
        assertEquals("Lemon Roast Chicken", ((Recipe) rows.getItemAtPosition(rows.getHeaderViewsCount())).getName());
        shadowOf(rows).performItemClick(rows.getHeaderViewsCount());
        Intent next = shadowOf(list).getNextStartedActivity();
        // The chosen recipe travels as the long extra recipeId; 0 would mean the extra is missing.
        assertEquals(401L, next.getLongExtra("recipeId", 0));

        final RecipeDetailsActivity details = CouponJobsTest.open(RecipeDetailsActivity.class, next);
        WsTestSupport.idleUntil(() -> "Lemon Roast Chicken".equals(((TextView) details.findViewById(R.id.directions_title)).getText().toString()));
        ViewGroup ingredients = (ViewGroup) details.findViewById(R.id.recipe_details_ingredients_layout);
        // Counts only ingredient rows that have a directions_text view, and asserts each one is
        // visible; other children are skipped.
        int shown = 0;
        for (int i = 0; i < ingredients.getChildCount(); i++) {
            View text = ingredients.getChildAt(i).findViewById(R.id.directions_text);
            if (text != null) {
                assertTrue(((TextView) text).getText().toString(), WsTestSupport.seen(text));
                shown++;
            }
        }
        assertEquals(3, shown);
        assertTrue(WsTestSupport.seen(details.findViewById(R.id.recipes_addAllIngredients_button)));
        details.findViewById(R.id.recipes_addAllIngredients_button).performClick();
        // Waits for three items on the server and for loadDirtyItems to return null, meaning no
        // local change is still waiting to be sent.
        WsTestSupport.idleUntil(() -> onServer().size() == 3 && ApplicationDatabaseAdapter.getInstance().loadDirtyItems() == null);
        assertEquals(Arrays.asList("Boneless Chicken Breast", "Lemon", "Fresh thyme"), onServer());
        // The first item of the user's first list must name Recipe as its source.
        assertEquals("Recipe", state.listsOf(user.guid).get(0).items.get(0).source);
    }

    /** A search finds the categories holding matching recipes; picking one lists the matching recipes. */
    @Test
    public void aSearchLeadsThroughItsCategoriesToTheMatchingRecipes() throws Exception {
        RecipesListActivity list = chickenRecipes();
        listed(list);
        // The search icon is tapped before the text is typed; the GO editor action then submits
        // the query.
        list.findViewById(R.id.recipes_search_imageButton).performClick();
        EditText search = (EditText) list.findViewById(R.id.recipes_searchRecipe_editText);
        search.setText("pasta");
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        // peekNextStartedActivity leaves the intent in place, so the getNextStartedActivity call
        // that follows can still take it.
        WsTestSupport.idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null);

        final RecipesCategoriesActivity found = CouponJobsTest.open(RecipesCategoriesActivity.class, shadowOf(list).getNextStartedActivity());
        final ListView categories = (ListView) found.findViewById(R.id.recipes_list_view);
        // Exactly one category, Pasta, holds recipes matching the query.
        assertEquals(1, categories.getCount());
        assertEquals("Pasta", categories.getItemAtPosition(0));
        shadowOf(categories).performItemClick(0);
        WsTestSupport.idleUntil(() -> shadowOf(found).peekNextStartedActivity() != null);

        RecipesListActivity results = CouponJobsTest.open(RecipesListActivity.class, shadowOf(found).getNextStartedActivity());
        ListView rows = listed(results);
        assertEquals("Spaghetti Pomodoro", ((Recipe) rows.getItemAtPosition(rows.getHeaderViewsCount())).getName());
    }

    /** A recipe is e-mailed from its details screen. */
    @Test
    public void aRecipeIsEmailed() throws Exception {
        // Recipe 402 is opened directly by id, without passing through the list screens.
        final RecipeDetailsActivity details = CouponJobsTest.open(RecipeDetailsActivity.class, new Intent().putExtra("recipeId", 402L));
        WsTestSupport.idleUntil(() -> "Spaghetti Pomodoro".equals(((TextView) details.findViewById(R.id.directions_title)).getText().toString()));
        details.findViewById(R.id.recipes_emailRecipe_button).performClick();
        EmailListActivity email = CouponJobsTest.open(EmailListActivity.class, shadowOf(details).getNextStartedActivity());
        ((EditText) email.findViewById(R.id.email_list_to)).setText("friend@example.com");
        // The outbox size before sending marks where the new message will land, so earlier mail is
        // ignored.
        int sent = state.outbox.size();
        email.findViewById(R.id.email_list_send_button).performClick();
        WsTestSupport.idleUntil(() -> state.outbox.size() > sent);
        assertEquals("Recipe", state.outbox.get(sent).get("Kind"));
        assertEquals("friend@example.com", state.outbox.get(sent).get("To"));
        assertEquals(user.email, state.outbox.get(sent).get("From"));
        assertEquals("Spaghetti Pomodoro", state.outbox.get(sent).get("Subject"));
    }
}
