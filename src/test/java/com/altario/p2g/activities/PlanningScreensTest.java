/*
 * Drives four planning screens through Robolectric against the local server and checks what each
 * shows and which screen or state a tap leads to. setUp resets every class in SINGLETONS onto this
 * test's application, and forget() clears each one's static instance field afterwards. open()
 * builds an activity and runs it through setup. The tests then poll the UI until the loaded data
 * appears, and only then click.
 */
package com.altario.p2g.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Category;
import com.altario.CircularData.p2g.data.enums.BrowserEnum;
import com.altario.CircularData.p2g.data.enums.ProductDetailsEnum;
import com.altario.access.persistence.ApplicationDatabaseAdapter;
import com.altario.access.webservice.VolleyWebServiceManager;
import com.altario.access.webservice.WebServiceManager;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.p2g.apis.WSManagerAdApi;
import com.altario.access.webservice.p2g.apis.WSManagerCircularApi;
import com.altario.access.webservice.p2g.apis.WSManagerRecipeApi;
import com.altario.common.MWGApp;
import com.altario.p2g.business.AdLandingPageProductsManager;
import com.altario.p2g.business.RecipesManager;
import com.altario.p2g.business.SpecialsListManager;
import com.altario.p2g.business.StartUpManager;
import com.altario.p2g.business.StoreManager;
import com.altario.p2g.business.UserManager;
import com.altario.util.DataUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** The planning screens written for the app (recipes, circular, ad landing page, in-app browser) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MWGApp.class)
public class PlanningScreensTest {

    /**
     * Every class listed must declare a static field named instance, or forget() fails with
     * NoSuchFieldException.
     */
    private static final Class[] SINGLETONS = {ConfigurationManager.class, ApplicationDatabaseAdapter.class, StoreManager.class,
            RecipesManager.class, SpecialsListManager.class, AdLandingPageProductsManager.class, WSManagerRecipeApi.class,
            WSManagerCircularApi.class, WSManagerAdApi.class, WebServiceManager.class, VolleyWebServiceManager.class,
            StartUpManager.class, UserManager.class};

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(SINGLETONS);
    }

    /** Leaves no singleton bound to this test's app behind for the next test class. */
    @After
    public void forget() throws Exception {
        for (Class c : SINGLETONS) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // A null target is accepted because the field is static.
            f.set(null, null);
        }
    }

    /**
     * The raw Class lets buildActivity take any screen type, and the cast hands back the created
     * activity after setup() has run its lifecycle.
     */
    private static <T> T open(Class<T> screen, Intent intent) {
        // opened from inside the app (not a cold start, which BaseActivity sends back to the splash)
        return (T) Robolectric.buildActivity((Class) screen, intent.putExtra("fromNotification", true)).setup().get();
    }

    /** The recipe categories load, a category with subcategories opens them, a leaf opens its recipes. */
    @Test
    public void recipeCategoriesLeadToTheRecipesOfACategory() throws Exception {
        // The test later checks that the leaf tap starts the recipe list with SCREEN_ID 5, not the
        // 1 passed in here.
        RecipesCategoriesActivity screen = open(RecipesCategoriesActivity.class, new Intent().putExtra("SCREEN_ID", 1));
        final ListView list = (ListView) screen.findViewById(R.id.recipes_list_view);
        // Waits for the three top-level categories in the server data, with Dinner first.
        WsTestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("Dinner", list.getAdapter().getItem(0));

        // Tapping Dinner, which has subcategories, changes the same list's contents rather than
        // starting a screen, so item 0 becomes Chicken.
        shadowOf(list).performItemClick(0);
        assertEquals("Chicken", list.getAdapter().getItem(0));
        // Chicken is a leaf, so this tap starts RecipesListActivity with category id 11 and
        // records Chicken as the manager's subcategory.
        shadowOf(list).performItemClick(0);

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(RecipesListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(11L, next.getLongExtra("recipeCategoryId", 0));
        assertEquals(5, next.getIntExtra("SCREEN_ID", 0));
        assertEquals("Chicken", RecipesManager.getInstance().getSubCategory().getName());
    }

    /** The circular landing lists the store's specials categories; a category opens its specials. */
    @Test
    public void aCircularCategoryOpensItsSpecials() throws Exception {
        // The circular screen reads the store from the StoreId preference, so the preference is
        // set before the activity opens.
        DataUtils.getAppPreferences().edit().putString("StoreId", "101").commit();
        CircularPageViewActivity screen = open(CircularPageViewActivity.class, new Intent());
        final ListView list = (ListView) screen.findViewById(R.id.circular_page_view_category_list);
        // The list has header rows, so it counts as loaded once it holds more items than headers.
        WsTestSupport.idleUntil(() -> list.getCount() > list.getHeaderViewsCount());

        // The first category sits right after the headers, so the same position is used both to
        // read it and to tap it.
        Category tapped = (Category) list.getItemAtPosition(list.getHeaderViewsCount());
        shadowOf(list).performItemClick(list.getHeaderViewsCount());

        assertEquals(SpecialsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Ids are compared because the manager's selected category need not be the same object as
        // the list item.
        assertEquals(tapped.getId(), SpecialsListManager.getInstance().getSelectedCategory().getId());
    }

    /** An ad campaign's products for the store are listed (ads.json HOLIDAY1 runs at store 101); one opens in product details. */
    @Test
    public void theAdLandingPageListsTheCampaignProducts() throws Exception {
        AdLandingPageProductsActivity screen = open(AdLandingPageProductsActivity.class, new Intent().putExtra("acid_key", "HOLIDAY1"));
        final ListView list = (ListView) screen.findViewById(R.id.specials_list);
        // HOLIDAY1 has two products at store 101 in the server data.
        WsTestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);

        // Clicks row 0's own view rather than performing a list item click, so the listener
        // exercised is the one on the row view.
        list.getAdapter().getView(0, null, list).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The fromScreen extra tells the details screen that it was opened from the ad landing
        // page.
        assertEquals(ProductDetailsEnum.AD_LANDING_PAGE, next.getSerializableExtra("fromScreen"));
    }

    /** Error path: a campaign the store doesn't run shows the no-products label instead of a list. */
    @Test
    public void anUnknownCampaignShowsNoProducts() throws Exception {
        AdLandingPageProductsActivity screen = open(AdLandingPageProductsActivity.class, new Intent().putExtra("acid_key", "NOSUCH"));
        // isShown() is true only when the label and all of its ancestors are visible.
        WsTestSupport.idleUntil(() -> screen.findViewById(R.id.specials_screen_no_items_label).isShown());
        assertEquals(0, ((ListView) screen.findViewById(R.id.specials_list)).getAdapter().getCount());
    }

    /** The in-app browser loads the address the app settings give for the page asked for. */
    @Test
    public void theBrowserOpensTheConfiguredPage() {
        BrowserActivity screen = open(BrowserActivity.class, new Intent().putExtra("browser.Page", BrowserEnum.FACEBOOK_ITEM));
        // The WebView is the first child of the fragment container.
        WebView web = (WebView) ((FrameLayout) screen.findViewById(R.id.fragment_container)).getChildAt(0);
        assertEquals(ConfigurationManager.getInstance().getAppSetting("MediaFacebookURL"), shadowOf(web).getLastLoadedUrl());
        // Without this check the test would pass if the setting and the loaded URL were both null.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http"));
    }
}
