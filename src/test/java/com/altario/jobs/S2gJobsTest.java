/*
 * Drives the online-shopping screens and their managers under Robolectric against the test server
 * that S2gTestSupport starts, then checks both what the screens show and what the server holds.
 * setUp starts that server, nulls the four managers' static instance fields and selects a store.
 * enterShop then gets a token, the services entry and the cart, in that order, each step waiting
 * for the broadcast the previous request ends with. The helpers turn asynchronous answers into
 * blocking steps: they run the main looper in 10 ms passes until a broadcast or an activity start
 * is recorded. Started screens are built by hand from the recorded intent, and every test except
 * the home-screen one calls enterShop first.
 */
package com.altario.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.Store;
import com.altario.CircularData.s2g.data.Category;
import com.altario.CircularData.s2g.data.Order;
import com.altario.CircularData.s2g.data.Product;
import com.altario.access.webservice.WSCompletionHandler;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.s2g.apis.S2gTestSupport;
import com.altario.access.webservice.s2g.apis.WSManagerOrderApi;
import com.altario.common.MWGApp;
import com.altario.p2g.business.StoreManager;
import com.altario.s2g.activities.AddressActivity;
import com.altario.s2g.activities.AddressBook;
import com.altario.s2g.activities.Cart;
import com.altario.s2g.activities.FulfillmentInformation;
import com.altario.s2g.activities.CheckoutOrderConfirmation;
import com.altario.s2g.activities.Lists;
import com.altario.s2g.activities.ProductListing;
import com.altario.s2g.activities.ProductDetailsFragmentActivity;
import com.altario.s2g.activities.ProductSearch;
import com.altario.s2g.activities.S2GFeaturedActivity;
import com.altario.s2g.activities.ScanActivity;
import com.altario.s2g.activities.UserDefined;
import com.altario.s2g.business.BusinessConstants;
import com.altario.s2g.business.CartManager;
import com.altario.s2g.business.CategoryManager;
import com.altario.s2g.business.CheckoutManager;
import com.altario.s2g.business.ProductManager;
import com.altario.s2g.business.ServicesApiEntryManager;
import com.altario.util.DataUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Online-shopping jobs driven from their screens against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class S2gJobsTest {

    /**
     * Created afresh in setUp for each test and selected in StoreManager; enterShop passes the
     * same object to loadServicesEntry.
     */
    private Store store;

    @Before
    public void setUp() throws Exception {
        // Started before anything else so that every request made by this test's managers has a
        // server to answer it.
        S2gTestSupport.startServer();
        ((MWGApp) RuntimeEnvironment.getApplication()).setDebug(false);
        // Nulling each class's static field named instance drops the earlier test's manager
        // objects. If a class lacks that field, getDeclaredField throws NoSuchFieldException and
        // setUp fails.
        for (Class c : new Class[]{ServicesApiEntryManager.class, CartManager.class, ProductManager.class, CheckoutManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // The field is static, so the receiver argument is null.
            f.set(null, null);
        }
        store = new Store();
        store.setStoreId("C100");
        store.setName("Main Street");
        store.setHours("8-22");
        store.setOpen(true);
        // Selected before any test step runs, so screens and managers that read the current store
        // see this one.
        StoreManager.getInstance().selectStore(store);
    }

    /** Answers still on their way belong to this test's managers: let them arrive before the next test resets those. */
    @After
    public void letLateAnswersArrive() throws Exception {
        // 2000 ms gives 200 passes of running the main looper followed by a 10 ms sleep, about two
        // seconds in all.
        idle(2000);
    }

    /**
     * Each step waits for the broadcast its request ends with. That way a token exists before the
     * services entry is requested, and the entry's links exist before the cart is loaded. Tests
     * that need the signed-in user set the preferences before calling this or after it.
     */
    void enterShop() throws Exception {
        ServicesApiEntryManager.getInstance().fetchAuthorizationToken();
        await(BusinessConstants.ACTION_AUTHORIZATION_SUCCESS);
        // The array holds the selected store and true, in the order loadServicesEntry reads them.
        ServicesApiEntryManager.getInstance().loadServicesEntry(new Object[]{store, true});
        await(BusinessConstants.ACTION_REQUEST_CART_SUMMARY);
        // as the shop's menu then does (ShoppingMenuFragment.onTokenReceived): the first summary loads the cart
        CartManager.getInstance().requestCartSummary(new Object[]{true});
        await(BusinessConstants.ACTION_CART_LOADED);
    }

    /**
     * Runs the main looper's queued tasks, then sleeps 10 ms, repeated ms/10 times, so that
     * answers arriving on other threads can post their results and have them handled. Integer
     * division makes idle(5) do nothing, and idle(300) makes 30 passes.
     */
    public static void idle(int ms) throws Exception {
        for (int i = 0; i < ms / 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Polls 1000 times, 10 ms apart (about ten seconds), for any recorded broadcast with this
     * action, including one sent before the call. On a match it clears every recorded broadcast,
     * not just the matching one. A later await therefore needs a new broadcast, but it can no
     * longer see others that were already sent. On timeout it throws an AssertionError that names
     * the action.
     */
    public static void await(String action) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The shadow application lists every broadcast sent since the last clear.
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (action.equals(intent.getAction())) {
                    shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    /**
     * Uses the same ten-second polling as await, but looks for an activity start. Robolectric only
     * records the start, so callers build the screen themselves from the returned intent.
     */
    static Intent awaitStarted() throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity takes the intent off the recorded queue, so each start is
            // returned only once.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing was opened");
    }

    /** Taps the view and returns the screen that the tap (and the answers it waits for) opens. */
    static Activity follow(Activity from, int viewId) throws Exception {
        // screens opened before this tap are not its answer
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        // The tap may only send a request; awaitStarted keeps running the looper until the
        // answer's handler starts the next screen.
        from.findViewById(viewId).performClick();
        Intent next = awaitStarted();
        // The class is looked up from the intent's component name and built with that same intent,
        // so its extras reach the new screen; setup takes it through create, start and resume.
        Activity to = (Activity) Robolectric.buildActivity((Class) Class.forName(next.getComponent().getClassName()), next).setup().get();
        // Three seconds lets the requests the new screen makes on opening be answered before the
        // caller reads it.
        idle(3000);
        return to;
    }

    /** Picks a row of the open choice dialog and returns its text. */
    static String choose(int index) throws Exception {
        // The latest dialog is the one opened by the caller's last tap; it must be an AlertDialog
        // with a list.
        ListView choices = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // The row's label is read before the click so the caller gets the text it chose.
        String text = choices.getAdapter().getItem(index).toString();
        shadowOf(choices).performItemClick(index);
        // 300 ms lets the choice's handler update the screen that opened the dialog.
        idle(300);
        return text;
    }

    /** The list's row whose name shows the given text, scrolled into view; null when there is none. */
    static View row(ListView list, String name) throws Exception {
        // A ListView holds views only for visible rows, so each index is scrolled into view and
        // found at i minus the first visible position. For example, with rows 4 to 9 shown, index
        // 6 is child 2.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.setSelection(i);
            idle(100);
            View row = list.getChildAt(i - list.getFirstVisiblePosition());
            // Rows without a name text, whose lookup gives null, are passed over.
            TextView text = (TextView) row.findViewById(R.id.browse_product_row_name_text);
            // A substring match, so "Milk" also finds a row named "Whole Milk"; the first matching
            // row wins.
            if (text != null && text.getText().toString().contains(name)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Throws a NullPointerException when no view in parent has the id.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Searching from the decor view covers the whole window, including the title and navigation
     * bars as well as the content.
     */
    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Searches for the words and taps "add" on the first rows of the listing that the search opens. */
    private static void addFromListing(String words, int rows) throws Exception {
        // The search screen is built only to submit the words; its editor action starts the
        // listing, whose intent awaitStarted returns.
        EditText text = (EditText) Robolectric.buildActivity(ProductSearch.class).setup().get().findViewById(R.id.product_search_text);
        text.setText(words);
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Activity listing = Robolectric.buildActivity(ProductListing.class, awaitStarted()).setup().get();
        // Three seconds for the listing's products to arrive before its rows are read.
        idle(3000);
        ListView list = (ListView) listing.findViewById(R.id.browse_products_list);
        for (int i = 0; i < rows; i++) {
            list.setSelection(i);
            idle(100);
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents(); // an earlier step's answers are not this add's
            // Uses the same visible-child arithmetic as row(); each add uses the next row down, so
            // rows 0 to rows-1 are added once each.
            list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.browse_product_row_add_to_cart_button).performClick();
            await(BusinessConstants.ACTION_CART_SUMMARY_LOADED); // each add, once answered, asks for the summary
        }
    }

    /** Adds a "can't find it" item from its screen (the drawer's CANT_FIND_IT). */
    private static void addUserDefined(String name, String size, String quantity) throws Exception {
        // A fresh screen is built for each call. The quantity is typed as text, just as a user
        // would enter it.
        Activity screen = Robolectric.buildActivity(UserDefined.class).setup().get();
        ((EditText) screen.findViewById(R.id.user_defined_description_editText)).setText(name);
        ((EditText) screen.findViewById(R.id.user_defined_size_editText)).setText(size);
        ((EditText) screen.findViewById(R.id.user_defined_qty_editText)).setText(quantity);
        screen.findViewById(R.id.user_defined_add_to_cart_btn).performClick();
        // Waits for the same BusinessConstants.j broadcast that follows the add on the details
        // screen.
        await(BusinessConstants.j);
    }

    /** The online-shopping home opens with its menu, which loads the services entry and saves its links. */
    @Test
    public void theShopHomeLoadsTheServicesEntry() throws Exception {
        // The cart link is blank before the home screen runs, so the non-blank check later shows
        // that opening this screen saved it.
        assertTrue(DataUtils.isBlank(DataUtils.getServiceUrl("cart")));
        // as the menu's online-shopping entry leaves it (BaseMenuFragment.showS2GEntryAlert)
        DataUtils.getAppPreferences().edit().putBoolean("OnShop2Grow", true).apply();
        // menuVisible is set to true so the home screen builds its menu, which the last assertions
        // read.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), S2GFeaturedActivity.class).putExtra("menuVisible", true);
        Activity home = Robolectric.buildActivity(S2GFeaturedActivity.class, intent).setup().get();
        // The menu's services-entry request ends with this broadcast; the idle that follows lets
        // the menu's views be laid out.
        await(BusinessConstants.ACTION_SERVICES_ENTRY_LOADED);
        idle(1000);
        assertFalse(DataUtils.isBlank(DataUtils.getServiceUrl("cart")));
        assertFalse(DataUtils.isBlank(DataUtils.getServiceUrl("products.suggest")));
        assertNotNull(home.findViewById(R.id.quick_menu_container));
        ViewGroup menu = (ViewGroup) home.findViewById(R.id.shopping_fragment_main_layout);
        // The second child of the main layout is expected to be the "Main menu" entry.
        assertEquals("Main menu", text(menu.getChildAt(1), R.id.slide_menu_entry_text));
    }

    /** Typed letters bring suggestions; the submitted search opens the results. */
    @Test
    public void aSearchSuggestsAndOpensTheResults() throws Exception {
        enterShop();
        Activity search = Robolectric.buildActivity(ProductSearch.class).setup().get();
        EditText text = (EditText) search.findViewById(R.id.product_search_text);
        // Only the text changes here, with no editor action; the typing alone must trigger the
        // suggestion request.
        text.setText("mil");
        await(BusinessConstants.INTENT_SUGGESTIONS_COMPLETED);
        idle(300);
        ListView list = (ListView) search.findViewById(R.id.product_search_suggestion_list);
        // "Whole Milk" is what the server suggests for "mil"; the idle above lets the adapter
        // fill.
        assertEquals("Whole Milk", list.getAdapter().getItem(0));
        text.setText("milk");
        // Submitting opens a product screen. The check that follows only requires "Product" in the
        // class name.
        text.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        Intent next = awaitStarted();
        assertTrue(next.getComponent().getClassName().contains("Product"));
        // The search has also loaded results into ProductManager by the time the screen is
        // started.
        assertTrue(ProductManager.getInstance().getPrimaryProducts().size() > 0);
    }

    /** A "can't find it" item goes to the cart with its name, size and quantity. */
    @Test
    public void aUserDefinedItemIsAddedToTheCart() throws Exception {
        enterShop();
        addUserDefined("Goat cheese", "8 oz", "2");
        // Reloading reads the server's copy of the cart, so the assertions check what was stored
        // rather than local state.
        CartManager.getInstance().loadCart(new Object[]{false});
        await(BusinessConstants.ACTION_CART_LOADED);
        // The line items are a map of sections to product lists; this reads the first product of
        // the first section.
        Product item = CartManager.getInstance().getCart().getLineItems().values().iterator().next().get(0);
        // The quantity typed as "2" comes back as the number 2.
        assertEquals(2, item.getQuantity());
        // the cart keeps a user-defined item's name in its size (CartParser, as WSManagerCartApi sends it)
        assertEquals("Goat cheese", item.getSize());
    }

    /** A note typed in the cart is saved on the server; emptying the cart leaves it empty. */
    @Test
    public void theCartKeepsItsNoteAndIsEmptied() throws Exception {
        enterShop();
        // The search URL comes from the links enterShop saved, with q=milk appended; the second
        // element is false.
        ProductManager.getInstance().loadProducts(new Object[]{DataUtils.getServiceUrl("products.search") + "?q=milk", false});
        await(BusinessConstants.ACTION_PRODUCTS_LOADED);
        CartManager.getInstance().setPendingCount(1);
        // Adds the first product found, with quantity 1, through the cart link from the services
        // entry.
        CartManager.getInstance().addItem(new Object[]{DataUtils.getServiceUrl("cart"), ProductManager.getInstance().getPrimaryProducts().get(0), 1});
        await(BusinessConstants.ACTION_CART_SUMMARY_LOADED);
        // A fresh Cart screen, given three seconds to load the cart before its views are used.
        Activity cart = Robolectric.buildActivity(Cart.class).setup().get();
        idle(3000);
        ((EditText) cart.findViewById(R.id.cart_footer_comments_editText)).setText("Ring twice");
        // Tapping OK sends the note; ACTION_COMMENTS_SAVED marks the server's answer.
        cart.findViewById(R.id.cart_add_notes_ok_btn).performClick();
        await(BusinessConstants.ACTION_COMMENTS_SAVED);
        // a new visit to the cart shows the saved note
        cart = Robolectric.buildActivity(Cart.class).setup().get();
        idle(3000);
        // A second, newly built screen must show the note, so it comes from the loaded cart rather
        // than from the first screen's field.
        assertEquals("Ring twice", ((EditText) cart.findViewById(R.id.cart_footer_comments_editText)).getText().toString());

        // Emptying first asks for confirmation in a dialog; its positive button carries out the
        // request.
        cart.findViewById(R.id.empty_cart).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(BusinessConstants.ACTION_CART_EMPTIED);
        CartManager.getInstance().loadCart(new Object[]{false});
        await(BusinessConstants.ACTION_CART_LOADED);
        // size() counts the map's sections, so 0 means no line items at all.
        assertEquals(0, CartManager.getInstance().getCart().getLineItems().size());
    }

    /** A found product's details and nutrition are shown; "add" puts one in the cart and "+" makes it two. */
    @Test
    public void aProductIsAddedFromItsDetailsAndItsQuantityRaised() throws Exception {
        enterShop();
        // take=10 is part of the URL that the details screen also receives in its extras.
        String url = DataUtils.getServiceUrl("products.search") + "?q=milk&take=10";
        // as ProductSearch starts a search
        CategoryManager.getInstance().setCategory(new Category());
        ProductManager.getInstance().loadProducts(new Object[]{url, false});
        await(BusinessConstants.ACTION_PRODUCTS_LOADED);
        // The first result is kept so the details screen and the cart can be compared with it.
        Product milk = ProductManager.getInstance().getPrimaryProducts().get(0);
        // The extras pass the same search URL and list index 0, the product read above.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsFragmentActivity.class)
                .putExtra("ProductListId", 0).putExtra("Url", url).putExtra("ActivityContent", "ProductDetailsFromSearch");
        Activity details = Robolectric.buildActivity(ProductDetailsFragmentActivity.class, intent).setup().get();
        // The details screen requests nutrition on opening; this broadcast shows it loaded, and
        // the idle lets the views fill.
        await(BusinessConstants.ACTION_NUTRITION_LOADED);
        idle(500);
        // the parsers keep a product's name in its size field
        assertTrue(((TextView) details.findViewById(R.id.product_details_name)).getText().toString().endsWith(milk.getSize()));

        // "Add" is answered with BusinessConstants.j, and the plus tap after it with
        // BusinessConstants.p; the idle between lets the add's answer update the screen first.
        details.findViewById(R.id.product_details_add_to_cart_button).performClick();
        await(BusinessConstants.j);
        idle(1000);
        details.findViewById(R.id.product_details_plus_button).performClick();
        await(BusinessConstants.p);
        CartManager.getInstance().loadCart(new Object[]{false});
        await(BusinessConstants.ACTION_CART_LOADED);
        Product item = CartManager.getInstance().getCart().getLineItems().values().iterator().next().get(0);
        assertEquals(milk.getCode(), item.getCode());
        // Two is the one added plus the one the "+" tap raised.
        assertEquals(2, item.getQuantity());
    }

    /** The cart is saved as a named list on the confirmation screen; My Lists shows it and opens its items. */
    @Test
    public void theCartIsSavedAsAListThatMyListsOpens() throws Exception {
        enterShop();
        ProductManager.getInstance().loadProducts(new Object[]{DataUtils.getServiceUrl("products.search") + "?q=milk", false});
        await(BusinessConstants.ACTION_PRODUCTS_LOADED);
        CartManager.getInstance().setPendingCount(1);
        CartManager.getInstance().addItem(new Object[]{DataUtils.getServiceUrl("cart"), ProductManager.getInstance().getPrimaryProducts().get(0), 1});
        await(BusinessConstants.ACTION_CART_SUMMARY_LOADED);

        // The confirmation screen is built directly, with no order placed, only to use its
        // save-as-list field.
        Activity confirmation = Robolectric.buildActivity(CheckoutOrderConfirmation.class).setup().get();
        EditText name = (EditText) confirmation.findViewById(R.id.checkout_order_confirmation_save_list_editText);
        name.setText("Weekly");
        // IME_ACTION_GO submits the list name.
        name.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        // Up to 500 rounds of idle(20), which is two 10 ms passes each, so about ten seconds; the
        // loop stops as soon as the success text is shown.
        for (int i = 0; i < 500 && !confirmation.findViewById(R.id.checkout_order_confirmation_save_list_success_text).isShown(); i++) {
            idle(20);
        }
        // Asserted after the loop, because the loop ends the same way on success and on timeout.
        assertTrue(confirmation.findViewById(R.id.checkout_order_confirmation_save_list_success_text).isShown());

        Activity lists = Robolectric.buildActivity(Lists.class).setup().get();
        idle(3000);
        ListView list = (ListView) lists.findViewById(R.id.lists_screen_category_list);
        // Exactly one list is shown: the one this test saved.
        assertEquals(1, list.getAdapter().getCount());
        // With a null view, position 0 and id 0, the click goes straight to the list's item
        // listener for the first row.
        list.performItemClick(null, 0, 0);
        Intent next = awaitStarted();
        assertEquals(ProductListing.class.getName(), next.getComponent().getClassName());
        // Building the listing from the started intent loads the list's items into ProductManager.
        Robolectric.buildActivity(ProductListing.class, next).setup();
        idle(3000);
        // One product, matching the single item the cart held when it was saved.
        assertEquals(1, ProductManager.getInstance().getPrimaryProducts().size());
    }

    /** Rows added from a listing and a "can't find it" item; in the cart "+" raises a row, "-" at one removes it, and emptying it leaves $0.00. */
    @Test
    public void cartRowsAndTheBadgeFollowPlusRemoveAndEmpty() throws Exception {
        enterShop();
        // The user-defined item goes in first, then three listing rows, so the cart mixes both
        // kinds.
        addUserDefined("Paper lanterns", "10 pack", "2");
        addFromListing("dairy", 3);
        // The controller is kept so the screen can be paused and resumed at the end.
        ActivityController<Cart> screen = Robolectric.buildActivity(Cart.class).setup();
        Activity cart = screen.get();
        idle(3000);
        ListView rows = (ListView) cart.findViewById(R.id.cart_list);
        // The total is consistent with Cheddar $3.00 + Milk $3.79 + Eggs $2.99 = $9.78, with the
        // user-defined item adding nothing.
        assertEquals("$9.78", text(cart, R.id.nav_bar_shopping_cart_text));

        // "+" on Cheddar raises it to 2: $9.78 + $3.00 = $12.78.
        row(rows, "Cheddar").findViewById(R.id.browse_product_row_plus_button).performClick();
        await(BusinessConstants.ACTION_CART_SUMMARY_LOADED);
        assertEquals("2", text(row(rows, "Cheddar"), R.id.browse_product_row_qty_button));
        assertEquals("$12.78", text(cart, R.id.nav_bar_shopping_cart_text));

        // "-" on Milk at quantity 1 removes the row: $12.78 - $3.79 = $8.99.
        row(rows, "Milk").findViewById(R.id.browse_product_row_minus_button).performClick();
        await(BusinessConstants.ACTION_CART_SUMMARY_LOADED);
        // row() returns null once no row name contains "Milk".
        assertEquals(null, row(rows, "Milk"));
        assertEquals("$8.99", text(cart, R.id.nav_bar_shopping_cart_text));
        // "+" also works on the user-defined row, raising it from 2 to 3; the substitutions text
        // in the footer is still shown afterwards.
        row(rows, "Paper lanterns").findViewById(R.id.browse_product_row_plus_button).performClick();
        await(BusinessConstants.ACTION_CART_SUMMARY_LOADED);
        assertEquals("3", text(row(rows, "Paper lanterns"), R.id.browse_product_row_qty_button));
        assertEquals("What are substitutions?", text(cart, R.id.cart_footer_allow_substitutions_details));
        // the server's cart, as a new visit loads it
        CartManager.getInstance().loadCart(new Object[]{false});
        await(BusinessConstants.ACTION_CART_LOADED);
        // Builds "size xquantity;" for every product in section order. The size field holds the
        // name, as the earlier tests note.
        String lines = "";
        for (Object section : CartManager.getInstance().getCart().getLineItems().values()) {
            for (Object item : (List) section) {
                lines += ((Product) item).getSize() + " x" + ((Product) item).getQuantity() + ";";
            }
        }
        // The expected string fixes the section order and shows that Milk is gone from the
        // server's copy too.
        assertEquals("Sharp Cheddar x2;Large Eggs x1;Paper lanterns x3;", lines);
        idle(300);
        // one footer under the reloaded rows
        assertEquals(1, rows.getFooterViewsCount());

        cart.findViewById(R.id.empty_cart).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Here the summary broadcast is awaited, not ACTION_CART_EMPTIED, because the badge is
        // read next.
        await(BusinessConstants.ACTION_CART_SUMMARY_LOADED);
        assertEquals("$0.00", text(cart, R.id.nav_bar_shopping_cart_text));
        // The list no longer has a Cheddar row.
        assertEquals(null, row(rows, "Cheddar"));
        // the emptied cart is left and opened again: its footer stays away
        idle(300);
        // Two pause and resume rounds; the footer must not come back on either resume.
        screen.pause().resume().pause().resume();
        assertEquals(0, rows.getFooterViewsCount());
    }

    /** Plus stops at the largest quantity while minus still takes one off, which lets plus go on again. */
    @Test
    public void plusStopsAtTheLargestQuantityAndMinusStillWorks() throws Exception {
        enterShop();
        // 98 leaves one step of room: a single "+" reaches 99, the largest quantity this test
        // expects.
        addUserDefined("Paper lanterns", "10 pack", "98");
        addFromListing("dairy", 1);
        Activity cart = Robolectric.buildActivity(Cart.class).setup().get();
        idle(3000);
        ListView rows = (ListView) cart.findViewById(R.id.cart_list);
        row(rows, "Paper lanterns").findViewById(R.id.browse_product_row_plus_button).performClick();
        await(BusinessConstants.ACTION_CART_SUMMARY_LOADED);
        View row = row(rows, "Paper lanterns");
        assertEquals("99", text(row, R.id.browse_product_row_qty_button));
        // At 99 "+" is disabled but "-" stays enabled.
        assertFalse(row.findViewById(R.id.browse_product_row_plus_button).isEnabled());
        assertTrue(row.findViewById(R.id.browse_product_row_minus_button).isEnabled());
        // The click uses the row view fetched just above.
        row.findViewById(R.id.browse_product_row_minus_button).performClick();
        await(BusinessConstants.ACTION_CART_SUMMARY_LOADED);
        // The row is looked up again after the answer rather than reusing the earlier view; at 98
        // "+" is enabled again.
        assertEquals("98", text(row(rows, "Paper lanterns"), R.id.browse_product_row_qty_button));
        assertTrue(row(rows, "Paper lanterns").findViewById(R.id.browse_product_row_plus_button).isEnabled());
    }

    /**
     * A signed-in user with no saved address checks the cart out for delivery: a new address in 19063, its
     * district, a day and a time slot, billing and a card, the review; the confirmation shows the order that the server holds.
     */
    @Test
    public void aCartIsCheckedOutForDeliveryToAPlacedOrder() throws Exception {
        // Clearing the server user's first address line leaves no saved address, so checkout must
        // ask for a new one.
        S2gTestSupport.server.state().findUser("bob@example.com").address1 = null;
        // The preferences sign the app in as the server's user whose address was just cleared.
        DataUtils.getAppPreferences().edit().putString("UserGuid", "0f8e6a52-1b7c-4e8a-9d21-5a3c2e7b1002")
                .putString("UserEmail", "bob@example.com").apply();
        enterShop();
        // Four listing rows are added; the order review later reads one of them back.
        addFromListing("dairy", 4);
        Activity cart = Robolectric.buildActivity(Cart.class).setup().get();
        idle(3000);
        Activity options = follow(cart, R.id.cart_proceed_checkout_btn);
        // The options screen does not show its continue button until a fulfillment type is chosen.
        assertFalse(WsTestSupport.seen(options.findViewById(R.id.checkout_continue_btn)));
        Activity delivery = follow(options, R.id.fulfillment_options_delivery_btn);

        // The tap opens the address form, since the user has no saved address.
        Activity form = follow(delivery, R.id.checkout_delivery_location_layout);
        assertFalse(WsTestSupport.seen(form.findViewById(R.id.checkout_continue_btn)));
        int[] ids = {R.id.add_new_address_first_name_et, R.id.add_new_address_last_name_et, R.id.add_new_address_street1_et,
                R.id.add_new_address_city_et, R.id.add_new_address_zipcode_et, R.id.add_new_address_phone1_et};
        String[] values = {"Bob", "Carter", "34 Elm Street", "Media", "19063", "610-555-1002"};
        // Each field must be seen on the form before it is filled.
        for (int i = 0; i < ids.length; i++) {
            assertTrue(WsTestSupport.seen(form.findViewById(ids[i])));
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
        }
        // Saving returns to the delivery screen, which then reports delivery to the entered zip
        // code.
        delivery = follow(form, R.id.add_new_address_save_btn);
        assertTrue(text(delivery, R.id.checkout_fulfillment_delivery_services).contains("We deliver to 19063"));
        // Opens the district dialog; its first row is expected to be the entered city, and the
        // button then shows it.
        delivery.findViewById(R.id.checkout_delivery_districts_btn).performClick();
        assertEquals("Media", choose(0));
        assertEquals("Media", text(delivery, R.id.checkout_delivery_districts_btn));

        // Continue appears once an address and a district are set.
        assertTrue(WsTestSupport.seen(delivery.findViewById(R.id.checkout_continue_btn)));
        Activity date = follow(delivery, R.id.checkout_continue_btn);
        assertEquals("Select a delivery date", text(date, R.id.checkout_date_current_date_text));
        // The calendar opens and its OK accepts the date it offers; two seconds after each tap let
        // the slots load.
        date.findViewById(R.id.checkout_date_current_date_btn).performClick();
        idle(2000);
        date.findViewById(R.id.checkout_calendar_date_ok_btn).performClick();
        idle(2000);
        // The time button still shows its prompt until a slot is chosen.
        assertEquals("Delivery time", text(date, R.id.checkout_date_current_time_btn));
        date.findViewById(R.id.checkout_date_current_time_btn).performClick();
        String slot = choose(0);
        // Accepts slots such as "9:00 AM - 11:00 AM" or "9:00AM - 11:00AM" but not ones on the
        // half hour; the slot is passed as the failure message.
        assertTrue(slot, slot.matches("\\d+:00\\s?[AP]M - \\d+:00\\s?[AP]M"));
        assertEquals(slot, text(date, R.id.checkout_date_current_time_btn));

        Activity payment = follow(date, R.id.checkout_continue_btn);
        // The contact text shows the entered zip code.
        assertTrue(text(payment, R.id.checkout_payment_contact_tv).contains("19063"));
        String summary = "";
        LinearLayout review = (LinearLayout) payment.findViewById(R.id.checkout_payment_order_review_layout);
        // Joins each review row as "text value|", so rows can be matched with contains.
        for (int i = 0; i < review.getChildCount(); i++) {
            summary += text(review.getChildAt(i), R.id.invoice_row_text) + " " + text(review.getChildAt(i), R.id.invoice_row_value) + "|";
        }
        // Expects a one-item Cheddar row at $3.00 and a $9.95 delivery fee.
        assertTrue(summary, summary.contains("\u2022 1 x Sharp Cheddar 8 oz $3.00|") && summary.contains("Delivery fee $9.95|"));
        LinearLayout methods = (LinearLayout) payment.findViewById(R.id.checkout_payment_layout);
        // the card asks for its number only
        EditText card = (EditText) methods.getChildAt(0).findViewById(R.id.checkout_payment_row_card_number_et);
        // The first payment row shows the card number field and hides the amount field.
        assertTrue(card.isShown() && !methods.getChildAt(0).findViewById(R.id.checkout_payment_row_amount_et).isShown());
        card.setText("4111111111111111");
        Activity last = follow(payment, R.id.checkout_continue_btn);
        // The review screen's title and button text mark it as the last step before the order is
        // placed.
        assertEquals("Review your order", text(last, R.id.title_bar_title_text));
        assertEquals("Place order", text(last, R.id.checkout_continue_btn));
        Activity confirmation = follow(last, R.id.checkout_continue_btn);

        // Rec records the calls made on the handler it stands in for; fetchOrders sends the orders
        // link, the saved token and the orders media type.
        S2gTestSupport.Rec history = new S2gTestSupport.Rec();
        WSManagerOrderApi.getInstance().fetchOrders(DataUtils.getServiceUrl("orders"), DataUtils.getAuthorizationToken("authorization.token"),
                "application/vnd.altario.orders+json", history.as(WSCompletionHandler.class));
        // The second argument of the recorded onComplete call is a map of order lists keyed by
        // status.
        List submitted = (List) ((Map) S2gTestSupport.expect(history, "onComplete")[1]).get("Submitted");
        // One submitted order: the one this test just placed.
        assertEquals(1, submitted.size());
        // The confirmation shows that order's id.
        assertEquals("Order number " + ((Order) submitted.get(0)).getOrderId(), text(confirmation, R.id.checkout_order_confirmation_order_id_text));
    }

    /** A new delivery address is saved to the user's address book, goes on to the delivery step and is listed there. */
    @Test
    public void aNewDeliveryAddressIsSavedAndListed() throws Exception {
        // Here the shop is entered before the user is signed in through the preferences, the
        // reverse of the checkout test.
        enterShop();
        DataUtils.getAppPreferences().edit().putString("UserGuid", "0f8e6a52-1b7c-4e8a-9d21-5a3c2e7b1001")
                .putString("UserEmail", "alice@example.com").apply();
        // AddressType "delivery" is kept in the intent and reused below for the address book.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddressActivity.class).putExtra("AddressType", "delivery");
        Activity form = Robolectric.buildActivity(AddressActivity.class, intent).setup().get();
        int[] ids = {R.id.add_new_address_first_name_et, R.id.add_new_address_last_name_et, R.id.add_new_address_street1_et,
                R.id.add_new_address_city_et, R.id.add_new_address_zipcode_et, R.id.add_new_address_phone1_et};
        String[] values = {"Alice", "Smith", "12 Elm Street", "Springfield", "12345", "5550100"};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
        }
        ((EditText) form.findViewById(R.id.add_new_address_state_et)).setText("IL");
        form.findViewById(R.id.add_new_address_save_btn).performClick();
        // Saving a delivery address goes on to the FulfillmentInformation screen.
        assertEquals(FulfillmentInformation.class.getName(), awaitStarted().getComponent().getClassName());

        // the delivery step reads the address book (FulfillmentInformation)
        com.altario.s2g.business.UserManager.getInstance().fetchAddresses();
        // The fetch is made here directly and awaited before the address book screen is built.
        await(BusinessConstants.ACTION_ADDRESSES_LOADED);
        // Built with the same intent, so it also gets AddressType "delivery".
        Activity book = Robolectric.buildActivity(AddressBook.class, intent).setup().get();
        LinearLayout rows = (LinearLayout) book.findViewById(R.id.multi_address_list);
        String shown = "";
        // Joins every row's address text with "|"; the joined text is also the failure message.
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown += ((TextView) rows.getChildAt(i).findViewById(R.id.address_info_text)).getText() + "|";
        }
        assertTrue(shown, shown.contains("12 Elm Street"));
    }
}
